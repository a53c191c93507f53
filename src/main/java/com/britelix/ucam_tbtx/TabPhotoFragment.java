/*
 * Hosts a TabPhotoFrame view and passes the fragment's lifecycle on to it. The frame is inflated
 * and set up in onCreateView, paused and resumed on pause, resume and hide/show, torn down with
 * the view, and told of orientation changes. onBackPressed tells the host whether it may handle
 * back itself.
 */
package com.britelix.ucam_tbtx;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.britelix.ucam_tbtx.photo.TabPhotoFrame;

public class TabPhotoFragment extends Fragment {
	private TabPhotoFrame mPhotoFrame;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment returns the view and the framework attaches
		// it to container.
		mPhotoFrame = (TabPhotoFrame)inflater.inflate(R.layout.photo, container, false);
		mPhotoFrame.createFrame(getActivity());
		return mPhotoFrame;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mPhotoFrame != null) {
			mPhotoFrame.destoryFrame();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mPhotoFrame != null) {
			mPhotoFrame.pauseFrame();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mPhotoFrame != null) {
			mPhotoFrame.resumeFrame();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (mPhotoFrame != null) {
			// Hiding a fragment does not call onPause, so the frame is also paused and resumed
			// here.
			if (hidden) {
				mPhotoFrame.pauseFrame();
			} else {
				mPhotoFrame.resumeFrame();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mPhotoFrame != null) {
			mPhotoFrame.updateOrientation(newConfig.orientation);
		}
	}
	
	/**
	 * Returns false when the press was used up. A non-portrait screen is first turned back to
	 * portrait, then edit mode is left, and only a portrait, non-editing frame returns true.
	 * Example: in landscape while editing, the first press rotates, the second leaves edit mode
	 * and the third returns true.
	 */
	public boolean onBackPressed() {
		if (mPhotoFrame != null) {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return false;
			}
			if (mPhotoFrame.isEdit()) {
				mPhotoFrame.switchEdit();
				return false;
			}
		}
		return true;
	}
	
	public boolean isReadyForChange() {
		return true;
	}
	
	/**
	 * Valid only after onCreateView has set mPhotoFrame; the same holds for isEdiet.
	 */
	public void switchEdit() {
		mPhotoFrame.switchEdit();
	}
	
	public boolean isEdiet() {
		return mPhotoFrame.isEdit();
	}
}
