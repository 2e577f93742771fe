/*
 * Implements the brace service interface with no Bluetooth at all. Each request answers after a
 * short delay with fixed or generated data. connect reports CONNECTED after 200 ms and then fires
 * services-discovered 300 ms later, which drives the same listener path MainActivity uses with
 * real hardware. Listeners are kept as keys of a map and each event goes to all of them. onCreate
 * prepares five sessions with start times offset from now, and readStrain produces a value that
 * ramps between 0 and 100. Every delay uses new Handler(), which binds to the calling thread's
 * looper, so methods must be called from a thread that has a looper, such as the main thread.
 */
package com.nortador.smartbackbrace.activity;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.nortador.smartbackbrace.model.BatteryData;
import com.nortador.smartbackbrace.model.InProgressSession;
import com.nortador.smartbackbrace.model.MonitoringRuleset;
import com.nortador.smartbackbrace.model.Session;
import com.nortador.smartbackbrace.utility.TimeUtility;

import java.util.ArrayList;
import java.util.HashMap;

// A service that returns some mock data for easy debugging without an actual sbb
public class MockSbbBluetoothService extends Service implements ISbbBluetoothService {
    private final static String TAG = MockSbbBluetoothService.class.getSimpleName();

    /**
     * Starts as DISCONNECTED and changes only in reportConnectionStateChange.
     */
    private SbbBluetoothService.ConnectionState connectionState = SbbBluetoothService.ConnectionState.DISCONNECTED;

    @SuppressWarnings("FieldCanBeLocal")
    private HashMap<SbbBluetoothService.SbbListener, SbbBluetoothService.SbbListener> listeners = new HashMap<SbbBluetoothService.SbbListener, SbbBluetoothService.SbbListener>();
    @SuppressWarnings("FieldCanBeLocal")
    private ArrayList<Session> savedSessions = new ArrayList<Session>();
    /**
     * Captured once in onCreate and returned by every readCurrentSession.
     */
    private int currentSessionStartTime;

