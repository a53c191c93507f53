/*
 * Checks for and installs camera firmware. The static helpers keep the update service's reply in
 * update_gcam.json and the matching bin under gpcamver/. On create, a pool thread refreshes that
 * cache, reads it back, and keeps the offer only when its deviceid matches the saved camera and
 * its version is newer. That result reaches the UI as HANDLE_CHECK_DONE, which is what enables the
 * upgrade button. A tap then checks the connection and the bin's MD5 and sends the file through
 * CamWrapper, whose progress replies return through mHandler as HANDLE_UPGRADE_STATUS.
 */
package com.britelix.ucam_tbtx.device.gpcam;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_tbtx.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;

import org.json.JSONException;
import org.json.JSONObject;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Camera firmware upgrade: the static helpers fetch the offered firmware (update_gcam.json and the
 * bin under gpcamver/ in the cache folder) for DeviceService and the preview; the screen shows the
 * camera's and the offered version and sends a verified bin to the connected camera.
 */
public class GPFWUpgradeActivity extends Activity implements View.OnClickListener, CamWrapper.CamWrapperStatusCallback {
    private static final String UPDATE_URL = "http://api.vendor.example/?s=Ucam.app.gpcam_firmware";
    private static final int HANDLE_CHECK_DONE = 1;
    private static final int HANDLE_UPGRADE_STATUS = 2;

    /** The firmware the update service offers, as update_gcam.json holds it. */
    public static class GpCamBinInfo {
        /**
         * Each field holds the same-named key of the reply; a missing key reads as an empty
         * string, not null.
         */
        public String update;
        public String deviceid;
        public String newversion;
        public String md5;
        public String url;
    }

    private GpCamBinInfo mBinInfo;
    private TextView mNewVersion;
    private TextView mStatus;
    private TextView mUpgrade;
    private ProgressBar mProgress;

    /**
     * Built on the main thread with the activity, so both the pool thread and CamWrapper's thread
     * can hand results to the UI through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_CHECK_DONE:
                    // A null obj means there is nothing to install, either because there was no
                    // usable offer or because it is not newer.
                    mBinInfo = (GpCamBinInfo) msg.obj;
                    if (mBinInfo != null) {
                        mNewVersion.setText(getString(R.string.gpcam_fw_new, mBinInfo.newversion));
                        mUpgrade.setEnabled(true);
                    } else {
                        mNewVersion.setText(R.string.gpcam_fw_latest);
                    }
                    break;
                case HANDLE_UPGRADE_STATUS:
                    // arg1 is the reply's cmdType; any value other than 2 counts as a failure and
                    // re-enables the button for a retry. arg2 is the progress value, and 100 or
                    // more ends the screen.
                    if (msg.arg1 != 2) {
                        mStatus.setText(R.string.gpcam_fw_failed);
                        mUpgrade.setEnabled(true);
                    } else if (msg.arg2 >= 100) {
                        Toast.makeText(GPFWUpgradeActivity.this, R.string.gpcam_fw_done, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        mProgress.setProgress(msg.arg2);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_gpcam_fwupgrade);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.app_title)).setText(R.string.gpcam_fw_upgrade);

        ((TextView) findViewById(R.id.fw_cur_version)).setText(getString(R.string.gpcam_fw_current, GPCamPreference.get().getGpCamVersion()));
        mNewVersion = (TextView) findViewById(R.id.fw_new_version);
        mStatus = (TextView) findViewById(R.id.fw_status);
        mProgress = (ProgressBar) findViewById(R.id.fw_progress);
        mUpgrade = (TextView) findViewById(R.id.fw_upgrade);
        mUpgrade.setOnClickListener(this);

        // Runs off the main thread because it does network and file work.
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // A failed fetch still leaves the cached JSON to decide from.
                getupdateJsonText(GPFWUpgradeActivity.this, true);
                // The cached file is read even when the fetch above failed.
                GpCamBinInfo info = getBinInfo(MainUtils.getCachePath(GPFWUpgradeActivity.this) + "/update_gcam.json");
                // For example, a current version of "1.2.9" with "1.3.0" on offer keeps the offer;
                // a different deviceid drops it whatever the version.
                if (info != null && (!info.deviceid.equals(GPCamPreference.get().getGpCamDeviceId())
                        || !checkNewVersion(GPCamPreference.get().getGpCamVersion(), info.newversion))) {
                    info = null;
                }
                Message.obtain(mHandler, HANDLE_CHECK_DONE, info).sendToTarget();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After a pause, upgrade replies no longer reach this screen.
        CamWrapper.getComWrapperInstance().setStatusCallback(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops check and progress messages still queued at this point.
        mHandler.removeCallbacksAndMessages(null);
        ActivityManager.get().finishActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;
            case R.id.fw_upgrade:
                if (mBinInfo == null) {
                    break;
                }
                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                    Toast.makeText(this, R.string.ucam_not_connect, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Null when the offered version is not a plain file name.
                File bin = getBinFile(this, mBinInfo.newversion);
                // A missing bin or an MD5 mismatch deletes both cached files.
                if (bin == null || !MainUtils.checkMd5(bin.getPath(), mBinInfo.md5)) {
                    // Dropping the cached files makes the next check fetch them again.
                    Toast.makeText(this, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
                    deleteGpUpateFile(this);
                    break;
                }
                // The button stays disabled while upgrading, so the bin is not sent twice; only a
                // failure reply enables it again.
                mUpgrade.setEnabled(false);
                mStatus.setText("");
                mProgress.setProgress(0);
                mProgress.setVisibility(View.VISIBLE);
                // Registered only now, so onStatus sees only replies sent after the upgrade
                // starts.
                CamWrapper.getComWrapperInstance().setStatusCallback(this);
                CamWrapper.getComWrapperInstance().GPCamSendFirmwareUpgrade(bin.getPath(), mBinInfo.newversion);
                break;
        }
    }

    /** Upgrade replies come on CamWrapper's thread: ACK carries the percent, NAK a failure. */
    @Override
    public void onStatus(int cmdIndex, int cmdType, int cmdMode, int cmdID, int dataLen, byte[] data) {
        // Only replies with mode 0xFF and id 5 belong to the upgrade; all others are ignored.
        if (cmdMode != 0xFF || cmdID != 5) {
            return;
        }
        // cmdType goes in arg1, and the value CamWrapper.byteToShort reads from data goes in arg2,
        // as handleMessage expects.
        Message.obtain(mHandler, HANDLE_UPGRADE_STATUS, cmdType, CamWrapper.byteToShort(data)).sendToTarget();
    }

