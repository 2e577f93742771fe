/*
 * Lists the sessions stored on the brace and shows its battery state. Each onResume shows a
 * progress HUD and asks for the session count. The reply empties the list and, if the count is
 * nonzero, reads sessions one at a time from index 0: each reply is appended and the next one is
 * requested until the count is reached, then the HUD hides. A self-rescheduling Runnable asks for
 * battery status every ten seconds, and the readBattery flag, cleared in onPause, gates both the
 * request and the display.
 */
package com.nortador.smartbackbrace.activity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nortador.smartbackbrace.R;
import com.nortador.smartbackbrace.application.SbbApplication;
import com.nortador.smartbackbrace.model.BatteryData;
import com.nortador.smartbackbrace.model.InProgressSession;
import com.nortador.smartbackbrace.model.MonitoringRuleset;
import com.nortador.smartbackbrace.model.Session;
import com.nortador.smartbackbrace.ui.ProgressHud;

import java.util.ArrayList;

/**
 * The history activity. Provides a list of the history of the monitoring sessions.
 */
public class HistoryActivity extends AppCompatActivity {

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    private static final String TAG = MonitoringActivity.class.getSimpleName();

    private  final String LIST_NAME = "NAME";
    private  final String LIST_UUID = "UUID";

    private ISbbBluetoothService sbbBluetoothService;

    private ListView listViewSessions;
    private SessionsAdapter sessionsAdapter;
    private TextView tvNoSessionsMessage;
    private TextView tvBatteryPercent;

    private int numberOfSessions = 0;
    /**
     * Holds -1 when there are no sessions; otherwise it is the index of the next session to
     * request, counting up to numberOfSessions.
     */
    private int currentSession = -1;
    ProgressHud hud;
    private boolean readBattery = true;

    /**
     * Backs sessionsAdapter directly, so changes show once notifyDataSetChanged is called.
     */
    private ArrayList<Session> sessions = new ArrayList<>();
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    private boolean connected = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        listViewSessions = (ListView) findViewById(R.id.listViewSessions);
        tvNoSessionsMessage = (TextView) findViewById(R.id.textViewNoSessions);
        tvBatteryPercent = (TextView) findViewById(R.id.textViewBatteryPercent);

        tvNoSessionsMessage.setVisibility(View.GONE);

        sessionsAdapter = new SessionsAdapter(HistoryActivity.this, sessions);
        listViewSessions.setAdapter(sessionsAdapter);

        sbbBluetoothService = ((SbbApplication)getApplication()).getSbbBluetoothService();

        if (sbbBluetoothService == null) {
            Log.d(TAG, "service must e connected");
            finish();
            return;
        }
        if (sbbBluetoothService.getConnectionState() != SbbBluetoothService.ConnectionState.CONNECTED) {
            Log.d(TAG, "service must e connected");
            finish();
            return;
        }
        sbbBluetoothService.addListener(sbbListener);
        sbbBluetoothService.readVersionInfo();

