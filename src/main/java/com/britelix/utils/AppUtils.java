package com.britelix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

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
     * The latest app-release info, or null when there is none. The fetch from the update
     * service comes with the web stand-in (issue 4); until then there is no info.
     */
    public static UpdateInfo getPhoneAppInfo(Context ctx) {
        return null;
    }

    /** Version code of the APK at apkPath if it is packageName, else 0. */
    public static int getVersionCodeFromApk(Context ctx, String apkPath, String packageName) {
        try {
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
            return 0;
        }
    }

    public static String getAppName(Context ctx) {
        CharSequence label = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager());
        return label == null ? ctx.getPackageName() : label.toString();
    }
}
