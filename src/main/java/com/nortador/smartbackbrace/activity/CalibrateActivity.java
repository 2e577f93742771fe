/*
 * Lets the user calibrate the brace over a live Bluetooth link. A CurrentSessionFragment supplies
 * the raw strain: one button stores the current reading as the strain origin, and a seek bar sets
 * a scale value held by the application. A new origin goes into the application's ruleset and is
 * also sent to the device. The service listener is attached only between onResume and onPause, and
 * it closes the screen on disconnect or a Bluetooth error.
 */
package com.nortador.smartbackbrace.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortador.smartbackbrace.R;
import com.nortador.smartbackbrace.application.SbbApplication;
import com.nortador.smartbackbrace.fragment.CurrentSessionFragment;
import com.nortador.smartbackbrace.model.BatteryData;
import com.nortador.smartbackbrace.model.InProgressSession;
import com.nortador.smartbackbrace.model.MonitoringRuleset;
import com.nortador.smartbackbrace.model.Session;

public class CalibrateActivity extends AppCompatActivity {

    private static String TAG = CalibrateActivity.class.getSimpleName();

    CurrentSessionFragment fragment; // strain is sourced from the fragment

    private ISbbBluetoothService sbbBluetoothService;
    private boolean paused = false;
    private TextView tvStrainOrigin;
    private int strainOrigin = 0;
    private TextView tvScale;
    private TextView tvStrain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrate);

        sbbBluetoothService = ((SbbApplication)getApplication()).getSbbBluetoothService();
        // The screen needs a live link; if the state is anything but CONNECTED, finish() asks for
        // the activity to close.
        if (   sbbBluetoothService.getConnectionState() != SbbBluetoothService.ConnectionState.CONNECTED) {
            Log.d(TAG, "service must e connected");
            finish();
        }

        fragment = CurrentSessionFragment.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // commit() is asynchronous, so the fragment's views may not exist yet when onCreate
        // returns.
        fragmentTransaction.add(R.id.frameLayoutFragment, fragment).commit();

        Button setStrainOrigin = (Button) findViewById(R.id.buttonSetNoStrain);
        final SeekBar scaleSeekBar   = (SeekBar) findViewById(R.id.seekBarScale);
        tvScale = (TextView) findViewById(R.id.tvScale);
        tvStrain = (TextView) findViewById(R.id.tvStrain);
        tvStrainOrigin = (TextView) findViewById(R.id.tvStrainOrigin);

        MonitoringRuleset rs = ((SbbApplication) getApplication()).getRuleset();
        tvStrainOrigin.setText(Integer.toString(rs.getStrainOrigin()));

        int scale = ((SbbApplication) getApplication()).getScale();
        // The label is 10 - scale/50 in integer math; for example, a scale of 150 shows 7, and a
        // scale of 0 or 1 shows 10.
        tvScale.setText(Integer.toString(-((scale/50) - 10)));


        setStrainOrigin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MonitoringRuleset ruleset = ((SbbApplication)getApplication()).getRuleset();
                int strainOrigin = fragment.getRawStrainReading();
                ruleset.setStrainOrigin(strainOrigin);
                // The updated ruleset is pushed to the device at once, so the brace and the
                // application's copy agree. The label is then refreshed from the ruleset.
                sbbBluetoothService.setMonitoringRuleset(ruleset);
                tvStrainOrigin.setText(Integer.toString(ruleset.getStrainOrigin()));
            }
        });

        // The bar runs opposite to the scale: progress = max - scale/50. It is set before the
        // listener is attached, so this starting position neither writes the scale back nor
        // touches the fragment.
        scaleSeekBar.setProgress(scaleSeekBar.getMax() - ((SbbApplication) getApplication()).getScale()/50);
        scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This is the inverse of the mapping above. If max is 10 and progress is 7, the
                // scale is 3 * 50 = 150. At progress == max the product is 0, which is raised to
                // 1, so this path never stores a scale below 1.
                int scale = (scaleSeekBar.getMax() - progress) * 50;
                if (scale < 1) scale = 1;
                ((SbbApplication)(getApplication())).setScale(scale);
                tvScale.setText(Integer.toString(-((scale/50) - 10)));

                fragment.markBadPosture();
                fragment.markGoodPosture();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Replies come back through sbbListener, which onResume attaches; in this class the
        // current-session and battery callbacks only log.
        sbbBluetoothService.readCurrentSession();
        sbbBluetoothService.readBatteryStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is attached only while the link is not DISCONNECTED; otherwise the screen
        // closes instead.
        paused = false;
        if (sbbBluetoothService != null) {
            if (sbbBluetoothService.getConnectionState() == SbbBluetoothService.ConnectionState.DISCONNECTED)
                finish();
            else
                sbbBluetoothService.addListener(sbbListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        paused = true;
        // Detaching here stops strain updates and finish calls while the screen is in the
        // background; onResume attaches it again.
        if (sbbBluetoothService != null)
            sbbBluetoothService.removeListener(sbbListener);
    }

    /**
     * View changes go through runOnUiThread, since Android views may only be touched on the main
     * thread; most callbacks here only log.
     */
    private final SbbBluetoothService.SbbListener sbbListener = new SbbBluetoothService.SbbListener() {
        @Override
        public void onConnectionStateChange(SbbBluetoothService.ConnectionState newConnectionState) {
            // A CONNECTED event is only logged and DISCONNECTED closes the screen; any other state
            // is ignored.
            if (newConnectionState == SbbBluetoothService.ConnectionState.CONNECTED) {
                Log.d(TAG, "Unexpected connect");
            } else {
                if (newConnectionState == SbbBluetoothService.ConnectionState.DISCONNECTED) {
                    finish();
                }
            }
        }

        @Override
        public void onServicesDiscovered() {
            Log.d(TAG, "onServicesDiscovered() unexpected");
        }

        @Override
        public void onErrorStatus(int bluetoothStatus) {
            Log.d(TAG, "ERROR ERROR bluetoothStatus = " + bluetoothStatus);
            sbbBluetoothService.disconnect();
            finish();
        }

        @Override
        public void onReadStrain(final int strain) {
            Log.d(TAG, "onReadStrain()");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvStrain.setText(Integer.toString(strain));
                }
            });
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
        }

        @Override
        public void onReadCurrentSession(final InProgressSession inProgressSession) {
            Log.d(TAG, "onReadCurrentSession()");
        }

        @Override
        public void onReadVersions(String versions) {
            Log.d(TAG, "onReadVersions()");
        }

    };

    private void updateOnReadBattery(BatteryData batteryData) {
    }

    private void updateOnReadCurrentSession(InProgressSession inProgressSession) {
    }

}
