package com.britelix.ucam_tbtx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppUtils;
import com.britelix.utils.MainUtils;

import java.io.File;

/**
 * Forced app update, opened by DeviceService: installs the APK left in the update folder or
 * leaves the app; there is no "later".
 */
public class AppUpdateActivity extends Activity implements View.OnClickListener {
    private File mApkFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, and the custom title layout can
        // only be applied after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.app_title)).setText(R.string.app_update_title);

        // DeviceService keeps only the newest APK in the update folder.
        File[] files = new File(MainUtils.getUpdatePath(this)).listFiles();
        // listFiles returns null when the folder is missing or unreadable; mApkFile then stays
        // null and the failure branch runs.
        if (files != null) {
            for (File file : files) {
                // Each matching file overwrites mApkFile, so with several APKs the last one in
                // listFiles order wins, and that order is not defined.
                if (file.isFile() && file.getName().endsWith(".apk")) {
                    mApkFile = file;
                }
            }
        }

        TextView msg = (TextView) findViewById(R.id.update_msg);
        View install = findViewById(R.id.update_install);
        if (mApkFile != null) {
            // The version code read from the APK for this package name is formatted into the
            // message.
            msg.setText(getString(R.string.app_update_msg, AppUtils.getVersionCodeFromApk(this, mApkFile.getPath(), getPackageName())));
            install.setOnClickListener(this);
        } else {
            msg.setText(R.string.app_update_failed);
            // The install button is hidden and gets no listener, so onClick's install branch only
            // runs when mApkFile is non-null.
            install.setVisibility(View.GONE);
        }
        findViewById(R.id.update_exit).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.get().finishActivity(this);
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_install:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Uri.encode escapes the name, so "app v2.apk" becomes "app%20v2.apk", and the
                // provider's getLastPathSegment decodes it back.
                intent.setDataAndType(Uri.parse("content://" + UpdateApkProvider.AUTHORITY + "/" + Uri.encode(mApkFile.getName())),
                        "application/vnd.android.package-archive");
                // The read grant lets the installer open this one Uri, and NEW_TASK lets it run in
                // its own task.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.app_back:
            case R.id.update_exit:
                finishAffinity();
                break;
        }
    }
}
