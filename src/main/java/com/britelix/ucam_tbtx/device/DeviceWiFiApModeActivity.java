/*
 * Screen that guides the user to turn on the phone's WiFi hotspot for the camera to join, and
 * moves to GPCamPreviewActivity once the camera library reports a device. Each resume closes WiFi
 * and enables the hotspot through WiFiManager; from the second resume on it also checks
 * CamWrapper's lists and status and opens the preview itself. Buttons open the system tethering
 * settings or go straight to the preview. Text size is pinned to a font scale of 1 through
 * getResources and attachBaseContext.
 */
package com.britelix.ucam_tbtx.device;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.britelix.ucam_tbtx.AppPreference;
import com.britelix.ucam_tbtx.R;
import com.britelix.ucam_tbtx.device.gpcam.GPCamPreviewActivity;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import generalplus.com.GPCamLib.CamWrapper;

import java.util.HashMap;

public class DeviceWiFiApModeActivity extends Activity implements View.OnClickListener{
    /**
     * Stays true until the first onPause, so the resume right after onCreate never jumps ahead,
     * while a return from the settings screen can.
     */
    private boolean bFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title must be requested before setContentView and its layout set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_wifiapmode);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        // Registered here and removed through finishActivity in onDestroy.
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        ((TextView)findViewById(R.id.app_title)).setText(R.string.device_wifiap_mode);

        findViewById(R.id.device_setwifiap).setOnClickListener(this);
        findViewById(R.id.device_enterdevice).setOnClickListener(this);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration configuration = res.getConfiguration();
        // Up to N_MR1 only scales above 1 are clamped in place, e.g. 1.3 becomes 1 while 0.85
        // stays; newer versions get any scale forced to 1 through attachBaseContext.
        if(android.os.Build.VERSION.SDK_INT<=Build.VERSION_CODES.N_MR1){
            if (configuration.fontScale>1){
                configuration.fontScale=1;  //1 设置正常字体大小的倍数
                res.updateConfiguration(configuration,res.getDisplayMetrics());
            }
        }
        return res;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1){
            Configuration configuration= newBase.getResources().getConfiguration();
            configuration.fontScale=1;  //1 设置正常字体大小的倍数
            super.attachBaseContext(newBase.createConfigurationContext(configuration));
        }else {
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
        bFirst = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the tethering settings.
        if(WiFiManager.isWiFiEnabled(this))
        {
            WiFiManager.closeWiFi(this);
        }

        if (!WiFiManager.isWiFiApEnabled(this))
        {
            WiFiManager.setWiFiApEnabled(this);
        }

        HashMap<String, String> apList = CamWrapper.getComWrapperInstance().getDeviceApList();
        HashMap<String, String> deviceList = CamWrapper.getComWrapperInstance().getDeviceList();
        // Any device or AP entry, or a status of 2, opens the preview, clears the
        // device-select-first flag and closes this screen; an exception is printed and the screen
        // stays.
        if (!bFirst) {
            if (deviceList.size() > 0 || apList.size() > 0 || (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2)) {
                try {
                    Intent intent = new Intent();
                    intent.setClass(this, GPCamPreviewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    startActivity(intent);
                    AppPreference.get().setDeviceSelectFirst(false);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;
            case R.id.device_setwifiap:
                boolean bSuccess = false;

                try {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Targets the settings tethering screen by explicit component; if that start
                    // throws, bSuccess stays false and the airplane-mode settings screen is opened
                    // instead.
                    ComponentName com = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                    intent.setComponent(com);
                    startActivity(intent);

                    bSuccess = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (!bSuccess) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
            // Same launch as the automatic path in onResume, but without checking for a device
            // first.
            case R.id.device_enterdevice:
                try {
                    Intent intent = new Intent();
                    intent.setClass(this, GPCamPreviewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    startActivity(intent);
                    AppPreference.get().setDeviceSelectFirst(false);
                    finish();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
        }
    }
}
