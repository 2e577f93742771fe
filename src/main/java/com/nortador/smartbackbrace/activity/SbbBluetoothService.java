/*
 * Bound Android service that holds one GATT connection to the brace, turns typed read and write
 * requests into queued commands, and decodes read results into model objects for registered
 * listeners. Clients call initialize() and then connect(address). gattCallback reports the
 * connection state, starts service discovery once connected, and on discovery fills the
 * characteristics map keyed by UUID string, which the typed readX and setX methods depend on. Each
 * request is added to commandQueue, and serviceTheQueue starts at most one command at a time,
 * guarded by commandRunning and a 500 ms timeout. A read or write completion clears the flag and
 * starts the next command, and every decoded result is passed to each listener in the listeners
 * map.
 */
package com.nortador.smartbackbrace.activity;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.nortador.smartbackbrace.gattcommandqueue.Command;
import com.nortador.smartbackbrace.gattcommandqueue.ReadCommand;
import com.nortador.smartbackbrace.gattcommandqueue.WriteCommand;
import com.nortador.smartbackbrace.model.BatteryData;
import com.nortador.smartbackbrace.model.InProgressSession;
import com.nortador.smartbackbrace.model.MonitoringRuleset;
import com.nortador.smartbackbrace.model.Session;
import com.nortador.smartbackbrace.utility.SbbGattAttributes;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

// A service that interacts with the Bluetooth device via the Android BLE API.
// Note that all operations on the Bluetooth must be serialized. This is done by waiting until the previous read or write command has completed.
// If a request is made to do a read or a write while this is happening it is put into a queue and executed later once the handshake with the bluetooth device has happened.
// Calls must be modified to make sense during this interval
// TODO: Handle what happens if the connection drops. Shoud we go to the scan screen?

public class SbbBluetoothService extends Service implements ISbbBluetoothService {
    private final static String TAG = SbbBluetoothService.class.getSimpleName();

    // Bluetooth services and characteristics
    private HashMap<String, BluetoothGattService> services = new HashMap<String, BluetoothGattService>();
    /**
     * Keyed by characteristic.getUuid().toString() and filled only by
     * loadCharacteristicsForService after discovery, so before that every get returns null.
     */
    private HashMap<String,BluetoothGattCharacteristic> characteristics = new HashMap<String, BluetoothGattCharacteristic>();

    // Queue of read and write operations
    private Queue<Command> commandQueue = new ArrayDeque<>();

    @Override
    public HashMap<String,BluetoothGattCharacteristic> getCharacteristics(){
        // Returns the same map the service fills rather than a copy, so callers see entries added
        // later by discovery.
        return characteristics;
    }

