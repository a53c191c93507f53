/*
 * Wraps a DeviceBeginFrame inflated from the layout and passes lifecycle events to it: destroy
 * when the view goes, pause and resume with the fragment. It also pauses and resumes on hide and
 * show, because MainTabActivity switches tabs by hiding fragments rather than removing them.
 */
package com.britelix.ucam_tbtx;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.britelix.ucam_tbtx.device.DeviceBeginFrame;

public class TabDeviceFragment extends Fragment
{
	private DeviceBeginFrame mDeviceAddFrame;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mDeviceAddFrame = (DeviceBeginFrame)inflater.inflate(R.layout.device_begin_frame, container, false);
		mDeviceAddFrame.createFrame(getActivity());
		return mDeviceAddFrame;
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		if(mDeviceAddFrame != null)
			mDeviceAddFrame.destoryFrame();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		if(mDeviceAddFrame != null)
			mDeviceAddFrame.pauseFrame();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		if(mDeviceAddFrame != null)
			mDeviceAddFrame.resumeFrame();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if(mDeviceAddFrame != null)
		{
			if(hidden)
				mDeviceAddFrame.pauseFrame();
			else
				mDeviceAddFrame.resumeFrame();
		}
	}

	/**
	 * Returns the frame's answer, where false tells MainTabActivity the press was consumed; before
	 * a view exists it returns true.
	 */
	public boolean onBackPressed()
	{
		if(mDeviceAddFrame != null)
			return mDeviceAddFrame.onBackPressed();
		return true;
	}

	public boolean isReadyForChange()
	{
		return true;
	}
}
