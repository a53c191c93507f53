/*
 * Entry screen for the Wi-Fi camera. It shows whether a device is connected and, on tap, sends the
 * user to a preview or to a setup screen. createFrame must run once after inflation: it binds the
 * child views, keeps the activity, registers a broadcast receiver and draws the status, and
 * destoryFrame unregisters that receiver. updateView and the enter button share one connection
 * test, built from the CamWrapper singleton's device and AP lists, its status and the current
 * SSID. The receiver reruns updateView whenever the update broadcast arrives.
 */
package com.britelix.ucam_tbtx.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_tbtx.AppPreference;
import com.britelix.ucam_tbtx.R;
import com.britelix.ucam_tbtx.device.gpcam.GPCamPreviewActivity;
import com.britelix.utils.WiFiManager;

import generalplus.com.GPCamLib.CamWrapper;

import java.util.HashMap;

public class DeviceBeginFrame extends FrameLayout implements View.OnClickListener{
	private static final String TAG = "Hz-UCamDeviceFrame";
	private Activity mActivity;
	private ImageView mDeviceBG;
	private TextView mtvTitle;
	private ImageView mNetStatus;
	private TextView mTvNetStatus;
	private AlertDialog mProgressDialog;
	private Handler mHandler = new Handler();
	
	public DeviceBeginFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public DeviceBeginFrame(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}
	
	public DeviceBeginFrame(Context context) {
		super(context);
	}
	
	/**
	 * Must be called before resumeFrame or updateView, which use mActivity and the views bound
	 * here.
	 */
	public void createFrame(Activity activity) {
		mActivity = activity;
		AppPreference.bUpdateSupport = true;
		
		findViewById(R.id.device_enter).setOnClickListener(this);
		mDeviceBG = (ImageView)findViewById(R.id.device_bg);
		
		mtvTitle = (TextView) findViewById(R.id.device_title);
		findViewById(R.id.device_help).setOnClickListener(this);
		mNetStatus = (ImageView)findViewById(R.id.net_status);
		mTvNetStatus = (TextView) findViewById(R.id.net_status_text);
		findViewById(R.id.net_status_ll).setOnClickListener(this);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.britelix.carcamera.ucam_emove." + "UPDATE_DEVICE");
		// Registered on the view's context. Each destoryFrame must pair with exactly one call
		// here, since unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		getContext().registerReceiver(mReceiver, filter);
		
		updateView();
	}

	public void destoryFrame() {
		getContext().unregisterReceiver(mReceiver);
	}
	
	public void pauseFrame() {
		
	}
	
	/**
	 * updateView runs before clearDeviceList, so the indicator reflects the device list as it was
	 * before the clear.
	 */
	public void resumeFrame() {
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		updateView();
		CamWrapper.getComWrapperInstance().clearDeviceList();
	}
	
	public boolean onBackPressed() {
		return true;
	}
	
	public void updateView() {
		// The title is the same in both Wi-Fi modes.
		mtvTitle.setText(R.string.device_mode_wifi);
		// wifi mode 1: device in AP mode; status 2: connected
		if (AppPreference.get().getDevceWifiMode() == 1) {
			HashMap<String, String> list = CamWrapper.getComWrapperInstance().getDeviceApList();
			// Any one of three signals counts as connected: a known device, a known AP entry, or
			// status 2.
			if (CamWrapper.getComWrapperInstance().getDeviceList().size() > 0 || list.size() > 0 || CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
				mNetStatus.setImageResource(R.drawable.ic_wifi_connect_1);
				mTvNetStatus.setText(R.string.device_connected);
			} else {
				mNetStatus.setImageResource(R.drawable.ic_wifi_connect_2);
				mTvNetStatus.setText(R.string.device_no_connected);
			}
		} else {
			String ssid = WiFiManager.getSSID(mActivity);
			// Outside mode 1 the SSID decides. "DVR_1234" reads as connected, while an empty or
			// different SSID falls back to the status check alone.
			if ((!TextUtils.isEmpty(ssid) && ssid.startsWith("DVR_")) || CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
				mNetStatus.setImageResource(R.drawable.ic_wifi_connect_1);
				mTvNetStatus.setText(R.string.device_connected);
			} else {
				mNetStatus.setImageResource(R.drawable.ic_wifi_connect_2);
				mTvNetStatus.setText(R.string.device_no_connected);
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.device_enter:
			// While the select-first preference is set, every tap on enter opens the mode
			// selection screen regardless of device type.
			if (AppPreference.get().getDeviceSelectFirst()) {
				try {
					Intent intent = new Intent();
					intent.setClass(mActivity, DeviceSelectWiFiModeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					mActivity.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				switch (AppPreference.get().getDevceType()) {
				// For type 1 the tap has no effect.
				case 1:
					break;
					
				case 0:
					if (AppPreference.get().getDevceWifiMode() == 1) {
						HashMap<String, String> list = CamWrapper.getComWrapperInstance().getDeviceApList();
						// This is the same test as in updateView, so the screen opened matches the
						// indicator shown.
						if (CamWrapper.getComWrapperInstance().getDeviceList().size() > 0 || list.size() > 0 || CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
							Intent intent = new Intent();
							intent.setClass(mActivity, GPCamPreviewActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
							mActivity.startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.setClass(mActivity, DeviceWiFiApModeActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
							mActivity.startActivity(intent);
						}
					} else {
						// Without a "DVR_" SSID or status 2, the Wi-Fi setup screen opens instead
						// of the preview.
						String ssid = WiFiManager.getSSID(mActivity);
						if ((!TextUtils.isEmpty(ssid) && ssid.startsWith("DVR_")) || CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
							Intent intent = new Intent();
							intent.setClass(mActivity, GPCamPreviewActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
							mActivity.startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.setClass(mActivity, DeviceWiFiModeActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
							mActivity.startActivity(intent);
						}
					}
					
					break;

				// Any type other than 0 or 1 goes to mode selection.
				default:
					try {
						Intent intent = new Intent();
						intent.setClass(mActivity, DeviceSelectWiFiModeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						mActivity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
			
			break;
			
		case R.id.device_help:
			try {
				Intent intent = new Intent();
				intent.setClass(mActivity, DeviceSelectWiFiModeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				mActivity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
			
		case R.id.net_status_ll:
			if (AppPreference.get().getDevceType() == 0) {
				// The indicator is not redrawn here; it changes on the next update broadcast or
				// resume.
				CamWrapper.getComWrapperInstance().GPCamDisconnect();
			}
			
			break;
			
		default:
			break;
		}
	}
	
    /**
     * Held in a final field so destoryFrame unregisters the same instance that createFrame
     * registered.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.britelix.carcamera.ucam_emove.UPDATE_DEVICE".equals(intent.getAction())) {
            	updateView();
            }
        }};
}
