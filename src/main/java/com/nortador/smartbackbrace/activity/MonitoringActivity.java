/*
 * Shows the live state of a connected brace: a warning count with a coloured icon, the session
 * duration, the battery status and the firmware version. onCreate takes the shared Bluetooth
 * service from the application, closes the screen if it is missing or not connected, wires the
 * buttons and adds the session fragment. onResume registers the listener and sends the first
 * reads. The listener passes each result to the UI thread, and each update method posts the next
 * read, so session and battery polling continue only while results keep reaching this activity.
 */
package com.nortador.smartbackbrace.activity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortador.smartbackbrace.R;
import com.nortador.smartbackbrace.activity.SbbBluetoothService.ConnectionState;
import com.nortador.smartbackbrace.activity.SbbBluetoothService.SbbListener;
import com.nortador.smartbackbrace.application.SbbApplication;
import com.nortador.smartbackbrace.fragment.CurrentSessionFragment;
import com.nortador.smartbackbrace.model.BatteryData;
import com.nortador.smartbackbrace.model.InProgressSession;
import com.nortador.smartbackbrace.model.MonitoringRuleset;
import com.nortador.smartbackbrace.model.Session;
import com.nortador.smartbackbrace.utility.TimeUtility;

import java.util.ArrayList;

public class MonitoringActivity extends AppCompatActivity {
    private static final String TAG = MonitoringActivity.class.getSimpleName();

    private TextView tvWarnings;
    private TextView tvDuration;
    private TextView tvBattery;
    private TextView tvFirmwareVersion;
    private ImageView ivWarning;
    private Button buttonCalibrate;
    private Button buttonDisconnect;
    private Button buttonSettings;
    private Button buttonHistory;
    // BLE.

    private ISbbBluetoothService sbbBluetoothService;
    private boolean paused = false;

    private int strainOrigin = 0;

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<>();
    private boolean connected = false;

