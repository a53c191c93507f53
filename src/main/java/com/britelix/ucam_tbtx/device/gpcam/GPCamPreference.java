/*
 * Keeps camera connection settings in one private SharedPreferences file: Wi-Fi name, password,
 * server address, camera version, device ID and last device. It also holds per-device passwords
 * keyed by the device ID itself. initPreference must run before get, which otherwise returns null.
 * Getters return "" when nothing is stored, setters store null or empty input as "", and every
 * write uses a synchronous commit.
 */
package com.britelix.ucam_tbtx.device.gpcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

public class GPCamPreference {
	
	public static final String SPF_GPWIFI_NAME = "gpcam_wifi_name";
	public static final String SPF_GPWIFI_PASS = "gpcam_wifi_pass";
	public static final String SPF_GPWIFI_ADDR = "gpcam_wifi_addr";

	public static final String SPF_GPCAM_VERSION  = "gpcam_version";
	public static final String SPF_GPCAM_DEVICEID = "gpcam_deviceid";
	public static final String SPF_GPCAM_LASTDEVICE = "gpcam_lastdevice";
	
	private static GPCamPreference sPreference;
	
	private SharedPreferences mPreference;
	
	/**
	 * Returns null until initPreference has been called.
	 */
	public static GPCamPreference get() {
		return sPreference;
	}
	
	/**
	 * Each call replaces the shared instance with a new one over the same file.
	 */
	public static void initPreference(Context ctx) {
		sPreference = new GPCamPreference(ctx);
	}
	
	public GPCamPreference(Context ctx) {
		mPreference = ctx.getSharedPreferences("gpcam_spfclient", Context.MODE_PRIVATE);
	}
	
	public String getWifiName() {
		return mPreference.getString(SPF_GPWIFI_NAME, "");
	}
	
	public String getWifiPass() {
		return mPreference.getString(SPF_GPWIFI_PASS, "");
	}
	
	public String getServerAddr() {
		return mPreference.getString(SPF_GPWIFI_ADDR, "");
	}
	
	/**
	 * Empty or null names are stored as "", so getWifiName never returns null.
	 */
	public void setWifiName(String name) {
		Editor edit = mPreference.edit();
		edit.putString(SPF_GPWIFI_NAME, TextUtils.isEmpty(name) ? "" : name);
		edit.commit();
	}
	
	public void setWifiPass(String pass) {
		Editor edit = mPreference.edit();
		edit.putString(SPF_GPWIFI_PASS, TextUtils.isEmpty(pass) ? "" : pass);
		edit.commit();
	}
	
	/**
	 * GPCamNet sets this to "" whenever Wi-Fi or the hotspot is newly enabled.
	 */
	public void setServerAddr(String addr) {
		Editor edit = mPreference.edit();
		edit.putString(SPF_GPWIFI_ADDR, TextUtils.isEmpty(addr) ? "" : addr);
		edit.commit();
	}

	public String getGpCamVersion() {
		return mPreference.getString(SPF_GPCAM_VERSION, "");
	}

	public void setGpCamVersion(String version) {
		String strVal = TextUtils.isEmpty(version) ? "" : version;
		Editor edit = mPreference.edit();
		edit.putString(SPF_GPCAM_VERSION, strVal);
		edit.commit();
	}

	public String getGpCamDeviceId() {
		return mPreference.getString(SPF_GPCAM_DEVICEID, "");
	}

	public void setGpCamDeviceId(String deviceid) {
		String strVal = TextUtils.isEmpty(deviceid) ? "" : deviceid;
		Editor edit = mPreference.edit();
		edit.putString(SPF_GPCAM_DEVICEID, strVal);
		edit.commit();
	}
	
	public String getGpCamLastDevice() {
		return mPreference.getString(SPF_GPCAM_LASTDEVICE, "");
	}
	
	public void setGpCamLastDevice(String device) {
		String strVal = TextUtils.isEmpty(device) ? "" : device;
		Editor edit = mPreference.edit();
		edit.putString(SPF_GPCAM_LASTDEVICE, strVal);
		edit.commit();
	}

	/**
	 * The device ID is used directly as the key, in the same file as the fixed keys above. An
	 * empty ID or password is ignored and leaves any stored value in place.
	 */
	public void setGpWiFiPassWord(String deviceId, String passWord) {
		if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(passWord))
			return;

		Editor edit = mPreference.edit();
		edit.putString(deviceId, passWord);
		edit.commit();
	}

	public String getGpWiFiPassWord(String deviceId) {
		// Falls back to a fixed default password when nothing is stored for that ID.
		return mPreference.getString(deviceId, "12345678");
	}
}
