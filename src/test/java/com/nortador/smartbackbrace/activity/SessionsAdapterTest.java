/*
 * Tests SessionsAdapter's row views in Robolectric. The tests append sessions to a list the
 * adapter already holds, inflate each row with getView, and read the circle image and the duration
 * text through helpers from MonitoringActivityTest.
 */
package com.nortador.smartbackbrace.activity;

import static com.nortador.smartbackbrace.activity.MonitoringActivityTest.imageOf;
import static com.nortador.smartbackbrace.activity.MonitoringActivityTest.text;
import static org.junit.Assert.assertEquals;

import com.nortador.smartbackbrace.R;
import com.nortador.smartbackbrace.model.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionsAdapterTest {

    /**
     * The adapter is built over this same list, so rows added later by row are what getView(i)
     * shows at position i.
     */
    private final List<Session> sessions = new ArrayList<>();
    private final SessionsAdapter adapter = new SessionsAdapter(Host.app(), sessions);

    /**
     * Appends a session numbered one past the current list size, with 0 as its second value, and
     * returns it, so each call fills the next index that getView reads.
     */
    private Session row(int duration, int warnings) {
        sessions.add(new Session(sessions.size() + 1, 0, duration, warnings));
        return sessions.get(sessions.size() - 1);
    }

    @Test
    public void warningColourBandsBreakAfter3And6() {
        // The pairs mark the band edges: 3 is still green, 4 and 6 are orange, and 7 is red.
        int[] warnings = {3, 4, 6, 7};
        int[] circles = {R.drawable.greencircle, R.drawable.orangecircle, R.drawable.orangecircle, R.drawable.redcircle};
        for (int i = 0; i < warnings.length; i++) {
            row(10, warnings[i]);
            assertEquals(circles[i], imageOf(adapter.getView(i, null, null).findViewById(R.id.imageView)));
        }
    }

    @Test
    public void durationShowsHoursAndMinutes() {
        int[] minutes = {135, 60, 45};
        // 135 minutes is 2 hours and 15 minutes. A whole hour drops the minutes and uses the
        // singular. Under an hour, the text keeps a leading space.
        String[] shown = {"2hrs 15min", "1hr", " 45min"};
        for (int i = 0; i < minutes.length; i++) {
            row(minutes[i], 0);
            assertEquals(shown[i], text(adapter.getView(i, null, null), R.id.textViewDuration));
        }
    }
}
