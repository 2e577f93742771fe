/*
 * Checks how a strain reading becomes a needle angle and a warning. One test starts the monitoring
 * screen and feeds raw readings to CurrentSessionFragment, then reads the measured value, the
 * needle angle and the warning view's visibility. The other test checks FragUtility's angle
 * formula directly. It also plays the rotation animation from UiUtility.positionView by hand to
 * confirm that it ends at the same angle.
 */
package com.nortador.smartbackbrace.fragment;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.nortador.smartbackbrace.R;
import com.nortador.smartbackbrace.activity.Host;
import com.nortador.smartbackbrace.activity.MonitoringActivity;
import com.nortador.smartbackbrace.utility.UiUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StrainRulesTest {

    @Test
    public void readingIsMeasuredBelowTheOrigin() {
        MonitoringActivity activity = Host.startMonitoring();
        CurrentSessionFragment fragment = (CurrentSessionFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.frameLayoutFragment);
        fragment.deactivate();
        View warning = activity.findViewById(R.id.llWarning);

        // The mock's origin is 200 and the scale 500: 50 below it turns the needle to 26 degrees.
        fragment.handleReadCurrentStrain(150);
        assertEquals(50, fragment.currentStrainReading);
        assertEquals(26f, fragment.oldDegrees, 0.001f);
        assertEquals(View.INVISIBLE, warning.getVisibility());

        // 240 lies above the origin, so the reading is held at 0 and the needle rests at its
        // 10-degree start.
        fragment.handleReadCurrentStrain(240);
        assertEquals(0, fragment.currentStrainReading);
        assertEquals(10f, fragment.oldDegrees, 0.001f);
        assertEquals(View.INVISIBLE, warning.getVisibility());

        // One more than 240 makes the warning visible, so this test pins the threshold between 240
        // and 241. The raw value is kept as given.
        fragment.handleReadCurrentStrain(241);
        assertEquals(241, fragment.getRawStrainReading());
        assertEquals(View.VISIBLE, warning.getVisibility());
    }

    @Test
    public void needleAngleRunsFrom10To170AndStopsAtTheScale() {
        // The angle is 10 plus 160 times strain over scale, so 250 of 500 gives 10 + 80 = 90. A
        // negative strain gives the same angle as its size, and 900 stops at 170.
        assertEquals(10f, FragUtility.strainToDegrees(0, 500), 0.001f);
        assertEquals(90f, FragUtility.strainToDegrees(250, 500), 0.001f);
        assertEquals(90f, FragUtility.strainToDegrees(-250, 500), 0.001f);
        assertEquals(170f, FragUtility.strainToDegrees(500, 500), 0.001f);
        assertEquals(170f, FragUtility.strainToDegrees(900, 500), 0.001f);

        // UiUtility turns a view to that same angle.
        View view = new View(RuntimeEnvironment.getApplication());
        UiUtility.positionView(view, -250, 500, 10f);
        Animation animation = view.getAnimation();
        // The animation must be initialized before getTransformation. The call at time 0 starts
        // its clock, and the call at 100 reads a later frame.
        animation.initialize(0, 0, 0, 0);
        Transformation transformation = new Transformation();
        animation.getTransformation(0, transformation);
        animation.getTransformation(100, transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        // In a pure rotation matrix, MSKEW_Y holds the sine and MSCALE_X the cosine, so atan2 of
        // the two gives back the angle.
        assertEquals(90.0, Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X])), 0.01);
    }
}