    // List of listeners to pass events on to
    private HashMap<SbbListener, SbbListener> listeners = new HashMap<>();
    /**
     * These methods are called from the report methods, and most of those run inside gattCallback,
     * so they are invoked on the thread that delivers GATT callbacks and not on the thread that
     * made the request.
     */
    public interface SbbListener {
        public void onConnectionStateChange(ConnectionState connectionState);
        public void onServicesDiscovered();
        public void onErrorStatus(int errorStatus);
        public void onReadNumberOfSessions(int numberOfSessions);
        public void onReadRuleset(MonitoringRuleset monitoringRuleset);
        public void onReadSessionData(Session session);
        public void onReadCurrentSession(InProgressSession currentSession);
        public void onReadBatteryData(BatteryData batteryData);
        public void onReadStrain(int currentStrain);
        public void onReadVersions(String versionNumber);
    }
    /**
     * A second add of the same listener is only logged, and the listener stays registered once.
     */
    public void addListener(SbbListener listener){
        if (listeners.containsKey(listener)){
            Log.d(TAG,"Listener already present. Is this and error?");
        }
        else {
            listeners.put(listener, listener);
        }
    }
    /**
     * Removing a listener that is not registered only logs and changes nothing.
     */
    public void removeListener(SbbListener listener){
        if (listeners.containsKey(listener)){
            listeners.remove(listener);
        }
        else{
            Log.d(TAG,"Listener not present. Is this an error?");
        }
    }
    private void reportErrorStatus(int errorStatus){
        for(SbbListener listener: listeners.keySet()){
            listener.onErrorStatus(errorStatus);
        }
    }
    /**
     * Only CONNECTED and DISCONNECTED are mapped, so intermediate profile states such as
     * connecting return early, leaving connectionState unchanged and notifying no listener.
     */
    private void reportConnectionStateChange(int newState){
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connectionState = ConnectionState.CONNECTED;
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            connectionState = ConnectionState.DISCONNECTED;
        }
        else{
            return;
        }
        for(SbbListener listener: listeners.keySet()){
            listener.onConnectionStateChange( connectionState);
        }
    }
    private void reportServicesDiscovered(){
        for(SbbListener listener: listeners.keySet()){
            listener.onServicesDiscovered();
        }
    }
    private void reportReadSessionData(Session session){
        for(SbbListener listener: listeners.keySet()){
            listener.onReadSessionData(session);
        }
    }
    private void reportReadNumberOfSessions(int numberOfSessions){
        for(SbbListener listener: listeners.keySet()){
            listener.onReadNumberOfSessions(numberOfSessions);
        }
    }
    private void reportReadRuleset(MonitoringRuleset ruleset){
        for(SbbListener listener: listeners.keySet()){
            listener.onReadRuleset(ruleset);
        }
    }
    private void reportReadBatteryData(BatteryData batteryData){
        for(SbbListener listener: listeners.keySet()){
            listener.onReadBatteryData(batteryData);
        }
    }
    private void reportReadCurrentSession(InProgressSession currentSession){
        for(SbbListener listener: listeners.keySet()){
            listener.onReadCurrentSession(currentSession);
        }
    }
    private void reportReadVersions(String softwareVersion){
        for(SbbListener listener: listeners.keySet()){
            listener.onReadVersions(softwareVersion);
        }
    }

    private void reportReadStrain(int currentStrain){
        for(SbbListener listener: listeners.keySet()){
            listener.onReadStrain(currentStrain);
        }
    }

    // Enumerated type for connection state
    public static enum ConnectionState {DISCONNECTED, CONNECTED};
    /**
     * Written only by reportConnectionStateChange, so it reflects the last connected or
     * disconnected event and stays DISCONNECTED until the first one arrives.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    @Override
    public ConnectionState getConnectionState(){
        return connectionState;
    }

    @Override
    public void readNumberOfSessions(){
        // The count is not returned here; it arrives later through onReadNumberOfSessions once the
        // queued read completes.
        readCharacteristic(characteristics.get(SbbGattAttributes.NUMBER_OF_SESSIONS));
    }
    @Override
    public void setSessionIndex(int sessionIndex){
        // The assert states the precondition that discovery found this characteristic, but it only
        // fires when assertions are enabled.
        assert characteristics.containsKey(SbbGattAttributes.SESSION_DATA_INDEX);
        // Because commands run one at a time in FIFO order, this index write completes before any
        // read that is queued after it.
        writeCharacteristic(characteristics.get(SbbGattAttributes.SESSION_DATA_INDEX), sessionIndex);
    }
    @Override
    public void readMonitoringRuleset(){
        assert characteristics.containsKey(SbbGattAttributes.MONITORING_RULESET);
        BluetoothGattCharacteristic chara = characteristics.get(SbbGattAttributes.MONITORING_RULESET);
        assert chara != null;
        readCharacteristic(characteristics.get(SbbGattAttributes.MONITORING_RULESET));
    }

    @Override
    public void readStrain(){
        assert characteristics.containsKey(SbbGattAttributes.CURRENT_STRAIN);
        readCharacteristic(characteristics.get(SbbGattAttributes.CURRENT_STRAIN));
    }
    @Override
    public void readSessionData(){
        assert characteristics.containsKey(SbbGattAttributes.SESSION_DATA);
        readCharacteristic(characteristics.get(SbbGattAttributes.SESSION_DATA));
    }
    @Override
    public void readBatteryStatus(){
        assert characteristics.containsKey(SbbGattAttributes.BATTERY_DATA);
        readCharacteristic(characteristics.get(SbbGattAttributes.BATTERY_DATA));
    }
    @Override
    public void setMonitoringRuleset(MonitoringRuleset ruleset){
        assert characteristics.containsKey(SbbGattAttributes.MONITORING_RULESET);
        // The three rule values are packed as 12 bytes, at offsets 0, 4 and 8, in the same order
        // onCharacteristicRead uses to decode a MonitoringRuleset.
        writeCharacteristic(characteristics.get(SbbGattAttributes.MONITORING_RULESET), ruleset.getStrainOrigin(), ruleset.getStrainDelta(), ruleset.getConsecutive());
    }
    @Override
    public void readCurrentSession(){
        assert characteristics.containsKey(SbbGattAttributes.CURRENT_SESSION);
        readCharacteristic(characteristics.get(SbbGattAttributes.CURRENT_SESSION));
    }

    @Override
    public void setTimeOfDay(int timeOfDay){
       // The value is written as a single uint32 at offset 0, like setSessionIndex.
       writeCharacteristic(characteristics.get(SbbGattAttributes.TIME_OF_DAY), timeOfDay);
    }

    @Override
    public void readVersionInfo(){
        // The reply is decoded as a string starting at offset 0 and passed to onReadVersions.
        readCharacteristic(characteristics.get(SbbGattAttributes.SW_REVISION_STRING));
    }

    private String bluetootDeviceAddress;
    private BluetoothGatt bluetoothGatt;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * onBind returns this binder, and LocalBinder.getService hands clients in the same process the
     * service instance itself.
     */
    private final IBinder mBinder = new LocalBinder();
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  Here close() is
        // invoked when the UI is disconnected from the Service.
        close();
        // After close() bluetoothGatt is null, so reads, writes and notification calls return
        // early until connect is called again.
        return super.onUnbind(intent);
    }
    public class LocalBinder extends Binder {
        SbbBluetoothService getService() {
            return SbbBluetoothService.this;
        }
    }

    /**
     * Must return true before connect, since connect refuses to run while bluetoothAdapter is
     * null. The manager is looked up only once, but the adapter is fetched again on every call.
     */
    public boolean initialize(){
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }
    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null)
        {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // With autoConnect false, this makes a direct connection attempt. True here only means the
        // attempt started; the outcome arrives in gattCallback.onConnectionStateChange. An earlier
        // link is closed first, so that it does not hold on to its client.
        close();
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        // Stores the address passed to connect.
        bluetootDeviceAddress = address;
        return true;
    }
    @Override
    public void disconnect() {
        // Only requests the disconnect: the result arrives through onConnectionStateChange, and
        // the BluetoothGatt stays open until close() is called.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }
    /**
     * Setting the field to null is what makes the other methods treat the service as not
     * connected.
     */
    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * A Handler built with no arguments uses the looper of the constructing thread, and a Service
     * is constructed on the main thread, so timeoutRunnable runs there.
     */
    private Handler timeoutHandler = new Handler();
    private Runnable timeoutRunnable = new Runnable(){
        @Override
        public void run() {
            // Clears the busy flag and starts the next queued command.
            commandRunning = false;
            serviceTheQueue();
        }
    };

    /**
     * True from the moment serviceTheQueue starts a command until a completion callback or the
     * timeout clears it. It is volatile because the GATT callback thread and the main thread both
     * read and write it.
     */
    private volatile boolean commandRunning = false;
    /**
     * When there is no adapter or connection the request is logged and dropped rather than queued,
     * so nothing runs for it after a later connect.
     */
    private synchronized void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Command reader = new ReadCommand(characteristic);
        commandQueue.add(reader);
        serviceTheQueue();
     }
    /**
     * This and the methods that enqueue are synchronized, as the app thread and the GATT callback
     * thread both use the queue, so that two callers cannot both see commandRunning false and
     * start two commands at once.
     */
    private synchronized void serviceTheQueue()
    {
        if(commandQueue.size()>0 && !commandRunning){
            // The timeout is posted before the command runs, so a command that never gets a
            // callback still frees the queue after 500 ms.
            timeoutHandler.postDelayed(timeoutRunnable, 500);
            Command nextReader = commandQueue.remove();
            // The flag is set before run(), so a completion callback that arrives quickly on the
            // GATT thread clears it afterwards instead of being overwritten by this assignment.
            commandRunning = true;
            nextReader.run(bluetoothGatt);
        }
    }
    /**
     * The value is encoded into the characteristic at enqueue time as a little-endian uint32, so
     * 300 becomes the bytes 2C 01 00 00.
     */
    private synchronized void writeCharacteristic(BluetoothGattCharacteristic characteristic, int data) {
        characteristic.setValue(data, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        Command writer = new WriteCommand(characteristic);
        commandQueue.add(writer);
        serviceTheQueue();
    }
    /**
     * The three values fill bytes 0 to 3, 4 to 7 and 8 to 11, which gives a 12-byte payload.
     */
    private synchronized void writeCharacteristic(BluetoothGattCharacteristic characteristic, int data1, int data2, int data3) {
        characteristic.setValue(data1, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        characteristic.setValue(data2, BluetoothGattCharacteristic.FORMAT_UINT32, 4);
        characteristic.setValue(data3, BluetoothGattCharacteristic.FORMAT_UINT32, 8);

        Command writer = new WriteCommand(characteristic);
        commandQueue.add(writer);
        serviceTheQueue();
    }
    /**
     * Writes the client configuration descriptor directly through bluetoothGatt, outside
     * commandQueue and the commandRunning flag.
     */
    public void setCharacteristicNotification( BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SbbGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        // The descriptor value switches between the standard enable and disable notification
        // values according to enabled.
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null while there is no connection, both before connect and after close().
        if (bluetoothGatt == null) return null;
        return bluetoothGatt.getServices();
    }
    private void loadCharacteristicsForService(BluetoothGattService service){
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
        {
            // If two characteristics share a UUID, the first one stored wins and later ones are
            // only logged.
            if (characteristics.containsKey(characteristic.getUuid().toString())){
                Log.d(TAG, "Error, i think, we have already discovered this characteristic");
            }
            else{
                characteristics.put(characteristic.getUuid().toString(), characteristic);
            }
        }
    }
    private void loadServicesAndCharacteristics(BluetoothGatt gatt){
        for (BluetoothGattService service : gatt.getServices())
        {
            // A service already present is skipped together with its characteristics, so the
            // objects from the first discovery stay in both maps.
            if (services.containsKey(service.getUuid().toString())){
                Log.d(TAG, "Error, I think, we have already discovered this service");
            }
            else{
                services.put(service.getUuid().toString(), service);
                loadCharacteristicsForService(service);
            }
        }
    }

   private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "SbbBluetoothService.onConnectionStateChange() status = " + status  + " state=" + newState);
            // Any status other than success is reported as an error and then treated as a
            // disconnect, whatever newState says.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reportErrorStatus(status);
                reportConnectionStateChange(BluetoothProfile.STATE_DISCONNECTED);
            }
            else {
                reportConnectionStateChange(newState);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Discovery is started only after a successful connect, and its result arrives
                    // in onServicesDiscovered. A false result means the request could not be
                    // started.
                    boolean result = bluetoothGatt.discoverServices();
                    if (!result){
                        Log.d(TAG, "Error Error discover services failed. ");
                    }
                }
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            Log.d(TAG, "SbbBluetoothService.onServicesDiscovered() status = " + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reportErrorStatus(status);
            }
            else {
                // The maps are filled before listeners are notified, so a listener can call the
                // typed read and write methods from onServicesDiscovered.
                loadServicesAndCharacteristics(gatt);
                reportServicesDiscovered();
            }
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // On a failed write only the error is reported, and the busy flag stays set until the
            // pending timeout clears it and starts the next command.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reportErrorStatus(status);
            }
            else{
                Log.d(TAG, "Got write response");
                // Clearing the flag and removing the timeout together stops the timeout from later
                // freeing a command that starts after this one.
                commandRunning = false;
                timeoutHandler.removeCallbacks(timeoutRunnable);
                serviceTheQueue();
            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reportErrorStatus(status);
            }
            else{
                commandRunning = false;
                timeoutHandler.removeCallbacks(timeoutRunnable);
                // The reply is routed by comparing its UUID string with each SbbGattAttributes
                // key, and a UUID that matches none of them is not reported to listeners.
                if (characteristic.getUuid().toString().equals(SbbGattAttributes.CURRENT_STRAIN))
                {
                    // Decoded as a little-endian uint32, so the bytes 10 27 00 00 give 10000.
                    reportReadStrain(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
                }
                else if (characteristic.getUuid().toString().equals(SbbGattAttributes.NUMBER_OF_SESSIONS))
                {
                    reportReadNumberOfSessions(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
                }
                else if (characteristic.getUuid().toString().equals(SbbGattAttributes.SESSION_DATA))
                {
                    // Four uint32 fields at offsets 0, 4, 8 and 12, so 16 bytes in all, are passed
                    // to the Session constructor in that order.
                    reportReadSessionData(new Session(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0), characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 4),characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 8),characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 12)));
                }
                else if (characteristic.getUuid().toString().equals(SbbGattAttributes.MONITORING_RULESET))
                {
                    // Decoded at offsets 0, 4 and 8, mirroring the layout setMonitoringRuleset
                    // writes.
                    reportReadRuleset(new MonitoringRuleset(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0), characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 4), characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 8)));
                }
                else if (characteristic.getUuid().toString().equals(SbbGattAttributes.BATTERY_DATA))
                {
                    // Bytes 0 and 1 become booleans that are true only when the byte equals 1, and
                    // bytes 2 and 3 form a uint16, so 01 00 64 00 gives true, false and 100.
                    reportReadBatteryData(new BatteryData ( characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1) == 1, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2) ) );
                }
                else if (characteristic.getUuid().toString().equals(SbbGattAttributes.CURRENT_SESSION))
                {
                    // Two uint32 fields at offsets 0 and 4 are passed to InProgressSession in that
                    // order.
                    reportReadCurrentSession(new  InProgressSession (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0),  characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 4)));
                }
                else if (characteristic.getUuid().toString().equals(SbbGattAttributes.SW_REVISION_STRING))
                {
                    reportReadVersions(characteristic.getStringValue(0));
                }
            }
            // This runs after failed reads too. In that case commandRunning is still set, so
            // nothing new starts until the timeout has cleared it and started the next command.
            serviceTheQueue();
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Notifications are not handled: the assert only has an effect when assertions are
            // enabled, and otherwise the event is ignored.
            assert false;
        }
    };
}