        sbbBluetoothService.readVersionInfo();
        // Called directly for the first poll; each run then posts itself again.
        readBatteryRunnable.run();
    }

    private void startReadingDeviceSessionData() {
        sbbBluetoothService.readNumberOfSessions();
    }

    // polls the battery status every 10 seconds while the service is set
    private Runnable readBatteryRunnable = new Runnable(){
        public void run(){
            if (readBattery && sbbBluetoothService != null) {
                sbbBluetoothService.readBatteryStatus();
            }
            if (sbbBluetoothService != null) {
                // new Handler() binds to the calling thread's looper, here the main thread from
                // onCreate, so every later run happens there too. Once onDestroy nulls the
                // service, the next run stops rescheduling.
                new Handler().postDelayed(this, 10000L);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        sbbBluetoothService = ((SbbApplication)getApplication()).getSbbBluetoothService();
        if (sbbBluetoothService != null) {
            if (sbbBluetoothService.getConnectionState() != SbbBluetoothService.ConnectionState.CONNECTED) {
                finish();
            }
            sbbBluetoothService.addListener(sbbListener);
            // The HUD stays up until the session read finishes or the count is zero, or until
            // onPause hides it.
            hud = ProgressHud.show(this, "Reading...", true, false, null);
            // A read cut short by onPause starts over here.
            startReadingDeviceSessionData();
        }
        readBattery = true;

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Battery requests stop while paused, but the poll keeps rescheduling because the service
        // is still set.
        readBattery = false;
        if (sbbBluetoothService != null) {
            sbbBluetoothService.removeListener(sbbListener);
        }

        if (hud != null) {
            hud.hide();
            // Nulled so that handlers running after the pause find no HUD to hide; onResume
            // creates a new one.
            hud = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sbbBluetoothService = null;
    }

    // region sbb stuff

    private final SbbBluetoothService.SbbListener sbbListener = new SbbBluetoothService.SbbListener() {
        @Override
        public void onConnectionStateChange(SbbBluetoothService.ConnectionState newConnectionState) {
            if (newConnectionState == SbbBluetoothService.ConnectionState.DISCONNECTED) {
                finish();
            }
        }

        @Override
        public void onServicesDiscovered() {

        }

        @Override
        public void onErrorStatus(int bluetoothstatus) {

        }

        @Override
        public void onReadStrain(int strain) {

        }

        @Override
        public void onReadNumberOfSessions(final int numberOfSessions) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleReadNumberOfSessions(numberOfSessions);
                }
            });
        }

        @Override
        public void onReadSessionData(final Session session) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleReadSessionData(session);
                }
            });
        }

        @Override
        public void onReadRuleset(MonitoringRuleset ruleset) {

        }

        @Override
        public void onReadBatteryData(final BatteryData batteryData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A reply posted before onPause removed the listener can still run afterwards;
                    // the flag drops it.
                    if (readBattery) {
                        handleReadBatteryData(batteryData);
                    }
                }
            });
        }

        @Override
        public void onReadCurrentSession(InProgressSession inProgressSession) {

        }

        @Override
        public void onReadVersions(String buildVersion) {

        }
    };

    private void addSession(Session session) {
        sessions.add(session);
        sessionsAdapter.notifyDataSetChanged();

    }

    // endregion
    // region UI management methods
    private void handleReadBatteryData(BatteryData batteryData) {
        // Plugged in and charging shows charging, plugged in but not charging counts as full, and
        // unplugged shows the percentage.
        if (batteryData.isPluggedIn() && batteryData.isCharging()) {
            tvBatteryPercent.setText("SBB Battery Charging");

        } else if (batteryData.isPluggedIn() && !batteryData.isCharging()) {
            tvBatteryPercent.setText("SBB Battery Fully Charged");
        } else {
            tvBatteryPercent.setText("SBB Battery     " + batteryData.getPercentage() + "%");
        }
    }

    private void handleReadNumberOfSessions(int numberOfSessions) {
        this.numberOfSessions = numberOfSessions;

        if (numberOfSessions == 0) {
            tvNoSessionsMessage.setVisibility(View.VISIBLE);
            listViewSessions.setVisibility(View.INVISIBLE);
            currentSession = -1;

            // Emptying the list first keeps a read restarted by onResume from doubling the
            // entries.
            sessions.removeAll(sessions);

            if (hud != null) {
                hud.hide();
            }
        } else {
            tvNoSessionsMessage.setVisibility(View.GONE);
            listViewSessions.setVisibility(View.VISIBLE);
            // Reads start at index 0. The index must be set before each readSessionData, since
            // that read takes no argument.
            currentSession = 0;
            sessions.removeAll(sessions);

            sbbBluetoothService.setSessionIndex(currentSession);
            sbbBluetoothService.readSessionData();
        }
    }

    private void handleReadSessionData(Session session) {
        addSession(session);
        // With 3 sessions, the replies raise the index to 1, 2, then 3; at 3 no further read is
        // made and the HUD hides.
        currentSession++;
        if (currentSession < numberOfSessions) {
            sbbBluetoothService.setSessionIndex(currentSession);
            sbbBluetoothService.readSessionData();
        } else {
            if (hud != null) {
                hud.hide();
            }
        }
    }

}
