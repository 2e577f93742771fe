/*
 * Finds a nearby brace over Bluetooth LE, connects to it, and opens the monitoring screen once the
 * brace's ruleset has been read. onCreate binds either the mock or the real service, chosen by
 * isDebugService. If Bluetooth is on, it starts a 10-second LE scan; if not, it asks the user to
 * enable Bluetooth and scans on approval. Devices named with the "SmartB" prefix collect in
 * devices, and when the timer fires the first one is connected. Service listener events set the
 * scanning, connecting and sbbConnected flags, which updateView maps onto the button, the
 * no-devices label and the list. When services are discovered, the activity reads the ruleset and
 * sets the time of day; the ruleset callback stores the ruleset on the application and starts
 * MonitoringActivity.
 */
package com.nortador.smartbackbrace.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortador.smartbackbrace.R;
import com.nortador.smartbackbrace.application.SbbApplication;
import com.nortador.smartbackbrace.model.BatteryData;
import com.nortador.smartbackbrace.model.InProgressSession;
import com.nortador.smartbackbrace.model.MonitoringRuleset;
import com.nortador.smartbackbrace.model.Session;
import com.nortador.smartbackbrace.ui.ProgressHud;
import com.nortador.smartbackbrace.utility.SbbGattAttributes;
import com.nortador.smartbackbrace.utility.TimeUtility;

import java.util.ArrayList;
import java.util.List;

// TODO the flows as far as finding/selecting a device in the test activity need cleaned up. 
// isDebugService is now confusong, as it now means that no device is attempted to connect to
public class MainActivity extends Activity {
    // TODO the boolean page handling in this activity is messy
    // TODO use a fragment for the hud
    ProgressHud hud;
    /**
     * When true, updateView shows the device list so the user can pick one, and onItemClick then
     * connects to the tapped device.
     */
    boolean multipleDevices = false;
    /**
     * True from startLeScan until the timeout runnable runs. scanForDevices checks it so only one
     * scan, timer and HUD exist at a time.
     */
    boolean scanning = false;
    /**
     * Set when the timeout starts a connection. Cleared by a CONNECTED or DISCONNECTED state
     * change and by any error.
     */
    boolean connecting = false;
    boolean sbbConnected = false;
    boolean servicesDiscovered = false;
    /**
     * Scan results in discovery order, de-duplicated by address. Cleared on a Connect tap and on
     * resume after a disconnect. List view positions index into this list.
     */
    ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected or onDestroy.
     * Delayed runnables check for null before using it.
     */
    public ISbbBluetoothService sbbBluetoothService;
    /**
     * Static, so it applies to every instance. When true, the mock service is bound, the startup
     * scan is skipped, and connect(null) is issued as soon as the service binds.
     */
    public static boolean isDebugService = false;

    private TextView version;
    private TextView noDevicesFound;

    private ListView listViewMultipleDevices;
    private Button buttonConnect;

    private BluetoothAdapter bluetoothAdapter;

    private final static String TAG = MainActivity.class.getSimpleName();
    private static int REQUEST_ENABLE_BLUETOOTH = 0;
    /**
     * Scan length in milliseconds: 10 × 1000 = 10000 ms before the scan stops and a connection
     * starts.
     */
    private static int SCAN_TIMEOUT = 10 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        buttonConnect = (Button) findViewById(R.id.buttonConnect);
        version = (TextView) findViewById(R.id.textViewVersion);
        noDevicesFound = (TextView) findViewById(R.id.textViewNoDevicesFound);
        listViewMultipleDevices = (ListView) findViewById(R.id.listViewMultiple);
        // The adapter gets the same list instance that the scan callback fills, so a tapped
        // position maps directly to devices.get(position).
        listViewMultipleDevices.setAdapter(new DevicesAdapter(this, devices));

        buttonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to single-device mode and drops old results before rescanning. The list
                // is cleared even if a scan is already running, in which case scanForDevices does
                // nothing.
                multipleDevices = false;
                devices.clear();
                scanForDevices();
                updateView();
            }
        });

        listViewMultipleDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                sbbBluetoothService.connect(devices.get(position).getAddress());
            }
        });

        // finish() only schedules the close, so the rest of onCreate still runs after this branch.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();

            finish();
        }

        // TODO fix this
        final Intent gattServiceIntent;
        // The class bound here must match the LocalBinder cast in onServiceConnected, which checks
        // the same flag.
        if (isDebugService) {
            gattServiceIntent = new Intent(this, MockSbbBluetoothService.class);
        } else {
            gattServiceIntent = new Intent(this, SbbBluetoothService.class);
        }
        // Binding is asynchronous, so sbbBluetoothService stays null until onServiceConnected
        // runs. BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
        } else {
            // In debug mode no scan runs; the connection starts from onServiceConnected instead.
            if (!isDebugService) {
                scanForDevices();
            }
        }

        try {
            String versionStr = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText("Version: " + versionStr);
        } catch (PackageManager.NameNotFoundException e) {
            version.setText("Version: unknown");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the binding may not have finished yet. In that case the listener is
        // added later, in onServiceConnected.
        if (sbbBluetoothService != null) {
            sbbBluetoothService.addListener(sbbListener);
            // If the link dropped while the activity was paused, stale state is cleared so
            // updateView shows "Connect" and the no-devices label.
            if (sbbBluetoothService.getConnectionState() == SbbBluetoothService.ConnectionState.DISCONNECTED) {
                Log.d(TAG, "disconnected");
                sbbConnected = false;
                devices.clear();
            }
        }
        updateView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sbbBluetoothService != null) {
            // While paused, the listener is detached so service callbacks stop driving this
            // screen. onResume attaches it again.
            sbbBluetoothService.removeListener(sbbListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in onCreate. Clearing the field makes the pending scan-timeout
        // and discovery-retry runnables skip their service calls.
        unbindService(serviceConnection);
        sbbBluetoothService = null;
    }

    private void handleEnableBluetooth(int resultCode) {
        Log.d(TAG, "Bluetooth enable andler");
        // Approval starts a scan. A refusal shows a dialog whose two buttons only dismiss it, so
        // nothing starts until the user taps Connect.
        if (resultCode == RESULT_OK) {
            scanForDevices();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Bluetooth Low Energy Error")
                    .setMessage("You must enable bluetooth low energy for the SBB app to work.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            handleEnableBluetooth(resultCode);
        }
    }

    /**
     * Flags are checked in priority order: multipleDevices, then scanning or connecting, then
     * sbbConnected. For example, scanning = true hides the no-devices label and sets the button to
     * "Connecting". The list is hidden first and shown again only in the multiple-devices branch.
     */
    private void updateView() {
        listViewMultipleDevices.setVisibility(View.GONE);

        if (multipleDevices) {
            noDevicesFound.setVisibility(View.INVISIBLE);
            buttonConnect.setVisibility(View.VISIBLE);
            listViewMultipleDevices.setVisibility(View.VISIBLE);
        } else if (scanning || connecting) {
            noDevicesFound.setVisibility(View.INVISIBLE);
            buttonConnect.setText("Connecting");
        } else {
            if (sbbConnected) {
                noDevicesFound.setVisibility(View.INVISIBLE);
                buttonConnect.setText("Connecting");
            } else {

                noDevicesFound.setVisibility(View.VISIBLE);
                buttonConnect.setText("Connect");
            }
        }
    }

    private void scanForDevices() {
        if (!scanning) {
            hud = ProgressHud.show(this, "Scanning...", true, false, null);
            // The Handler is bound to the calling thread's looper, so the runnable runs on that
            // thread SCAN_TIMEOUT ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    // Stopping the scan needs the same callback instance that was passed to
                    // startLeScan.
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    // Once onDestroy has cleared the service, only the scan is stopped.
                    if (sbbBluetoothService == null) {
                        return;
                    }
                    // With two matching devices, the HUD switches to "Connecting..." and the first
                    // device is connected. With none, the HUD hides and updateView shows the
                    // no-devices label.
                    if (devices.size() > 0) {
                        hud.setMessage("Connecting...");
                        connecting = true;
                        connectToADevice();
                    } else {
                        connecting = false;
                        hud.hide();
                    }
                    updateView();
                }
            }, SCAN_TIMEOUT);
            // The flag is set before startLeScan so that the updateView below already shows
            // "Connecting". A false return is only logged, and the timeout still clears the flag
            // later.
            scanning = true;
            boolean started = bluetoothAdapter.startLeScan(leScanCallback);
            if (!started) {
                Log.d(TAG, "Something went wrong");
            }
            updateView();
        }
    }

    /**
     * Matches by MAC address, so repeated scan reports for one device add only one entry. Each
     * check walks the whole list.
     */
    private boolean alreadyInDevices(BluetoothDevice device, List<BluetoothDevice> devices) {
        for (BluetoothDevice d : devices) {
            if (d.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    // TODO if there is only one device, connect to it. If there are multiple devices fail somehow
    // Device scan callback.
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Work is posted to the UI thread so devices and hud are only changed on that
                    // thread.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Devices with no advertised name are skipped, along with any name
                            // that lacks the prefix.
                            if ((device.getName() != null) && (device.getName().startsWith("SmartB"))) {
                                // Only add if it isn't already in our list
                                if (!alreadyInDevices(device, devices)) {
                                    devices.add(device);
                                }
                                // The count is refreshed on every matching report, including
                                // repeats. For example, one device gives "Found 1 device" and
                                // three give "Found 3 devices".
                                String devicesFoundSuffix = " devices";
                                if (devices.size() == 1) {
                                    devicesFoundSuffix = " device";
                                }
                                hud.setMessage("Found " + devices.size() + devicesFoundSuffix);
                            }
                        }
                    });
                }
            };

    /**
     * Connects to the first device found. The only caller invokes this only when devices is
     * non-empty.
     */
    private void connectToADevice() {
        assert (devices.size() > 0);
        if (devices.size() == 1) {
            sbbBluetoothService.connect(devices.get(0).getAddress());
        } else {
            sbbBluetoothService.connect(devices.get(0).getAddress());
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // TODO fix this
            if (isDebugService) {
                sbbBluetoothService = ((MockSbbBluetoothService.LocalBinder) service)
                        .getService();
            } else {
                sbbBluetoothService = ((SbbBluetoothService.LocalBinder) service)
                        .getService();
            }

            // Always maintain a global version of the bluetooth service
            SbbApplication application = (SbbApplication) getApplication();
            // The application keeps the same service instance, so other activities can reach it
            // without binding.
            application.setSbbBluetoothService(sbbBluetoothService);

            // If initialization fails, the activity closes before any listener is attached.
            if (!sbbBluetoothService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
                return;
            }
            Log.d(TAG, "connected to service");
            sbbBluetoothService.addListener(sbbListener);
            if (isDebugService) {
                // No address is known in debug mode, so null is passed.
                sbbBluetoothService.connect(null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "service disconnected");
            // The listener is detached before the reference is dropped, since removeListener needs
            // the live service.
            sbbBluetoothService.removeListener(sbbListener);
            sbbBluetoothService = null;
        }
    };

    /**
     * Only connection, discovery, error and ruleset events are acted on; the other callbacks are
     * empty.
     */
    private final SbbBluetoothService.SbbListener sbbListener = new SbbBluetoothService.SbbListener() {
        @Override
        public void onConnectionStateChange(SbbBluetoothService.ConnectionState connectionState) {
            // Flags change on the calling thread, and the view update is posted to the UI thread.
            // Other states leave the flags as they are but still refresh the view.
            if (connectionState == SbbBluetoothService.ConnectionState.CONNECTED) {
                sbbConnected = true;
                connecting = false;
            } else if (connectionState == SbbBluetoothService.ConnectionState.DISCONNECTED) {
                sbbConnected = false;
                connecting = false;
            }

            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateView();
                }
            });
        }

        @Override
        public void onServicesDiscovered() {
            servicesDiscovered = true;
            // Sometimes the characteristics are immediate, sometimes they don't appear right away
            if ((sbbBluetoothService.getCharacteristics() == null) || (sbbBluetoothService.getCharacteristics().get(SbbGattAttributes.MONITORING_RULESET) == null)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have been destroyed during the one-second wait.
                        if (sbbBluetoothService != null) {
                            sbbBluetoothService.readMonitoringRuleset();
                            sbbBluetoothService.setTimeOfDay(TimeUtility.minutesSinceBaseline());
                        }
                    }
                }, 1000);

            } else {
                sbbBluetoothService.readMonitoringRuleset();
                sbbBluetoothService.setTimeOfDay(TimeUtility.minutesSinceBaseline());
            }
        }

        @Override
        public void onErrorStatus(final int bluetoothStatus) {
            // Every flag is reset, so a later Connect tap is not blocked by a stale scanning flag.
            Log.d(TAG, "ERROR ERROR bluetoothStatus = " + bluetoothStatus);
            sbbConnected = false;
            connecting = false;
            scanning = false;
            servicesDiscovered = false;

            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast errorToast = Toast.makeText(MainActivity.this, "Bluetooth error: " + bluetoothStatus, Toast.LENGTH_SHORT);
                    errorToast.show();
                    // hud is null if no scan ever ran, for example in debug mode.
                    if ((hud != null) && (hud.isShowing())) {
                        hud.hide();
                    }
                }
            });
        }

        @Override
        public void onReadStrain(int strain) {
        }

        @Override
        public void onReadNumberOfSessions(int numberOfSessions) {
        }

        @Override
        public void onReadSessionData(Session session) {
        }

        @Override
        public void onReadRuleset(MonitoringRuleset ruleset) {
            ((SbbApplication) getApplication()).setRuleset(ruleset);
            Intent launchIntent = new Intent(MainActivity.this, MonitoringActivity.class);
            startActivity(launchIntent);
            if (hud != null) {
                hud.hide();
            }
        }

        @Override
        public void onReadBatteryData(BatteryData batteryData) {
        }

        @Override
        public void onReadCurrentSession(InProgressSession sessionInProgress) {
        }

        @Override
        public void onReadVersions(String versionString) {
        }
    };
}