    /**
     * Indexes savedSessions in readSessionData. With the five sessions, the valid range is 0 to 4.
     */
    int sessionIndex = 0;
    int strain = 0;
    /**
     * Direction of the strain ramp; it flips at 100 and at 0.
     */
    boolean directionPositive = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Start times are 5000 to 70000 minutes after the current TimeUtility value.
        savedSessions.add(new Session(1, TimeUtility.minutesSinceBaseline() + 5000, 342, 1));
        savedSessions.add(new Session(2, TimeUtility.minutesSinceBaseline() + 50000, 300, 3));
        savedSessions.add(new Session(3, TimeUtility.minutesSinceBaseline() + 55500, 400, 5));
        savedSessions.add(new Session(4, TimeUtility.minutesSinceBaseline() + 65500, 22, 7));
        savedSessions.add(new Session(5, TimeUtility.minutesSinceBaseline() + 70000, 33, 9));
        currentSessionStartTime = TimeUtility.minutesSinceBaseline();
    }

    @Override
    public void addListener(SbbBluetoothService.SbbListener listener) {
        if (listeners.containsKey(listener)) {
            Log.d(TAG, "Listener already present. Is this and error?");
        } else {
            listeners.put(listener, listener);
        }
    }

    @Override
    public void removeListener(SbbBluetoothService.SbbListener listener) {
        if (listeners.containsKey(listener)) {
            listeners.remove(listener);
        } else {
            Log.d(TAG, "Listener not present. Is this an error?");
        }
    }

    @Override
    public HashMap<String, BluetoothGattCharacteristic> getCharacteristics() {
        // Returning null makes MainActivity's discovery handler wait 1000 ms before reading the
        // ruleset.
        return null;
    }


    private void reportErrorStatus(int bluetoothStatus) {
        for (SbbBluetoothService.SbbListener l : listeners.keySet()) {
            l.onErrorStatus(bluetoothStatus);
        }
    }

    private void reportConnectionStateChange(int newState) {
        // For CONNECTED, discovery is scheduled 300 ms ahead and listeners are told at once.
        // States other than connected or disconnected return without notifying anyone.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connectionState = SbbBluetoothService.ConnectionState.CONNECTED;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reportServicesDiscovered();
                }
            }, 300);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            connectionState = SbbBluetoothService.ConnectionState.DISCONNECTED;
        } else {
            return;
        }
        for (SbbBluetoothService.SbbListener l : listeners.keySet()) {
            l.onConnectionStateChange(connectionState);
        }
    }

    private void reportServicesDiscovered() {
        for (SbbBluetoothService.SbbListener l : listeners.keySet()) {
            l.onServicesDiscovered();
        }
    }

    private void reportReadSessionData(Session session) {
        for (SbbBluetoothService.SbbListener l : listeners.keySet()) {
            l.onReadSessionData(session);
        }
    }

    private void reportReadNumberOfSessions(int numberOfSessions) {
        for (SbbBluetoothService.SbbListener l : listeners.keySet()) {
            l.onReadNumberOfSessions(numberOfSessions);
        }
    }

    private void reportReadRuleset(MonitoringRuleset ruleset) {
        for (SbbBluetoothService.SbbListener l : listeners.keySet()) {
            l.onReadRuleset(ruleset);
        }
    }

    private void reportReadBatteryData(BatteryData batteryData) {
        for (SbbBluetoothService.SbbListener l : listeners.keySet()) {
            l.onReadBatteryData(batteryData);
        }
    }

    private void reportReadCurrentSession(InProgressSession sessionInProgress) {
        for (SbbBluetoothService.SbbListener l : listeners.keySet()) {
            l.onReadCurrentSession(sessionInProgress);
        }
    }

    private void reportReadVersions(String versionString) {
        for (SbbBluetoothService.SbbListener l : listeners.keySet()) {
            l.onReadVersions(versionString);
        }
    }

    private void reportReadStrain(int strain) {
        for (SbbBluetoothService.SbbListener l : listeners.keySet()) {
            l.onReadStrain(strain);
        }
    }

    @Override
    public SbbBluetoothService.ConnectionState getConnectionState() {
        // Reports CONNECTED whatever connectionState holds, so MainActivity.onResume never takes
        // its disconnected branch with this service.
        return SbbBluetoothService.ConnectionState.CONNECTED;
    }

    @Override
    public void readNumberOfSessions() {
        // Every read and write below follows the same pattern: a 200 ms delay on the caller's
        // looper, then the result goes to every listener.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reportReadNumberOfSessions(savedSessions.size());
            }
        }, 200);
    }

    @Override
    public void setSessionIndex(final int index) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The index is applied only after the delay. A readSessionData called just after
                // this, also delayed 200 ms, is queued later and so sees the new index.
                sessionIndex = index;
            }
        }, 200);
    }

    @Override
    public void readMonitoringRuleset() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reportReadRuleset(new MonitoringRuleset(200, 400, 20));
            }
        }, 200);
    }

    @Override
    public void readStrain() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starting from 0 going up, readings are 1, 2, … 100; reaching 100 flips the
                // direction, giving 99 … 0; reaching 0 flips it back up.
                if (directionPositive) {
                    strain++;
                } else {
                    strain--;
                }
                if (strain == 100) {
                    directionPositive = false;
                } else if (strain == 0) {
                    directionPositive = true;
                }
                reportReadStrain(strain);
            }
        }, 200);
    }

    @Override
    public void readSessionData() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Throws if sessionIndex is outside 0 to 4.
                reportReadSessionData(savedSessions.get(sessionIndex));
            }
        }, 200);
    }

    @Override
    public void readBatteryStatus() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reportReadBatteryData(new BatteryData(false, false, 65));
            }
        }, 200);
    }

    @Override
    public void setMonitoringRuleset(MonitoringRuleset ruleset) {
        // The ruleset is accepted and discarded; later readMonitoringRuleset calls still return
        // the fixed values.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 200);
    }

    @Override
    public void readCurrentSession() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reportReadCurrentSession(new InProgressSession(currentSessionStartTime, 4));
            }
        }, 200);
    }

    @Override
    public void setTimeOfDay(int minutes) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 200);
    }

    @Override
    public void readVersionInfo() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reportReadVersionInfo("1.0.5");
            }
        }, 200);
    }

    private void reportReadVersionInfo(String version) {
        for (SbbBluetoothService.SbbListener l : listeners.keySet()) {
            l.onReadVersions(version);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // close does nothing here. The default onUnbind result is false, so onRebind is never
        // requested.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Every bind gets this same binder, so all clients share one service instance.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get at the instance.
         */
        MockSbbBluetoothService getService() {
            return MockSbbBluetoothService.this;
        }
    }

    @Override
    public boolean initialize() {
        return true;
    }

    @Override
    public boolean connect(String address) {
        // The address is ignored and the result is always true. In debug mode the whole chain is:
        // 200 ms to CONNECTED, 300 ms to discovery, MainActivity's 1000 ms wait, then 200 ms for
        // the ruleset. That is about 1700 ms before onReadRuleset.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reportConnectionStateChange(BluetoothProfile.STATE_CONNECTED);
            }
        }, 200);
        return true;
    }

    @Override
    public void disconnect() {
        // Listeners hear DISCONNECTED after 200 ms. getConnectionState still reports CONNECTED
        // afterwards.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reportConnectionStateChange(BluetoothProfile.STATE_DISCONNECTED);
            }
        }, 200);
    }

    public void close() {
    }

}
