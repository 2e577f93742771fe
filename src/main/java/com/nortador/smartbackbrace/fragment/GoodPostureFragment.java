/*
 * Lets the user capture the good-posture calibration from the live strain needle. The captured
 * reading is written to the application's preferences, where markGoodPosture and
 * BadPostureFragment's Done check read it back, and the good marker is drawn at it.
 */
package com.nortador.smartbackbrace.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nortador.smartbackbrace.R;
import com.nortador.smartbackbrace.application.SbbApplication;

/**
 * Used to set "Good Posture" calibration settings
 * 
 *
 */
public class GoodPostureFragment extends StrainReaderFragment {
	/**
	 * Tag for logging
	 */
	private static String TAG = GoodPostureFragment.class.getSimpleName();
	
	private Button captureGood;
	
	/**
	 * Creates a new instance.
	 */
	public static GoodPostureFragment newInstance() {
		GoodPostureFragment fragment = new GoodPostureFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void activate() {  
		super.activate();
		markGoodPosture();
		markBadPosture();
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = onCreateView(inflater, container, R.layout.fragment_good_posture); 
		
		captureGood = (Button) v.findViewById(R.id.buttonCaptureGoodposture);
		captureGood.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reading is stored with commit(), so it persists and the -1 "not set" default
				// no longer applies; captured readings are never negative.
				goodMarker.setVisibility(View.VISIBLE);

				((SbbApplication) getActivity().getApplication()).setGoodPostureReading(currentStrainReading);
				
				// position the markers
				int maxStrainDelta = ((SbbApplication) getActivity()
						.getApplication()).getScale();
				
				// The marker angle uses the same scale as the needle, so it lands where the needle
				// stood when the reading was captured.
				FragUtility.positionMarker(goodMarker, currentStrainReading, maxStrainDelta);

			}
		});
		
		return v;
	}
	

}
