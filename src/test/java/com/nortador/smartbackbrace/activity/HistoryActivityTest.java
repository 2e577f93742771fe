/*
 * Tests the history screen. When it opens, it shows a progress dialog while it reads the brace's
 * sessions, then lists them along with the battery level. The first two tests use the app's mock
 * brace through Host. The third connects the real SbbBluetoothService to the Brace fixture, which
 * reports no sessions. tearDown restores the system clock that the tests pin through Joda-Time.
 */
package com.nortador.smartbackbrace.activity;

import static com.nortador.smartbackbrace.activity.MonitoringActivityTest.imageOf;
import static com.nortador.smartbackbrace.activity.MonitoringActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nortador.smartbackbrace.R;
import com.nortador.smartbackbrace.model.Session;
import com.nortador.smartbackbrace.utility.SbbGattAttributes;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @After
    public void tearDown() {
        // Joda-Time's fixed clock is shared across the whole process, so without this reset a
        // pinned time would leak into later tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void listsTheSessionsReadOneByOne() {
        // The clock is pinned so the dates the mock reports, which are relative to when it was
        // created, render the same on every run.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 3, 10, 12, 0).getMillis());
        MonitoringActivity monitoring = Host.startMonitoring();
        monitoring.findViewById(R.id.buttonHistory).performClick();
        HistoryActivity history = Host.next(monitoring, HistoryActivity.class);
        assertTrue(history.hud.isShowing());

        // Three seconds let the session reads finish one after another. The list must then hold
        // five sessions, numbered from 1.
        Host.idle(3000);
        ListAdapter adapter = ((ListView) history.findViewById(R.id.listViewSessions)).getAdapter();
        assertEquals(5, adapter.getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(i + 1, ((Session) adapter.getItem(i)).getSessionNumber());
        }
        // A null convertView makes the adapter build a fresh row, which the test then checks field
        // by field.
        View row = adapter.getView(0, null, null);
        assertEquals("Session 1", text(row, R.id.textViewSessionNumber));
        // The mock's first session starts 5000 minutes after it was created.
        assertEquals("03/13", text(row, R.id.textViewDate));
        assertEquals("5hrs 42min", text(row, R.id.textViewDuration));
        assertEquals("1 Warnings", text(row, R.id.textViewNumWarnings));
        // imageOf compares the resource the drawable was created from, not its pixels.
        assertEquals(R.drawable.greencircle, imageOf(row.findViewById(R.id.imageView)));
        assertEquals(View.GONE, history.findViewById(R.id.textViewNoSessions).getVisibility());
        assertFalse(history.hud.isShowing());
        assertEquals("SBB Battery     65%", text(history, R.id.textViewBatteryPercent));
    }

    @Test
    public void returningToTheScreenReadsTheSessionsAgain() {
        Host.startMonitoring();
        // The screen is built with no intent. It relies on the mock service that startMonitoring
        // left registered with the app.
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class).setup();
        Host.idle(500);
        // Pausing and then resuming must start a fresh read. The dialog shows again and closes
        // once the reads finish.
        controller.pause();
        Host.idle(500);
        controller.resume();
        HistoryActivity history = controller.get();
        assertTrue(history.hud.isShowing());
        Host.idle(3000);
        assertFalse(history.hud.isShowing());
        assertEquals(5, ((ListView) history.findViewById(R.id.listViewSessions)).getAdapter().getCount());
    }

    @Test
    public void braceWithoutSessionsSaysSo() {
        Brace brace = new Brace(Host.enableBluetooth(), "SmartBrace 1");
        // The real service is created, connected to the fixture and handed to the app directly,
        // instead of being bound through bindService.
        SbbBluetoothService service = Robolectric.setupService(SbbBluetoothService.class);
        service.initialize();
        service.connect(Brace.ADDRESS);
        brace.connect();
        Host.app().setSbbBluetoothService(service);
        // The version and the session count are planted before the screen opens, so its first
        // reads find them.
        brace.get(SbbGattAttributes.SW_REVISION_STRING).setValue("1.0");
        brace.set(SbbGattAttributes.NUMBER_OF_SESSIONS, Brace.uint32s(0));
        // With both leading battery bytes set to 1, the label is expected to say Charging instead
        // of a percentage.
        brace.set(SbbGattAttributes.BATTERY_DATA, (byte) 1, (byte) 1, (byte) 0, (byte) 0);

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // With zero sessions, the empty-state text shows and the list becomes INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, history.findViewById(R.id.textViewNoSessions).getVisibility());
        assertEquals(View.INVISIBLE, history.findViewById(R.id.listViewSessions).getVisibility());
        assertEquals("SBB Battery Charging", text(history, R.id.textViewBatteryPercent));
    }
}
