package com.nortador.smartbackbrace.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortador.smartbackbrace.R;
import com.nortador.smartbackbrace.activity.PostureSettingsActivity;

/**
 * The first posture settings page: tells the user what the next two pages capture. It reads no
 * strain, so activate and deactivate have nothing to do.
 */
public class IntroductionFragment extends Fragment implements PostureSettingsActivity.ActivatableFragment {

	public static IntroductionFragment newInstance() {
		return new IntroductionFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_introduction, container, false);
	}

	public void activate() {
	}

	public void deactivate() {
	}
}
