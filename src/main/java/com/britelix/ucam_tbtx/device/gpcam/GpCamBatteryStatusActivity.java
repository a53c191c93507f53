/*
 * Shows a byte block passed in the intent as its length and a hex dump with offsets, and closes at
 * once when there are no bytes to show.
 */
package com.britelix.ucam_tbtx.device.gpcam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_tbtx.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;

/**
 * Shows the camera's battery block (extras "data" and "datalen"). Nothing defines the meaning of its fields,
 * so the screen shows its size and a hex dump, 16 bytes a row.
 */
public class GpCamBatteryStatusActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_gpcam_battery);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.app_title)).setText(R.string.gpcam_ssly_dpztt);

        byte[] data = getIntent().getByteArrayExtra("data");
        // The requested length is clamped to the array. For example, a datalen of 40 with a
        // 32-byte array shows 32 bytes; null data, or a datalen of 0 or less, gives 0.
        int n = data == null ? 0 : Math.min(getIntent().getIntExtra("datalen", data.length), data.length);
        if (n <= 0) {
            Toast.makeText(this, R.string.gpcam_battery_nodata, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.battery_size)).setText(getString(R.string.gpcam_battery_size, n));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Every 16 bytes a new line begins with a four-digit hex offset; byte 20, for example,
            // falls on the line that starts "0010:".
            if (i % 16 == 0) {
                sb.append(i > 0 ? "\n" : "").append(String.format("%04X:", i));
            }
            // Masking with 0xFF prints a negative byte as two digits, so -1 prints "FF" and not a
            // sign-extended int.
            sb.append(String.format(" %02X", data[i] & 0xFF));
        }
        ((TextView) findViewById(R.id.battery_hex)).setText(sb.toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.get().finishActivity(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.app_back) {
            onBackPressed();
        }
    }
}
