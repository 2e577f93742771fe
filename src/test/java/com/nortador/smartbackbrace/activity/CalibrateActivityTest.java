/*
 * Runs the calibration screen, reached from the monitoring screen, on the app's mock brace. The
 * test checks the first origin and scale labels, waits for live strain, then sets the no-strain
 * origin and moves the scale slider. After each step it checks both the application state and the
 * labels.
 */
package com.nortador.smartbackbrace.activity;

import static com.nortador.smartbackbrace.activity.MonitoringActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.animation.Animation;
import android.widget.SeekBar;

import com.nortador.smartbackbrace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalibrateActivityTest {

    @Test
    public void setsTheStrainOriginAndTheScale() {
        MonitoringActivity monitoring = Host.startMonitoring();
        monitoring.findViewById(R.id.buttonCalibrate).performClick();
        CalibrateActivity calibrate = Host.next(monitoring, CalibrateActivity.class);
        assertEquals("200", text(calibrate, R.id.tvStrainOrigin));
        assertEquals("0", text(calibrate, R.id.tvScale));

        // One second of main-looper time lets the scheduled strain reads run, so the raw reading
        // is above zero and matches its label.
        Host.idle(1000);
        int raw = calibrate.fragment.getRawStrainReading();
        assertTrue(raw > 0);
        assertEquals(Integer.toString(raw), text(calibrate, R.id.tvStrain));

        // The current raw reading becomes the ruleset's strain origin.
        calibrate.findViewById(R.id.buttonSetNoStrain).performClick();
        assertEquals(raw, Host.app().getRuleset().getStrainOrigin());
        assertEquals(Integer.toString(raw), text(calibrate, R.id.tvStrainOrigin));

        View badMarker = calibrate.findViewById(R.id.imageViewBad);
        Animation before = badMarker.getAnimation();
        ((SeekBar) calibrate.findViewById(R.id.seekBarScale)).setProgress(5);
        // A slider progress of 5 is expected to give an app scale of 250. assertNotSame only shows
        // that the bad-marker animation object was replaced.
        assertEquals(250, Host.app().getScale());
        assertEquals("5", text(calibrate, R.id.tvScale));
        assertNotSame(before, badMarker.getAnimation());
    }
}
