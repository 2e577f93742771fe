/*
 * Tests the monitoring screen on the app's mock brace, and also holds the view helpers that other
 * tests import. text reads a TextView's string, searching under an activity's content view or
 * under any parent view. imageOf returns the resource id a drawable was created from. The first
 * test checks the live readings and the buttons that open the other screens. The second checks
 * that disconnecting, and pressing back, both end the link.
 */
package com.nortador.smartbackbrace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortador.smartbackbrace.R;
import com.nortador.smartbackbrace.fragment.CurrentSessionFragment;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MonitoringActivityTest {

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    static String text(Activity activity, int id) {
        // Searching from the content view keeps the lookup inside the activity's own layout.
        return text(activity.findViewById(android.R.id.content), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static int imageOf(View image) {
        // Icons are compared by the resource id that Robolectric records for each drawable it
        // loads.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheLiveSessionAndOpensTheOtherScreens() {
        long start = new DateTime(2026, 3, 10, 12, 0).getMillis();
        DateTimeUtils.setCurrentMillisFixed(start);
        MonitoringActivity activity = Host.startMonitoring();
        // Before any reading comes back, the warning label shows two dashes.
        assertEquals("--", text(activity, R.id.tvWarnings));
        // The mock's session began when it was created; its first reply comes 2 h 15 min later.
        DateTimeUtils.setCurrentMillisFixed(start + 135 * 60000L);
        CurrentSessionFragment fragment = (CurrentSessionFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.frameLayoutFragment);
        // 300 ms is enough for the first replies. The first strain reading is kept to compare with
        // a later one.
        Host.idle(300);
        int firstReading = fragment.getRawStrainReading();

        assertEquals("4 Warnings", text(activity, R.id.tvWarnings));
        // With 4 warnings, the screen is expected to show the orange circle.
        assertEquals(R.drawable.orangecircle, imageOf(activity.findViewById(R.id.imageViewWarning)));
        assertEquals("2 hrs 15 min", text(activity, R.id.tvDuration));
        assertEquals("SBB Battery     65%", text(activity, R.id.tvBattery));
        assertEquals("Firmware: 1.0.5", text(activity, R.id.tvFirmwareVersion));
        Host.idle(1000);
        // A second later, the strain has been read again and has risen, and the needle carries an
        // animation.
        assertTrue(fragment.getRawStrainReading() > firstReading);
        assertNotNull(activity.findViewById(R.id.imageViewNeedle).getAnimation());

        // Each click is checked before the next one, because getNextStartedActivity hands back
        // started intents in the order they were started.
        activity.findViewById(R.id.buttonCalibrate).performClick();
        Host.next(activity, CalibrateActivity.class);
        activity.findViewById(R.id.buttonSettings).performClick();
        Host.next(activity, PostureSettingsActivity.class);
        activity.findViewById(R.id.buttonHistory).performClick();
        Host.next(activity, HistoryActivity.class);
    }

    @Test
    public void disconnectAndBackEndTheLinkAndCloseTheScreen() {
        MonitoringActivity activity = Host.startMonitoring();
        Recorder recorder = new Recorder();
        // The recorder is added after startMonitoring, so it sees only the callbacks from the
        // disconnects.
        Host.app().getSbbBluetoothService().addListener(recorder.listener);

        activity.findViewById(R.id.buttonDisconnect).performClick();
        Host.idle(300);
        assertEquals(SbbBluetoothService.ConnectionState.DISCONNECTED, recorder.last("onConnectionStateChange"));
        assertTrue(activity.isFinishing());

        // A second screen is built without an intent. Pressing back must also disconnect, which
        // makes two DISCONNECTED calls in all.
        MonitoringActivity again = Robolectric.buildActivity(MonitoringActivity.class).setup().get();
        again.onBackPressed();
        Host.idle(300);
        assertTrue(again.isFinishing());
        assertEquals(2, Collections.frequency(recorder.calls, "onConnectionStateChange DISCONNECTED"));
    }
}
