/*
 * Shows the live strain needle with the saved good and bad posture markers during a session.
 * Reading is tied to visibility: onResume activates and onPause deactivates.
 */
package com.nortador.smartbackbrace.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.nortador.smartbackbrace.R;

/**
 * Shows the live strain reading with the good and bad posture markers
 * 
 *
 */
public class CurrentSessionFragment extends StrainReaderFragment {
	/**
	 * Tag for logging
	 */
	private static String TAG = IntroductionFragment.class.getSimpleName();
	
	private SeekBar sensitivity;
	private boolean hasBeenActivated = false;
	
	public static CurrentSessionFragment newInstance() {
		CurrentSessionFragment fragment = new CurrentSessionFragment();
		return fragment;
	}
	
	@Override
	public void onResume() {
		super.onResume(); 
		activate(); 
	}

	@Override
	public void onPause() {
		super.onPause(); 
		// Removing the listener and clearing reading stops the read-per-reply loop while the page
		// is hidden.
		deactivate();
	} 
	
	@Override
	public void activate() {
		super.activate();
		// The markers come from the stored good reading and the ruleset, so they reflect the
		// latest calibration on each resume.
		markGoodPosture();
		markBadPosture(); 
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = onCreateView(inflater, container, R.layout.fragment_current_session); 
		
		return v;
	}
}
