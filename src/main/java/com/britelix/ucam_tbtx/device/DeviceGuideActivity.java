/*
 * Shows a list of guide videos for the device and plays a tapped one in VideoActivity. onCreate
 * builds the list and starts getMediaData. That method runs on a pool thread: it asks a web
 * service for the list with retries, caches a good reply to a JSON file or otherwise falls back to
 * that file, parses the entries and posts them to the main thread for the adapter. Before loading,
 * a phone joined to a "DVR_" network triggers MainApplication.SetNetWork or
 * WiFiManager.CloseWiFiFromSSID, depending on the Android version. mbGetData is set during a load
 * and cleared after the list is shown, and getMediaData returns at once while it is set.
 */
package com.britelix.ucam_tbtx.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.ucam_tbtx.MainApplication;
import com.britelix.ucam_tbtx.R;
import com.britelix.ucam_tbtx.VideoActivity;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceGuideActivity extends Activity implements View.OnClickListener {
	private ListView mDeviceMediaListView;
	private DeviceMediaListAdapter mMediaListAdapter;
	/**
	 * Created on the main thread, so runnables posted to it from the pool thread run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	private boolean mbGetData = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_guide);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
		
		// Paired with finishActivity in onDestroy.
		ActivityManager.get().addActivity(this);
		MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));
		
		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.app_title)).setText(R.string.device_new_guide);
		
		mDeviceMediaListView = (ListView)findViewById(R.id.device_first_media_listview);
		mMediaListAdapter = new DeviceMediaListAdapter(this);
		mDeviceMediaListView.setAdapter(mMediaListAdapter);
		mDeviceMediaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DeviceMediaListAdapter.DeviceMediaInfo media = (DeviceMediaListAdapter.DeviceMediaInfo) mMediaListAdapter.getItem(position);
				if (media == null) {
					return;
				}
				
				// With no network the tap is silently ignored.
				if (WiFiManager.isNetworkAvailable(DeviceGuideActivity.this)) {
					Intent intent = new Intent();
					intent.setClass(DeviceGuideActivity.this, VideoActivity.class);
					intent.putExtra("url", media.getDataUrl());
					intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					startActivity(intent);
				}
			}
		});
		
		// Only checked when the phone is not itself hosting a hotspot.
		if (!WiFiManager.isWiFiApEnabled(this)) {
			String ssid = WiFiManager.getSSID(this);
			if (!TextUtils.isEmpty(ssid) && ssid.startsWith("DVR_")) {
				// On Lollipop and later the application's SetNetWork(true) is used; older versions
				// call CloseWiFiFromSSID with the "DVR_" prefix.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					((MainApplication) getApplication()).SetNetWork(true);
				} else {
					WiFiManager.CloseWiFiFromSSID(this, "DVR_");
				}
			}
		}
		
		getMediaData();
	}
	
	@Override
	public Resources getResources() {   
        Resources res = super.getResources();   
        Configuration config = res.getConfiguration();   
        // Up to API 25 only scales above 1 are reset; for example, 1.15 becomes 1.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && config.fontScale > 1) {   
            config.fontScale = 1;   
            res.updateConfiguration(config, res.getDisplayMetrics());   
        }   
        return res;   
    }   
     
	@Override
	protected void attachBaseContext(Context newBase) {
		// From API 26 the base context is rebuilt with fontScale 1 whatever the system setting is.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			Configuration config = newBase.getResources().getConfiguration();
			config.fontScale = 1;
			super.attachBaseContext(newBase.createConfigurationContext(config));
		} else {
			super.attachBaseContext(newBase);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.get().finishActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.app_back:
			onBackPressed();
			break;
		}
	}
	
	private void getMediaData() {
		if (mbGetData) {
			return;
		}
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				// The flag is set on the pool thread and cleared only in the posted UI runnable,
				// after the adapter has been refilled.
				mbGetData = true;
				String url = "http://api.vendor.example/?s=Ucam.app.device_operation_video";
				Map<String, String> map = new HashMap<String, String>();
				map.put("product_id", "100003");
				String text = null;
				int retryNumber = 3;
				// At most three requests are made, and a reply counts only if it is non-empty and
				// longer than 4 characters. Each failed try sleeps 500 ms, so three failures cost
				// about 1.5 s of waiting before the cache is used.
				while (retryNumber > 0) {
					text = HttpUtils.submitText(url, map);
					if (!TextUtils.isEmpty(text) && text.length() > 4) {
						break;
					}
					
					retryNumber--;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				String cacheFile = MainUtils.getCachePath(DeviceGuideActivity.this) + "/device_operation_video.json";
				int code = 0;
				int num = 0;
				// A reply that fails to parse leaves code at 0, which sends the flow to the cache
				// below.
				if (!TextUtils.isEmpty(text) && text.length() > 4) {
					try {
						JSONObject json = new JSONObject(text);
						code = json.optInt("code");
						num = json.optInt("num");
						// Only a reply with code 1 and a positive num overwrites the cache file.
						if (code == 1 && num > 0) {
							MainUtils.saveJsonText(cacheFile, text);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// fall back to the cached list when the server gave nothing usable
				final List<DeviceMediaListAdapter.DeviceMediaInfo> medias = new ArrayList<DeviceMediaListAdapter.DeviceMediaInfo>();
				// The cache is read whenever the reply is not code 1 with a positive num.
				if (code != 1 || num <= 0) {
					text = MainUtils.getJsonText(cacheFile);
				}
				// At this point text holds either the accepted server reply or the cached file's
				// contents.
				if (!TextUtils.isEmpty(text) && text.length() > 4) {
					try {
						JSONObject json = new JSONObject(text);
						num = json.optInt("num");
						// Entries are keyed "0", "1", and so on, and the loop stops at num or at
						// the first missing key. With num 3 and keys "0" and "2", only "0" is
						// read.
						for (int i = 0; i < num && json.has(""+i); i++) {
							JSONObject item = json.getJSONObject(""+i);
							if (item == null) {
								continue;
							}
							String title = item.optString("title");
							String thumbUrl = item.optString("thumb");
							String dataUrl = item.optString("url");
							// Entries without a thumbnail or video address are dropped, and an
							// empty title gets a default.
							if (TextUtils.isEmpty(thumbUrl) || TextUtils.isEmpty(dataUrl)) {
								continue;
							}
							
							DeviceMediaListAdapter.DeviceMediaInfo media = new DeviceMediaListAdapter.DeviceMediaInfo();
							media.setDataUrl(DeviceGuideActivity.this, dataUrl);
							media.setThumbUrl(DeviceGuideActivity.this, thumbUrl);
							if (TextUtils.isEmpty(title)) {
								title = "教程";
							}
							media.mTitle = title;
							medias.add(media);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						
						// The empty-state view shows when no entry survived, whether the text came
						// from the server or the cache.
						if (medias.size() > 0) {
							findViewById(R.id.device_no_video).setVisibility(View.GONE);
						} else {
							findViewById(R.id.device_no_video).setVisibility(View.VISIBLE);
						}
						
						// The adapter is cleared first so that a reload replaces the list instead
						// of appending to it.
						mMediaListAdapter.clear();
						mMediaListAdapter.addMedias(medias);
						mMediaListAdapter.notifyDataSetChanged();
						mbGetData = false;
					}
				});
			}
		});
	}
}
