/*
 * Prepares storage, preferences and sounds at startup, tracks whether any activity is visible, and
 * binds the process to a chosen network. onCreate deletes an old log folder, then a worker thread
 * initializes preferences and sounds, creates the app folders and trims caches. Lifecycle
 * callbacks count started activities: the first start brings up DeviceService, and the last stop
 * takes it down and asks for cellular again. SetNetWork, mNetworkCallback and RemoveNetWork share
 * three flags that record whether a request is registered and whether the process is bound.
 */
package com.britelix.ucam_tbtx;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.britelix.ucam_tbtx.device.DeviceService;
import com.britelix.ucam_tbtx.device.gpcam.GPCamPreference;
import com.britelix.utils.MainUtils;
import com.britelix.utils.SoundUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.video.VideoManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MainApplication extends Application {
    private static final boolean DEBUG = false;
    /**
     * Static flag, true until the first activity starts; the lifecycle callbacks flip it.
     */
    public static boolean isBackground = true;
    private Process      mLogProcess;

    public ConnectivityManager mConnectivityManager;

    /**
     * Number of activities started but not yet stopped.
     */
    private int countActivity = 0;
    public boolean isPhoneNet = false;

    /**
     * Set once the callback has bound the process to a network; cleared only by RemoveNetWork.
     */
    private boolean bUsedNetwork = false;
    /**
     * Transport last requested: true for cellular, false for Wi-Fi.
     */
    private boolean bUsedMobile = false;
    /**
     * True while mNetworkCallback is registered with the ConnectivityManager.
     */
    private boolean bRequestNetwork = false;

    @Override
    public void onCreate() {
        super.onCreate();

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Any leftover log folder is deleted on every launch.
        File logPath = new File("/sdcard/UCamLog/");
        if (logPath.exists()) {
            MainUtils.deleteFile(logPath);
        }

        VideoManager.get();

        new Thread() {
            @Override
            public void run() {
                // 各种需要时间的初始化
                GPCamPreference.initPreference(MainApplication.this.getApplicationContext());
                AppPreference.initUCamPreference(MainApplication.this.getApplicationContext());

                SoundUtils.initSoundUtils(MainApplication.this.getApplicationContext());

                // save the data to the SDCard. if not exist. make a directory.
                File downloadFile = new File(MainUtils.getDownLoadPath(MainApplication.this));
                if (!downloadFile.exists())
                    downloadFile.mkdirs();

                File imageFile = new File( MainUtils.getDataPath(MainApplication.this) + "/thumb" );
                if (!imageFile.exists()) {
                    imageFile.mkdirs();
                }

                File updateFile = new File(MainUtils.getUpdatePath(MainApplication.this));
                if (!updateFile.exists()) {
                    updateFile.mkdirs();
                }

                File cacheFile = new File(MainUtils.getCachePath(MainApplication.this));
                if (!cacheFile.exists()) {
                    cacheFile.mkdirs();
                }
				
                MainUtils.deleteCacheFiles(MainUtils.getCachePath(MainApplication.this) + File.separator + "icon", 100);
                MainUtils.deleteCacheFiles(MainUtils.getCachePath(MainApplication.this) + File.separator + "thumb", 200);

                File cacheVideoFile = new File(MainUtils.getCacheVideoPath(MainApplication.this));
                if (!cacheVideoFile.exists()) {
                    cacheVideoFile.mkdirs();
                } else {
                    // An existing video cache is trimmed; a newly created one is left as is.
                    MainUtils.deleteCacheFiles(MainUtils.getCacheVideoPath(MainApplication.this), 50);
                }
                File mediaFile = new File(MainUtils.getMediaDataPath(MainApplication.this));
                if (!mediaFile.exists()) {
                    mediaFile.mkdirs();
                }

                SoundUtils.get().reloadSound();

                // Runs last, after the folders above exist.
                deleteBigData();
            }
        }.start();

        closeAndroidPDialog();

        // 注册activity life
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Example: with two activities, A starts (count 1, foreground: service started), B
                // starts (2), A stops (1), B stops (0, background: service stopped). The
                // isBackground check keeps each transition from firing twice.
                countActivity++;
                if (countActivity == 1 && isBackground) {
                    // on  front
                    isBackground = false;
                    Intent intent = new Intent(MainApplication.this, DeviceService.class);
                    // Android 8.0 and later use startForegroundService to start the service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        MainApplication.this.startForegroundService(intent);
                    } else {
                        MainApplication.this.startService(intent);
                    }
                    Log.e("Hz", "=====on front===========");
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                countActivity--;
                // Using <= 0 still triggers the background path if the count falls below zero.
                if (countActivity <= 0 && !isBackground) {
                    // on after
                    isBackground = true;
                    Intent intent = new Intent(MainApplication.this, DeviceService.class);
                    stopService(intent);
                    Log.e("Hz", "=====on after===========");

                    // Cellular is requested again only when the Wi-Fi hotspot is off, on API 21
                    // and later.
                    if (!WiFiManager.isWiFiApEnabled(MainApplication.this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        SetNetWork(true);
                    }
                }
            }
        });

        // Same request at startup as when the app goes to the background.
        if (!WiFiManager.isWiFiApEnabled(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SetNetWork(true);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Each folder is deleted whole when its size passes its limit: 100 MiB (104,857,600 bytes) for
     * each thumbnail folder and 200 MiB for the cache folder. For example, 150 MiB of video
     * thumbnails removes that whole folder.
     */
    public void deleteBigData() {
        File videoCache = new File(MainUtils.getCacheVideoPath(this) + File.separator + "Thumbnail");
        if (MainUtils.getFileSize(videoCache) > (100 * 1024 * 1024)) {
            MainUtils.deleteFile(videoCache);
        }
        File photoCache = new File(MainUtils.getDataPath(this) + File.separator + "PhotoThumbnail");
        if (MainUtils.getFileSize(photoCache) > (100 * 1024 * 1024)) {
            MainUtils.deleteFile(photoCache);
        }
        File cache = new File(MainUtils.getCachePath(this));
        if (MainUtils.getFileSize(cache) > (200 * 1024 * 1024)) {
            MainUtils.deleteFile(cache);
        }
    }

    /**
     * The second block gets the current ActivityThread by reflection and sets its
     * mHiddenApiWarningShown field to true. Exceptions in both blocks are caught, so a missing
     * class or field leaves startup unaffected.
     */
    private void closeAndroidPDialog(){
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor      declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Class<?> cls    = Class.forName("android.app.ActivityThread");
            Method   declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);

            Object activityThread       = declaredMethod.invoke(null);
            Field  mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);

            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {

        }
    }

    /**
     * Returns early when the same transport is asked for and a network is already bound. Otherwise
     * it drops any earlier request and asks for cellular with internet capability (true) or Wi-Fi
     * (false). Example: SetNetWork(true) while bound to cellular does nothing; SetNetWork(false)
     * unregisters and requests Wi-Fi.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void SetNetWork(boolean bUsedMobile) {
        if (this.bUsedMobile == bUsedMobile && bUsedNetwork) return;

        if (bRequestNetwork) {
            // The single callback object is reused, so it must be unregistered before it is passed
            // to requestNetwork again.
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }

        this.bUsedMobile = bUsedMobile;

        NetworkRequest.Builder request = new NetworkRequest.Builder();
        if (this.bUsedMobile) {
            request.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            request.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }

        NetworkRequest requests = request.build();
        Log.e("dev", "=================" + this.bUsedMobile);
        mConnectivityManager.requestNetwork(requests, mNetworkCallback);
        bRequestNetwork = true;
    }

    /**
     * Binds the whole process to the network once it is available, through bindProcessToNetwork on
     * API 23 and later or setProcessDefaultNetwork on earlier levels, so later sockets use that
     * network.
     */
    ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mConnectivityManager.bindProcessToNetwork(network);
            } else
                ConnectivityManager.setProcessDefaultNetwork(network);

            bUsedNetwork = true;
        }
    };

    /**
     * Does nothing unless a request is registered; otherwise it unbinds the process by passing
     * null, unregisters the callback and clears both flags.
     */
    public void RemoveNetWork() {
        if (bRequestNetwork) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mConnectivityManager.bindProcessToNetwork(null);
            } else
                ConnectivityManager.setProcessDefaultNetwork(null);

            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);

            bUsedNetwork = false;
            bRequestNetwork = false;
        }
    }

    /**
     * True from the first available network until RemoveNetWork is called.
     */
    public boolean isUsedNetwork() {
        return bUsedNetwork;
    }
}
