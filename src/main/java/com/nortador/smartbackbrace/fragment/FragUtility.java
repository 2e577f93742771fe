package com.nortador.smartbackbrace.fragment;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class FragUtility {
	/**
	 * Tag for logging
	 */
	private static String TAG = FragUtility.class.getSimpleName();
	

	/**
	 * Maps a strain magnitude (capped at max) onto a needle angle between 10 and 170 degrees.
	 * 
	 * @param strain
	 * @param max
	 * @return the angle in degrees
	 */
	public static float strainToDegrees(int strain, int max) {
		int delta = Math.abs(strain); 
		if (delta > max) delta = max;
		
		// Magnitude clamped to max gives 10 to 170 degrees. Example: strain -250, max 500 gives 10
		// + 160 * 0.5 = 90.
		float deg = 10 + 160 * ((delta - 0) / (float)max);
		return deg;
	}
	
	/**
	 * Create a rotate then position the needle componet
	 * 
	 * @param v
	 * @param strain
	 * @param max
	 * @param oldDegrees
	 * @return the new angle in degrees
	 */
	public static float positionView(View v, int strain, int max, float oldDegrees) {
		float degrees = strainToDegrees(strain, max);
	
		v.clearAnimation();
		
		// The pivot is the view's right edge at half height. It sweeps from the previous angle to
		// the new one in 10 ms.
		Animation rotateAnim = new RotateAnimation(oldDegrees, degrees, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, .5f);
		rotateAnim.setDuration(10);
		rotateAnim.setRepeatCount(0);
		// fillAfter holds the final angle after the animation ends. The caller passes the returned
		// angle back in as the next start.
		rotateAnim.setFillAfter(true);
		v.setAnimation(rotateAnim);
		
		return degrees;
	}
	
	/**
	 * Position the good marker or bad marker.  Does not animate. Sets clear animation and 
	 * applies the new animation. 
	 * 
	 * @param marker
	 * @param strain
	 * @param max
	 */
	public static void positionMarker(ImageView marker, int strain, int max) {
		float degrees = strainToDegrees(strain, max);
		
		marker.clearAnimation();
		
		// Equal start and end angles, so the marker jumps to the angle without visible motion.
		Animation rotateAnim = new RotateAnimation(degrees, degrees, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, .5f);
		rotateAnim.setDuration(1);
		rotateAnim.setRepeatCount(0);
		rotateAnim.setFillAfter(true);
		marker.setAnimation(rotateAnim);
	}

}
