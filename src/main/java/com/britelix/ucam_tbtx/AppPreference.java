/*
 * Wraps one private SharedPreferences file as a process-wide singleton holding sign-in data
 * (token, id, name, avatar fragment, login time), post rights flags and device connection
 * settings. initUCamPreference publishes the instance under sLock and wakes the threads blocked in
 * get, which waits in a loop until the instance exists. Each setter commits synchronously through
 * a fresh editor, so the value is written when the setter returns. String getters default to ""
 * and putString stores "" for null or empty input, so string reads never return null.
 */
package com.britelix.ucam_tbtx;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Process-wide app settings and sign-in state. MainApplication initialises it on a worker
 * thread, so get waits until initUCamPreference has run. Strings are never null.
 */
public class AppPreference {

    private static final String SPF_USER_TOKEN = "user_token";
    private static final String SPF_USER_ID = "user_id";
    private static final String SPF_USER_NAME = "user_name";
    private static final String SPF_USER_IMG = "user_img";
    private static final String SPF_LOGIN_TIME = "login_time";
    private static final String SPF_USER_AGREEMENT = "user_agreement";
    private static final String SPF_HWACCEL = "hwaccel";
    private static final String SPF_DEVICE_WIFIMODE = "device_wifimode";
    private static final String SPF_DEVICE_TYPE = "device_type";
    private static final String SPF_DEVICE_SELECTFIRST = "device_selectfirst";
    private static final String SPF_DEVICE_ID = "device_id";
    private static final String SPF_USER_CITY = "user_city";
    private static final String SPF_SHOW_COMMEND_EXTENDBAR = "show_commend_extendbar";
    private static final String SPF_COMMENDPOST = "commendpost";
    private static final String SPF_DELETEPOST = "deletepost";
    private static final String SPF_TOPPOST = "toppost";

    public static boolean bUpdateSupport = false;

    /**
     * Guards sPreference and is the monitor that get waits on and that initUCamPreference
     * notifies.
     */
    private static final Object sLock = new Object();
    private static AppPreference sPreference;

    private final SharedPreferences mPreference;

    private AppPreference(Context ctx) {
        mPreference = ctx.getSharedPreferences("ucam_spfclient", Context.MODE_PRIVATE);
    }

    /** Opens the settings of this context; calling it again reopens the same file. */
    public static void initUCamPreference(Context appCtx) {
        // Assigning and notifying under the same lock that get holds for its null check means a
        // waiting thread cannot miss the notification.
        synchronized (sLock) {
            sPreference = new AppPreference(appCtx);
            sLock.notifyAll();
        }
    }

    /** Waits until initUCamPreference has run. */
    public static AppPreference get() {
        synchronized (sLock) {
            boolean interrupted = false;
            // Waits in a loop rather than once, because wait can return without a notify and an
            // interrupt must not end the wait early.
            while (sPreference == null) {
                try {
                    sLock.wait();
                } catch (InterruptedException e) {
                    // The interrupt is recorded and waiting goes on; the flag is set again below
                    // so the caller still sees it.
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return sPreference;
        }
    }

    private String getString(String key) {
        // A key that was never written reads as "".
        return mPreference.getString(key, "");
    }

    private void putString(String key, String value) {
        // null and "" are both stored as "", which matches the default that getString returns.
        mPreference.edit().putString(key, TextUtils.isEmpty(value) ? "" : value).commit();
    }

    private void putBoolean(String key, boolean value) {
        mPreference.edit().putBoolean(key, value).commit();
    }

    private void putInt(String key, int value) {
        mPreference.edit().putInt(key, value).commit();
    }

    public String getUserToken() {
        return getString(SPF_USER_TOKEN);
    }

    public void setUserToken(String token) {
        putString(SPF_USER_TOKEN, token);
    }

    public String getUserId() {
        return getString(SPF_USER_ID);
    }

    public void setUserId(String id) {
        putString(SPF_USER_ID, id);
    }

    public String getUserName() {
        return getString(SPF_USER_NAME);
    }

    public void setUserName(String name) {
        putString(SPF_USER_NAME, name);
    }

    /** The sign-in reply's HTML fragment holding src="url". */
    public String getUserImg() {
        return getString(SPF_USER_IMG);
    }

    public void setUserImg(String img) {
        putString(SPF_USER_IMG, img);
    }

    /** Seconds since the epoch. */
    public long getLoginTime() {
        // Reads 0 when the key was never written; TabUserFragment also writes 0 on sign-out.
        return mPreference.getLong(SPF_LOGIN_TIME, 0);
    }

    public void setLoginTime(long time) {
        // LoginActivity passes System.currentTimeMillis() / 1000, so 1,700,000,000,123 ms is
        // stored as 1,700,000,000.
        mPreference.edit().putLong(SPF_LOGIN_TIME, time).commit();
    }

    public boolean getUserAgreement() {
        return mPreference.getBoolean(SPF_USER_AGREEMENT, false);
    }

    public void setUserAgreement(boolean agreed) {
        putBoolean(SPF_USER_AGREEMENT, agreed);
    }

    /**
     * Reads 0 when the key has never been written.
     */
    public int getHwaccel() {
        return mPreference.getInt(SPF_HWACCEL, 0);
    }

    /** 0: the phone joins the camera's Wi-Fi; 1: the camera joins the phone's hotspot. */
    public int getDevceWifiMode() {
        return mPreference.getInt(SPF_DEVICE_WIFIMODE, 0);
    }

    public void setDevceWifiMode(int mode) {
        putInt(SPF_DEVICE_WIFIMODE, mode);
    }

    public int getDevceType() {
        // Defaults to 0; DeviceSelectWiFiModeActivity writes 0, and TabUserFragment picks support
        // page 1 only for type 1.
        return mPreference.getInt(SPF_DEVICE_TYPE, 0);
    }

    public void setDevceType(int type) {
        putInt(SPF_DEVICE_TYPE, type);
    }

    /** True until a connection mode has been chosen once. */
    public boolean getDeviceSelectFirst() {
        return mPreference.getBoolean(SPF_DEVICE_SELECTFIRST, true);
    }

    public void setDeviceSelectFirst(boolean first) {
        putBoolean(SPF_DEVICE_SELECTFIRST, first);
    }

    public String getDeviceId() {
        return getString(SPF_DEVICE_ID);
    }

    public void setDeviceId(String id) {
        putString(SPF_DEVICE_ID, id);
    }

    public String getUserCity() {
        return getString(SPF_USER_CITY);
    }

    public void setUserCity(String city) {
        putString(SPF_USER_CITY, city);
    }

    public boolean getShowCommendExtendBar() {
        return mPreference.getBoolean(SPF_SHOW_COMMEND_EXTENDBAR, false);
    }

    public void setShowCommendExtendBar(boolean show) {
        putBoolean(SPF_SHOW_COMMEND_EXTENDBAR, show);
    }

    public boolean getCommendpost() {
        return mPreference.getBoolean(SPF_COMMENDPOST, false);
    }

    public void setCommendpost(boolean allowed) {
        putBoolean(SPF_COMMENDPOST, allowed);
    }

    public void setDeletepost(boolean allowed) {
        putBoolean(SPF_DELETEPOST, allowed);
    }

    public boolean getToppost() {
        return mPreference.getBoolean(SPF_TOPPOST, false);
    }

    public void setToppost(boolean allowed) {
        putBoolean(SPF_TOPPOST, allowed);
    }
}