    /** The offered firmware in jsonPath, or null when the file is missing or names no version. */
    public static GpCamBinInfo getBinInfo(String jsonPath) {
        String text = MainUtils.getJsonText(jsonPath);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            GpCamBinInfo info = new GpCamBinInfo();
            info.update = json.optString("update");
            info.deviceid = json.optString("deviceid");
            info.newversion = json.optString("newversion");
            info.md5 = json.optString("md5");
            info.url = json.optString("url");
            // A reply without a newversion counts as no offer.
            return TextUtils.isEmpty(info.newversion) ? null : info;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * True when candidate is newer than current: their runs of digits are compared as numbers in
     * order, a missing run counting as 0. An empty current is older than any named version.
     */
    public static boolean checkNewVersion(String current, String candidate) {
        if (TextUtils.isEmpty(candidate)) {
            return false;
        }
        if (TextUtils.isEmpty(current)) {
            return true;
        }
        // Digit runs are compared pairwise as BigInteger, so long runs cannot overflow. For
        // example, "V1.2.9" against "V1.10" compares 1 with 1, then 2 with 10, and returns true.
        // "1.2" against "1.2.0" compares 0 with 0 at the third run, finds both ended, and returns
        // false.
        Matcher cur = Pattern.compile("\\d+").matcher(current);
        Matcher cand = Pattern.compile("\\d+").matcher(candidate);
        while (true) {
            boolean hasCur = cur.find();
            boolean hasCand = cand.find();
            if (!hasCur && !hasCand) {
                return false;
            }
            int diff = new BigInteger(hasCur ? cur.group() : "0").compareTo(new BigInteger(hasCand ? cand.group() : "0"));
            if (diff != 0) {
                return diff < 0;
            }
        }
    }

    /**
     * Asks the update service for the saved camera's firmware and writes the reply to
     * update_gcam.json; with bDownBin also downloads a newer bin into gpcamver/ when it is not
     * there yet. True when a reply was written.
     */
    public static boolean getupdateJsonText(Context ctx, boolean bDownBin) {
        Map<String, String> params = new HashMap<String, String>();
        // The device id and version come from the saved camera, so the reply describes that
        // camera's firmware.
        params.put("product_id", "100003");
        params.put("device_id", GPCamPreference.get().getGpCamDeviceId());
        params.put("version", GPCamPreference.get().getGpCamVersion());
        String text = HttpUtils.submitText(UPDATE_URL, params);
        // Replies of four characters or fewer are rejected before any parsing.
        if (TextUtils.isEmpty(text) || text.length() <= 4) {
            return false;
        }
        try {
            // Only a code of 1 counts as success, and only a successful reply replaces the cached
            // file.
            if (new JSONObject(text).optInt("code") != 1) {
                return false;
            }
        } catch (JSONException e) {
            return false;
        }
        String strJsonFile = MainUtils.getCachePath(ctx) + "/update_gcam.json";
        // Saved before the bin step, so callers that pass false still get a fresh
        // update_gcam.json.
        MainUtils.saveJsonText(strJsonFile, text);

        // With bDownBin false, info stays null and the download is skipped.
        GpCamBinInfo info = bDownBin ? getBinInfo(strJsonFile) : null;
        if (info != null && checkNewVersion(GPCamPreference.get().getGpCamVersion(), info.newversion)) {
            File bin = getBinFile(ctx, info.newversion);
            // An existing bin is never fetched again; a bad copy is only replaced after
            // deleteGpUpateFile removes it.
            if (bin != null && !bin.exists()) {
                HttpUtils.downFile(ctx, info.url, bin.getPath());
            }
        }
        // Returns true even when the bin download was not needed or did not succeed.
        return true;
    }

    /** Removes the downloaded bins and the cached update JSON. */
    public static void deleteGpUpateFile(Context ctx) {
        MainUtils.deleteFile(new File(MainUtils.getCachePath(ctx) + "/gpcamver"));
        MainUtils.deleteFile(new File(MainUtils.getCachePath(ctx) + "/update_gcam.json"));
    }

    /** gpcamver/<version>, or null when the version is not a plain file name. */
    private static File getBinFile(Context ctx, String version) {
        // new File(parent, version) keeps only the last name part, so a version such as "a/b"
        // gives the name "b" and returns null. A version starting with ".", such as "..", is
        // rejected as well.
        File bin = new File(MainUtils.getCachePath(ctx) + "/gpcamver", version);
        return bin.getName().equals(version) && !version.startsWith(".") ? bin : null;
    }
}
