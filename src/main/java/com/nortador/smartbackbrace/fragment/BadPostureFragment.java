/*
 * Lets the user capture a bad-posture calibration from the live strain needle and save it to the
 * brace. Readings and the needle come from StrainReaderFragment. The capture button writes the
 * current reading into the application's MonitoringRuleset. Done checks that both calibrations
 * exist before sending that ruleset through the service and closing the activity.
 */
package com.nortador.smartbackbrace.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nortador.smartbackbrace.R;
import com.nortador.smartbackbrace.activity.ISbbBluetoothService;
import com.nortador.smartbackbrace.activity.PostureSettingsActivity;
import com.nortador.smartbackbrace.application.SbbApplication;
import com.nortador.smartbackbrace.model.MonitoringRuleset;

/**
 * Used to set "Bad Posture" calibration settings
 * 
 *
 */
public class BadPostureFragment extends StrainReaderFragment implements PostureSettingsActivity.ActivatableFragment {
	/**
	 * Tag for logging
	 */
	private static String TAG = BadPostureFragment.class.getSimpleName();
	
	private Button captureBad;
	
	/**
	 * Creates a new instance. The service argument is not used; the service is
	 * taken from the application in onCreate().
	 */
	public static BadPostureFragment newInstance(ISbbBluetoothService service) {
		BadPostureFragment fragment = new BadPostureFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = onCreateView(inflater, container, R.layout.fragment_bad_posture); 
		
		captureBad = (Button) v.findViewById(R.id.buttonCapturePoorPosture);
		captureBad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				badMarker.setVisibility(View.VISIBLE);

				// The ruleset comes from the application, which is the same object the base class
				// cached in onCreate unless it was replaced since, so markBadPosture sees this
				// change.
				MonitoringRuleset ruleset = ((SbbApplication) getActivity().getApplication()).getRuleset();
				// currentStrainReading is 0 until a reading arrives and whenever strain is above
				// the origin, so capturing then stores a delta of 0.
				ruleset.setStrainDelta(currentStrainReading);
				// Setting consecutive away from -1 marks bad posture as captured, because both the
				// Done check and markBadPosture test for -1.
				ruleset.setConsecutive(5);
				
				// position the markers
				int maxStrainDelta = ((SbbApplication) getActivity()
						.getApplication()).getScale();
				
				// With the default scale of 500, a reading of 250 gives 10 + 160 * 250/500 = 90
				// degrees, and readings above the scale pin at 170.
				FragUtility.positionMarker(badMarker, currentStrainReading, maxStrainDelta);
				
			}
		});
		
		Button done = (Button) v.findViewById(R.id.buttonDone);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SbbApplication app = ((SbbApplication) getActivity().getApplication()); 
				// The bad-posture check comes first, so if neither calibration is set, only the
				// bad-posture dialog is shown.
				if (app.getRuleset().getConsecutive() == -1) {
					Log.d(TAG, "need to set bad posture");
			    	
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("Please set your bad posture reading. Press the capture button to do so.");
					builder.setTitle("Bad Posture Not Set");
					Dialog dialog = builder.create();
					dialog.show();
				}
				else if (app.getGoodPostureReading() == -1) {
					Log.d(TAG, "error need to set good posture");
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("Please set your good posture reading. Swipe back one screen and press the capture button to do so.");
					builder.setTitle("Good Posture Not Set");
					Dialog dialog = builder.create();
					dialog.show();
				}
				else {
					MonitoringRuleset ruleset = app.getRuleset();
					// This is only reached once both calibrations are set, and the ruleset is sent
					// to the device before the activity closes.
					service.setMonitoringRuleset(ruleset);
					getActivity().finish();	
				}
				
			}
		});
		
		return v;
	}
	
	// Implement swiper (posture settings activity) interface
	public void activate() {  
		super.activate();
		// The markers are redrawn from stored values on each activation, since the good-posture
		// page may have changed the stored good reading.
		markGoodPosture();
		markBadPosture();
	}
}