    /**
     * Registered in onResume and removed in onPause, so results reach this screen only while it is
     * in the foreground; the session, battery and version callbacks update the UI, and the rest
     * only log.
     */
    private SbbListener sbbListener = new SbbListener() {
        @Override
        public void onConnectionStateChange(ConnectionState connectionState) {

            // onCreate only lets this screen stay open when the service is already connected, so
            // CONNECTED is just logged; DISCONNECTED closes the screen, whether it came from the
            // Disconnect button, Back or the device.
            if (connectionState == ConnectionState.CONNECTED) {
                Log.d(TAG, "Unexpected connect");
            } else if (connectionState == ConnectionState.DISCONNECTED) {
                finish();
            }
        }

        @Override
        public void onServicesDiscovered() {
            Log.d(TAG, "onServciesDiscoverd() unexpected");
        }

        @Override
        public void onErrorStatus(int bluetoothStatus) {
            Log.d(TAG, "ERROR ERROR bluetoothStatus = " + bluetoothStatus);
            // On any error status the link is dropped and the screen closes.
            sbbBluetoothService.disconnect();
            finish();

        }

        @Override
        public void onReadStrain(int strain) {

        }

        @Override
        public void onReadNumberOfSessions(int numberOfSessions) {
            Log.d(TAG, "onReadNumberOfSessions()");
        }

        @Override
        public void onReadSessionData(Session session) {
            Log.d(TAG, "onReadSessionData()");

        }

        @Override
        public void onReadRuleset(MonitoringRuleset ruleset) {

            Log.d(TAG, "onReadRuleset()");
        }

        @Override
        public void onReadBatteryData(final BatteryData batteryData) {
            Log.d(TAG, "onReadBatteryData()");
            // Views may only be touched on the UI thread, so the update, and the next read it
            // schedules, run there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateOnReadBattery(batteryData);
                }
            });

        }

        @Override
        public void onReadCurrentSession(final InProgressSession sessionInProgress) {
            Log.d(TAG, "onReadCurrentSession()");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateOnReadCurrentSession(sessionInProgress);
                }
            });

        }

        @Override
        public void onReadVersions(final String versionString) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleReadVersions(versionString);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitoring);


        buttonCalibrate = (Button) findViewById(R.id.buttonCalibrate);
        buttonDisconnect = (Button) findViewById(R.id.buttonDisconnect);
        buttonSettings = (Button) findViewById(R.id.buttonSettings);
        buttonHistory = (Button) findViewById(R.id.buttonHistory);

        buttonCalibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launch = new Intent(MonitoringActivity.this, CalibrateActivity.class);
                MonitoringActivity.this.startActivity(launch);
            }
        });

        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launch = new Intent(MonitoringActivity.this, PostureSettingsActivity.class);
                MonitoringActivity.this.startActivity(launch);
            }
        });

        buttonDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbbBluetoothService.disconnect();
            }
        });

        buttonHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launch = new Intent(MonitoringActivity.this, HistoryActivity.class);
                MonitoringActivity.this.startActivity(launch);
            }
        });


        // The service object lives in the application, so every screen shares the same connection
        // and listener list.
        sbbBluetoothService = ((SbbApplication) getApplication()).getSbbBluetoothService();

        if (sbbBluetoothService == null) {
            Log.d(TAG, "service must e connected");
            finish();
            return;
        }

        if (sbbBluetoothService.getConnectionState() != ConnectionState.CONNECTED) {
            Log.d(TAG, "service must e connected");
            finish();
        }
        CurrentSessionFragment currentSessionFragment = CurrentSessionFragment.newInstance();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.frameLayoutFragment, currentSessionFragment).commit();

        tvWarnings = (TextView) findViewById(R.id.tvWarnings);
        tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvBattery = (TextView) findViewById(R.id.tvBattery);
        ivWarning = (ImageView) findViewById(R.id.imageViewWarning);
        tvFirmwareVersion = (TextView) findViewById(R.id.tvFirmwareVersion);

        // Placeholders stay until the first battery and session results arrive after onResume.
        tvWarnings.setText("--");
        tvDuration.setText("--");
        tvBattery.setText("--");
    }

    /**
     * Plugged in and charging shows "Charging", plugged in but not charging shows "Fully Charged",
     * and unplugged shows the percentage whatever the charging flag says, e.g. 80 gives "SBB
     * Battery     80%". Then it schedules the next battery read.
     */
    private void updateOnReadBattery(final BatteryData batteryData) {

        if (batteryData.isPluggedIn() && batteryData.isCharging()) {
            tvBattery.setText("SBB Battery Charging");
        } else if (batteryData.isPluggedIn() && (!batteryData.isCharging())) {
            tvBattery.setText("SBB Battery Fully Charged");
        } else {
            tvBattery.setText("SBB Battery     " + batteryData.getPercentage() + "%");
        }
        // The Handler is created on the UI thread, so the delayed read is posted to the main
        // looper 30000 ms later. The null check skips it once onDestroy has cleared the field.
        final Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (sbbBluetoothService != null) {
                            sbbBluetoothService.readBatteryStatus();
                        }
                    }
                },
                30000
        );
    }

    /**
     * Bands for the icon: 0 to 3 warnings is green, 4 to 6 orange, 7 or more red; e.g. 5 shows
     * orange with "5 Warnings", and 0 shows "No Warnings".
     */
    private void updateOnReadCurrentSession(final InProgressSession sessionInProgress) {


        int warnings = sessionInProgress.getNumberOfWarnings();
        if (warnings <= 3) {
            ivWarning.setImageDrawable(getResources().getDrawable(R.drawable.greencircle));
        } else if (warnings <= 6) {
            ivWarning.setImageDrawable(getResources().getDrawable(R.drawable.orangecircle));
        } else {
            ivWarning.setImageDrawable(getResources().getDrawable(R.drawable.redcircle));
        }

        if (warnings == 0) {
            tvWarnings.setText(  "No Warnings");
        } else {
            tvWarnings.setText(Integer.toString(warnings) + " Warnings");
        }
        // Both values are in minutes from the same baseline, so their difference is the elapsed
        // minutes; e.g. start 100 and now 235 give 135, which is 2 hrs and 15 min.
        int start = sessionInProgress.getStartTime();
        int current = TimeUtility.minutesSinceBaseline();
        int duration = current - start;
        int hrs = (duration / 60);
        int min = duration % 60;

        tvDuration.setText(formatDuration(hrs, min));

        // Polls the current session every 5000 ms; each result schedules the next read in turn.
        final Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (sbbBluetoothService != null) {
                            sbbBluetoothService.readCurrentSession();
                        }
                    }
                },
                5000
        );
    }

    /**
     * Examples: (2,15) gives "2 hrs 15 min", (1,0) gives "1 hr", and (0,15) gives " 15 min" with a
     * leading space because the hour part is empty. (0,0) gives an empty string.
     */
    private String formatDuration(int hrs, int min) {
        String duration = Integer.toString(hrs);
        if (hrs == 0) {
            duration = "";
        } else if (hrs == 1) {
            duration += " hr";
        } else {
            duration += " hrs";
        }
        if (min > 0) {
            duration += " " + Integer.toString(min) + " min";
        }
        return duration;
    }

    private void startReadingDeviceSessionData() {
        sbbBluetoothService.readNumberOfSessions();
    }


    @Override
    protected void onResume() {
        super.onResume();
        paused = false;

        if (sbbBluetoothService != null) {
            // A connection lost while another screen was on top closes this one instead of
            // registering.
            if (sbbBluetoothService.getConnectionState() == ConnectionState.DISCONNECTED) {
                finish();
            } else {
                sbbBluetoothService.addListener(sbbListener);
            }
        }
        sbbBluetoothService.readCurrentSession();
        sbbBluetoothService.readBatteryStatus();
        sbbBluetoothService.readVersionInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();

        paused = true;

        if (sbbBluetoothService != null) {

            sbbBluetoothService.removeListener(sbbListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sbbBluetoothService = null;
    }


    /**
     * Called on the UI thread from onReadVersions; shows the device's version string after a fixed
     * prefix.
     */
    private void handleReadVersions(final String versionString) {
        tvFirmwareVersion.setText("Firmware: " + versionString);
    }

    private void handleReadNumberOfSessions(int numberOfSessions) {

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        sbbBluetoothService.disconnect();
    }
}
