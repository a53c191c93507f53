/*
 * Offers three choices: the phone joins the camera's Wi-Fi (mode 0), the camera joins the phone's
 * hotspot (mode 1), or the guide. Choosing a mode stores that mode and device type 0 in
 * AppPreference, opens the matching mode screen and finishes this one, so going back from that
 * screen does not return here. The guide opens on top and leaves this screen in place.
 */
package com.britelix.ucam_tbtx.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.britelix.ucam_tbtx.AppPreference;
import com.britelix.ucam_tbtx.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;

/**
 * Lets the user choose how the phone reaches the camera: on the camera's Wi-Fi, or the camera on the phone's
 * hotspot. The chosen mode screen clears the select-first flag once the preview is entered.
 */
public class DeviceSelectWiFiModeActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, and the custom title layout is applied after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_selectmode);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.app_title)).setText(R.string.device_select_mode);

        findViewById(R.id.device_select_wifi).setOnClickListener(this);
        findViewById(R.id.device_select_wifiap).setOnClickListener(this);
        findViewById(R.id.device_select_guide).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.get().finishActivity(this);
    }

    private void start(Class<?> cls) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        startActivity(intent);
    }

    /** Type 0 for both modes: the device frame reaches the hotspot branch only for type 0. */
    private void selectMode(int mode, Class<?> cls) {
        // Both values are committed before the next screen starts, so that screen reads the new
        // mode and type.
        AppPreference.get().setDevceWifiMode(mode);
        AppPreference.get().setDevceType(0);
        start(cls);
        // Finishing removes this chooser from the back stack once a mode is taken.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;
            case R.id.device_select_wifi:
                selectMode(0, DeviceWiFiModeActivity.class);
                break;
            case R.id.device_select_wifiap:
                selectMode(1, DeviceWiFiApModeActivity.class);
                break;
            case R.id.device_select_guide:
                start(DeviceGuideActivity.class);
                break;
            default:
                break;
        }
    }
}
