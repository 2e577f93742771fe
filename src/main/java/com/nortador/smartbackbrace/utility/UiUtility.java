/*
 * Turns a strain reading into a rotation angle and animates a view to that angle.
 */
package com.nortador.smartbackbrace.utility;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class UiUtility {

    public static float strainToDegrees(int strain, int maxStrain)
    {
        int strainAbsolute = Math.abs(strain);
        if (strainAbsolute > maxStrain)
        {
            strainAbsolute = maxStrain;
        }

        int strainRestrict = strainAbsolute - 0;
        int strainRange = maxStrain - 0;

        // Example: strain -50 with maxStrain 100 gives 50/100 = 0.5, then 0.5 × 160 + 10 = 90
        // degrees; any strain beyond maxStrain pins at 170.
        float strainPercentage = (float) strainRestrict / (float) strainRange;


        // map the strain fraction onto the 10..170 degree range
        strainPercentage *= 160.f;
        strainPercentage += 10.f;

        return strainPercentage;

    }

    public static float positionView(View view, int strain, int maxStrain, float previousStrain)
    {
        float degrees = strainToDegrees(strain, maxStrain);

        // Each call rotates from 0, not from the previous angle, and fill-after holds the final
        // pose.
        Animation ra = new RotateAnimation(0.f, degrees);
        ra.setDuration(10);
        ra.setRepeatCount(0);
        ra.setFillAfter(true);
        view.setAnimation(ra);

        // Returns the negated change from previousStrain, for example 90 degrees after 40 gives
        // -50.
        return -(degrees - previousStrain);

    }
}
