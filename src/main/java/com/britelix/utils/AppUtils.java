package com.britelix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * App version, name and update information.
 */
public class AppUtils {

    /** The newest release offered by the update service. */
    public static class UpdateInfo {
        public int vercode;
        public String filename;
        public boolean bforce;
    }

    /**
     * The newest release the update service offers (Ucam.app.update), or null when it offers
     * none. A newer release's APK is downloaded into the update folder under its file name when
     * it is not there yet.
     */
    public static UpdateInfo getPhoneAppInfo(Context ctx) {
        int current = getVersionCode(ctx);
        Map<String, String> params = new HashMap<String, String>();
        params.put("product_id", "100003");
        params.put("vercode", String.valueOf(current));
        String text = HttpUtils.submitText("http://api.vendor.example/?s=Ucam.app.update", params);
        // No answer, or an answer of 4 characters or fewer, counts as no update.
        if (TextUtils.isEmpty(text) || text.length() <= 4) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            // Only code 1 counts as an offer.
            if (json.optInt("code") != 1) {
                return null;
            }
            UpdateInfo info = new UpdateInfo();
            info.vercode = json.optInt("vercode");
            // getName keeps only the last path part, so the APK is written directly into the
            // update folder.
            info.filename = new File(json.optString("filename")).getName();
            info.bforce = json.optInt("force") == 1;
            File apk = new File(MainUtils.getUpdatePath(ctx), info.filename);
            // Downloads only a newer version with a .apk name. A file already at that name is
            // taken as downloaded.
            if (info.vercode > current && info.filename.endsWith(".apk") && !apk.exists()) {
                // The info is returned whether or not the download succeeds.
                HttpUtils.downFile(ctx, json.optString("url"), apk.getPath());
            }
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Version code of the APK at apkPath if it is packageName, else 0. */
    public static int getVersionCodeFromApk(Context ctx, String apkPath, String packageName) {
        try {
            // Returns null for a file that is not a readable APK, which gives 0 here.
            PackageInfo info = ctx.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            if (info != null && info.packageName != null && info.packageName.equals(packageName)) {
                return info.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 when the package cannot be found.
            return 0;
        }
    }

    public static String getAppName(Context ctx) {
        CharSequence label = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager());
        return label == null ? ctx.getPackageName() : label.toString();
    }
}
