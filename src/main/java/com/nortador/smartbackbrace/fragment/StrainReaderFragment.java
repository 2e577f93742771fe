package com.nortador.smartbackbrace.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortador.smartbackbrace.R;
import com.nortador.smartbackbrace.activity.ISbbBluetoothService;
import com.nortador.smartbackbrace.activity.PostureSettingsActivity;
import com.nortador.smartbackbrace.activity.SbbBluetoothService;
import com.nortador.smartbackbrace.application.SbbApplication;
import com.nortador.smartbackbrace.model.BatteryData;
import com.nortador.smartbackbrace.model.InProgressSession;
import com.nortador.smartbackbrace.model.MonitoringRuleset;
import com.nortador.smartbackbrace.model.Session;

/**
 * Very base fragment that all strain reading enabled fragments can extend from...
 * 
 * 
 */
public class StrainReaderFragment extends Fragment implements PostureSettingsActivity.ActivatableFragment {
	/**
	 * Tag for logging
	 */
	private static String TAG = StrainReaderFragment.class.getSimpleName();
	
	protected ISbbBluetoothService service;
	
	//currently saved monitoring ruleset
	protected MonitoringRuleset ruleset;
	
	// our current strain reading relative to the strain origin (drives the needle)
	protected int currentStrainReading;
	
	// strain reading that is unaltered by consideration of strain origin
	protected int rawStrainReading;

	public int getRawStrainReading() {
		return rawStrainReading;
	}

	// flag to stop/continue reading
	protected boolean reading = false; 
	
	//reference to needle image
	protected ImageView needle;
	
	//reference to bad marker image
	protected ImageView badMarker;
	
	//reference to good marker image
	protected ImageView goodMarker;
	
	//last needle angle (starts at 10 degrees)
	protected float oldDegrees = 10;	
	
	//marker for warning
	protected View warning;
	
	//custom listener for some sbbListener events...
	private final SbbBluetoothService.SbbListener sbbListener = new SbbBluetoothService.SbbListener() {

		@Override
		public void onConnectionStateChange(SbbBluetoothService.ConnectionState connectionState) {
			// nothing	
		}

		@Override
		public void onServicesDiscovered() {
			Log.d(TAG, "onServciesDiscoverd() unexpected"); 
		} 

		@Override
		public void onErrorStatus(int bluetoothStatus) {
			Log.d(TAG, "ERROR ERROR bluetoothStatus = " + bluetoothStatus); 
		} 

		@Override
		public void onReadStrain(final int strain) { 
			// Strain arrives through the service listener. View changes in the handler must run on
			// the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					handleReadCurrentStrain(strain); 
				}
			});
			
		}

		@Override
		public void onReadNumberOfSessions(int numberOfSessions) {} 

		@Override
		public void onReadSessionData(Session session) {} 

		@Override
		public void onReadRuleset(MonitoringRuleset ruleset) {} 

		@Override
		public void onReadBatteryData(BatteryData batteryData) {} 

		@Override
		public void onReadCurrentSession(InProgressSession sessionInProgress) {} 

		@Override
		public void onReadVersions(String versionString) {} 
	};

	/**
	 * This is the onCreate stuff that all fragments should do
	 * 
	 * 
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The service is taken once. If it is not bound yet, it stays null here and
		// activate/deactivate do nothing with it.
		service = ((SbbApplication) getActivity().getApplication()).getSbbBluetoothService();
		ruleset = ((SbbApplication) getActivity().getApplication()).getRuleset();
	}
	
	/**
	 * This is the onCreateView that all fragments that do posture stuff (think monitoring ruleset) should do
	 * 
	 * Access the needle with the protected reference "needle". 
	 * 
	 */
	protected View onCreateView(LayoutInflater inflater, ViewGroup container, int layoutResource) { 
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View v = inflater.inflate(layoutResource, container, false);

		needle = (ImageView) v.findViewById(R.id.imageViewNeedle);
		goodMarker = (ImageView) v.findViewById(R.id.imageViewGood);
		badMarker = (ImageView) v.findViewById(R.id.imageViewBad);
		warning = v.findViewById(R.id.llWarning);
		
		return v;
	}
	
	// Implement swiper (posture settings activity) interface
	public void activate() { 
		Log.d(TAG, "Activate Bad posture frag"); 
		if (service != null) { 
			service.addListener(sbbListener); 
			// Set before the first request so that each reply in handleReadCurrentStrain asks for
			// the next one.
			reading = true;
			service.readStrain(); 
		} 
	}

	// Implement swiper (posture settings activity) interface
	public void deactivate() {
		Log.d(TAG, "Deactivate Bad Posture Frag");
		// Ends the read chain: the next reply will not request another reading.
		reading = false; 
		if (service != null) {
			service.removeListener(sbbListener);	
		}
	}
	
	/**
	 * Big handler for the servcie posting the read strain delta. 
	 * 
	 * Set the needle position in this method. Set the current strainreading variable too
	 * 
	 * @param strain
	 */
	 protected void handleReadCurrentStrain(int strain) {
		rawStrainReading = strain;
		
		Log.d(TAG, "strain = " + strain);
		
		int origin = ruleset.getStrainOrigin(); 
	
		int currentStrain;
	
		
		// now position the visual
		warning.setVisibility(View.INVISIBLE);
		// Readings above origin pin the needle at 0. Below origin, the distance counts. Example:
		// origin 1000, strain 900 gives 100. Strain 1050 gives 0 with the warning.
		if (strain - origin > 0) {
			currentStrain = 0;
			
			if ((strain - origin) > 40){
				warning.setVisibility(View.VISIBLE);
			} 				
		} else {
			currentStrain = Math.abs(strain - origin);
		}

		// read more since we couldn't send a tonne of them at once:
		if (reading) {
			// One new request per reply, so reads continue only while the reading flag is set.
			service.readStrain();
		}
		
		currentStrainReading = currentStrain;
		
		// position the needle
		int maxStrainDelta = ((SbbApplication) getActivity().getApplication()).getScale();
		
		// The returned angle becomes the start of the next needle animation.
		oldDegrees = FragUtility.positionView(needle, currentStrain, maxStrainDelta, oldDegrees);		
		
	}
	 
	 public void markBadPosture() {
		 // A consecutive count of -1 means no bad posture has been captured.
		 if (ruleset.getConsecutive() != -1) {
		 	int maxStrainDelta = ((SbbApplication) getActivity().getApplication()).getScale();
		
		 	FragUtility.positionMarker(badMarker, ruleset.getStrainDelta(), maxStrainDelta);
			 
		 	badMarker.setVisibility(ImageView.VISIBLE);
		 } else {
			badMarker.setVisibility(ImageView.INVISIBLE);
		 }
	 }
	 
	 public void markGoodPosture() {
		 int goodPostureReading = ((SbbApplication) getActivity().getApplication()).getGoodPostureReading();
	     // -1 is the "not captured" value from SbbApplication.getGoodPostureReading().
	     if (goodPostureReading !=  -1) {
		 	int maxStrainDelta = ((SbbApplication) getActivity()
				.getApplication()).getScale();
	
			FragUtility.positionMarker(goodMarker, goodPostureReading, maxStrainDelta);
		 	goodMarker.setVisibility(ImageView.VISIBLE);
	     } else {
	    	goodMarker.setVisibility(ImageView.INVISIBLE);
	     }
	 }
}
