/*
 * Tests the three-page posture settings screen on the app's mock brace. The user moves to the good
 * and bad posture pages and captures a reading on each. Done then sends the ruleset and closes the
 * screen, or shows a dialog naming the capture that is missing. showPage moves the ViewPager and
 * finds that page's fragment among the activity's fragments. belowOrigin turns a page's raw strain
 * into the value the captures are expected to store.
 */
package com.nortador.smartbackbrace.activity;

import static com.nortador.smartbackbrace.activity.MonitoringActivityTest.imageOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.nortador.smartbackbrace.R;
import com.nortador.smartbackbrace.fragment.BadPostureFragment;
import com.nortador.smartbackbrace.fragment.GoodPostureFragment;
import com.nortador.smartbackbrace.fragment.StrainReaderFragment;
import com.nortador.smartbackbrace.model.MonitoringRuleset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PostureSettingsActivityTest {

    private PostureSettingsActivity open() {
        MonitoringActivity monitoring = Host.startMonitoring();
        monitoring.findViewById(R.id.buttonSettings).performClick();
        return Host.next(monitoring, PostureSettingsActivity.class);
    }

    private <T extends Fragment> T showPage(PostureSettingsActivity activity, int page, Class<T> type) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
        // The page is set without smooth scrolling, and the idle lets the new page start reading
        // strain.
        Host.idle(1000);
        // Returns the first fragment of the requested type that the manager holds. If there is
        // none, for example a page the pager has not created, the method fails with an
        // AssertionError.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** What the page's needle reads: how far the raw reading lies below the origin of 200. */
    private static int belowOrigin(StrainReaderFragment fragment) {
        // For example, a raw reading of 150 gives 200 - 150 = 50.
        return 200 - fragment.getRawStrainReading();
    }

    private static String latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void capturesGoodAndBadPostureAndSendsTheRuleset() {
        PostureSettingsActivity activity = open();
        MonitoringRuleset ruleset = Host.app().getRuleset();
        // A value of -1 is what the Done check reads as no bad posture, so the test can later see
        // the capture set it to 5.
        ruleset.setConsecutive(-1);
        View[] icons = {activity.findViewById(R.id.imageView3), activity.findViewById(R.id.imageView4),
                activity.findViewById(R.id.imageView5)};
        assertEquals(R.drawable.info, imageOf(icons[0]));

        // Moving to page 1 dims the info icon and lights the good-posture icon.
        GoodPostureFragment good = showPage(activity, 1, GoodPostureFragment.class);
        assertEquals(R.drawable.info_transparent, imageOf(icons[0]));
        assertEquals(R.drawable.goodposture, imageOf(icons[1]));
        good.getView().findViewById(R.id.buttonCaptureGoodposture).performClick();
        // The value is compared straight after the click with no idle in between, so the reading
        // has not moved in the meantime.
        assertEquals(belowOrigin(good), Host.app().getGoodPostureReading());

        BadPostureFragment bad = showPage(activity, 2, BadPostureFragment.class);
        assertEquals(R.drawable.goodposture_transparent, imageOf(icons[1]));
        assertEquals(R.drawable.badposture, imageOf(icons[2]));
        View badMarker = bad.getView().findViewById(R.id.imageViewBad);
        // The bad-posture marker stays hidden until a bad posture has been captured.
        assertEquals(View.INVISIBLE, badMarker.getVisibility());
        bad.getView().findViewById(R.id.buttonCapturePoorPosture).performClick();
        assertEquals(belowOrigin(bad), ruleset.getStrainDelta());
        assertEquals(5, ruleset.getConsecutive());
        assertEquals(View.VISIBLE, badMarker.getVisibility());

        // With both postures captured, Done closes the screen.
        bad.getView().findViewById(R.id.buttonDone).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneWithoutBothPosturesSaysWhichIsMissing() {
        PostureSettingsActivity activity = open();
        BadPostureFragment bad = showPage(activity, 2, BadPostureFragment.class);
        View done = bad.getView().findViewById(R.id.buttonDone);

        // The mock's ruleset has a consecutive of 20, but no good posture has been captured.
        done.performClick();
        assertEquals("Good Posture Not Set", latestDialogTitle());

        // With both postures now missing, the dialog names the bad posture, which shows that check
        // runs first.
        Host.app().getRuleset().setConsecutive(-1);
        done.performClick();
        assertEquals("Bad Posture Not Set", latestDialogTitle());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pagesKeepReadingAfterRecreationAndPause() {
        Host.startMonitoring();
        ActivityController<PostureSettingsActivity> controller =
                Robolectric.buildActivity(PostureSettingsActivity.class).setup();
        // recreate rebuilds the activity and its fragments. The good page must still read strain
        // afterwards, and again after a pause and resume.
        controller.recreate();
        GoodPostureFragment good = showPage(controller.get(), 1, GoodPostureFragment.class);

        controller.pause().resume();
        // The reading changes within a second only if the page restarted its reads when it
        // resumed.
        int reading = good.getRawStrainReading();
        Host.idle(1000);
        assertNotEquals(reading, good.getRawStrainReading());
    }
}
