/*
 * Shows the live video of a Wi-Fi camera reached through the CamWrapper singleton and handles
 * connecting, snapshots, recording, camera switching and the status overlay. A ConnectThread finds
 * the camera in one of three ways: by pinging the saved address, by pinging clients of the phone's
 * hotspot, or by joining an access point whose SSID starts with DVR_. It then opens the session,
 * polls its status and, on success, posts startPrevView to the main thread. Camera and player
 * events come in through the onStatus callbacks and onHeartStatus and become mHandler messages;
 * parsegetStatus and handleMessage then update shared flags and views. onResume starts the connect
 * or preview sequence, and onPause undoes it.
 */
package com.britelix.ucam_tbtx.device.gpcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_tbtx.AppPreference;
import com.britelix.ucam_tbtx.MainApplication;
import com.britelix.ucam_tbtx.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.SoundUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.video.VideoRecorder;
import com.britelix.video.VideoRecorder.OnProcessListener;
import com.britelix.video.ffmpegPlayerView;
import com.britelix.video.ffmpegPlayerView.OnVidePlayerListener;

import generalplus.com.GPCamLib.CamWrapper;
import generalplus.com.GPCamLib.CamWrapper.CamWrapperHeartStatusCallback;
import generalplus.com.GPCamLib.CamWrapper.CamWrapperStatusCallback;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeoutException;

/**
 * The activity is itself the click listener, the player listener and both camera callbacks, so
 * every event reaches this one object. Work that touches views is mostly routed through mHandler,
 * either as a message or as a posted Runnable.
 */
public class GPCamPreviewActivity extends Activity implements OnClickListener, OnVidePlayerListener, CamWrapperStatusCallback, CamWrapperHeartStatusCallback {
    private static final String TAG = "Hz-preview";

    /**
     * Holds the single loading dialog. showLoadingDialog dismisses any visible one before building
     * another, and onPause and HANDEL_UPDATE_BIND dismiss it and set the field back to null.
     */
    private AlertDialog mProgressDialog;

    private ffmpegPlayerView mVideoPlayerView;
    private TextView mRecordTime;
    private ImageView mEnterFileSizeView;
    private ImageView mLockView;
    private ImageView mbtSettings;

    private TextView mDianPingDy;

    private ProgressBar mVideoProgress;

    /**
     * These are the message codes for mHandler's switch. Most senders call removeMessages for a
     * code before sending it again, so only one message of that kind waits in the queue at a time.
     */
    private static final int HANDEL_UPDATE_RECTIME = 1;
    private static final int HANDEL_UPDATE_RECORD = 2;
    private static final int HANDEL_PREVIEW_STATUS = 3;
    private static final int HANDEL_PREVIEW_START = 4;
    private static final int HANDEL_PREVIEW_TIMEOUT = 5;
    private static final int HANDEL_PREVIEW_GETPARAM = 6;
    private static final int HANDEL_UPDATE_RECORD_SAVE = 7;
    private static final int HANDEL_UPDATE_PIC_SAVE = 8;
    private static final int HANDEL_UPDATE_BIND = 9;
    private static final int HANDEL_UPDATE_SETTINGS = 10;
    private static final int HANDEL_UPDATE_GPCAM = 11;
    private static final int HANDEL_UPDATE_STATUSVIEW = 12;
    private static final int HANDEL_UPDATE_CONNECTUI = 13;
    private static final int HANDEL_UPDATE_CHECK_DEVICE = 14;
    private static final int HANDEL_UPDATE_CHECK_DY = 15;

    /**
     * Item id for the only entry the title-bar popup menu can hold. It is added only when
     * CamWrapper.m_bSsly is set and is handled in onMenuItemClick.
     */
    private static final int MENU_SSLY_DP = 1;
    private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
    private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);

    /**
     * Set when a status reply with mode 0 and id 1 has been parsed. HANDEL_PREVIEW_START keeps
     * re-posting itself every 500 ms until this is true, and the preview timeout and the error
     * replies handled in parsegetStatus set it back to false.
     */
    private boolean _bStatusReading = false;
    /**
     * Set once the stream URL has been handed to the player. isVideoReady needs both this and
     * _bStatusReading, so file browsing, snapshots, recording and camera switching stay blocked
     * until the whole handshake has finished.
     */
    private boolean _bReadPlaying = false;
    /**
     * Starts true and is false only between onResume and onPause. Runnables posted with a delay
     * check it so a late callback does not restart preview or pop a dialog over a paused activity.
     */
    private boolean mPause = true;
    /**
     * Makes sure the file name mapping is sent only once per session. ConnectThread clears it just
     * before it opens a new connection, so the next status reply sends the mapping again.
     */
    private boolean mbUdateStatus = false;

    /**
     * Shared slot for whichever popup dialog is showing. Every show method dismisses the previous
     * dialog first, so only one is visible and the button handlers can dismiss it through this
     * field.
     */
    private AlertDialog mPopDialog = null;
    private PopupMenu mPopMenu = null;
    /**
     * These static flags are shared by every instance. Nothing in this class sets them to true;
     * onPause, the light close button and the ADAS OK button clear them. onResume hides the slider
     * panel unless one of the first two is set, and shows the ADAS panel and dialog while the
     * third is set.
     */
    public static boolean mbOpenSysSound = false;
    public static boolean mbOpenLight = false;
    public static boolean mbGdpyJy = false;

    int currentLight = 0;
    boolean bstopAutoLight = false;

    /**
     * Tracks the one current connection attempt. connectGPCamServer stops any old thread before
     * starting a new one, and several click handlers show a toast instead of acting while
     * isRunning reports true.
     */
    private ConnectThread mConnectThread;
    /**
     * Time of the last camera switch command. It is static, so it survives a recreated activity. A
     * tap less than 1000 ms after it only shows a toast: a switch at 5000 ms followed by a tap at
     * 5600 ms gives 600, which is not over 1000, so nothing is sent.
     */
    static long switchcamtime = 0;

    private static final boolean DEBUG = false;

    private PowerManager.WakeLock mWakeLock;

    /**
     * 保持唤醒
     */
    private void acquireWakeLock() {
        // A lock is created and acquired only when none is held, so the calls from onCreate and
        // onResume never take a second lock. releaseWakeLock sets the field to null so the next
        // call makes a fresh lock.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass()
                    .getCanonicalName());
            mWakeLock.acquire();
        }
    }

    /**
     * 释放
     */
    private void releaseWakeLock() {
        // A null field means nothing is held, so the second release (onPause, then onDestroy) does
        // nothing.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Builds the views, wires every clickable id to onClick, sets up the slider and takes the wake
     * lock. Connecting is left to onResume, which runs right after this on a fresh start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before any content is set. That is why
        // requestWindowFeature and the window flags come ahead of setContentView.
        // FLAG_KEEP_SCREEN_ON works together with the wake lock taken at the end.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_gpcam_preview);
        // Registers this activity with the shared ActivityManager. onDestroy makes the matching
        // finishActivity call.
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));
        mVideoPlayerView = (ffmpegPlayerView) this.findViewById(R.id.video_view);

        mVideoPlayerView.initVideoView(false);

        mRecordTime = (TextView) this.findViewById(R.id.gpcam_record);
        mEnterFileSizeView = (ImageView) this.findViewById(R.id.gpcam_sd_size);
        mLockView = (ImageView) this.findViewById(R.id.gpcam_lock);

        mDianPingDy = (TextView) this.findViewById(R.id.gpcam_dy);

        // Sizes the video frame for portrait before the first layout pass, so the preview starts
        // at a 16:9 height instead of the layout's default height.
        updateOrientation(Configuration.ORIENTATION_PORTRAIT);

        this.findViewById(R.id.gpcam_back).setOnClickListener(this);
        this.findViewById(R.id.gpcam_file_enter_ll).setOnClickListener(this);
        this.findViewById(R.id.gpcam_takepicture_ll).setOnClickListener(this);
        this.findViewById(R.id.gpcam_takepicture_land).setOnClickListener(this);
        this.findViewById(R.id.gpcam_takevideo_ll).setOnClickListener(this);
        this.findViewById(R.id.gpcam_takevideo_land).setOnClickListener(this);
        this.findViewById(R.id.gpcam_switch_ll).setOnClickListener(this);
        this.findViewById(R.id.gpcam_settings_ll).setOnClickListener(this);
        this.findViewById(R.id.gpcam_connect_buttom).setOnClickListener(this);
        this.findViewById(R.id.adas_just_ok).setOnClickListener(this);
        this.findViewById(R.id.gpcam_view_land).setOnClickListener(this);
        this.findViewById(R.id.gpcam_view_porait).setOnClickListener(this);
        this.findViewById(R.id.gpcam_checkbat10).setOnClickListener(this);
        this.findViewById(R.id.gpcam_checkbat12).setOnClickListener(this);

        // Taps on the main and rear video surfaces also go to onClick. There they send a switch
        // command only when the camera reports at least two lenses.
        this.findViewById(R.id.video_view).setOnClickListener(this);
        this.findViewById(R.id.rear_video_view).setOnClickListener(this);


        // In non-Chinese locales only the connect button's icon stays; its text label is hidden.
        if (!MainUtils.isZh(this)) {
            this.findViewById(R.id.gpcam_connect_buttom_text).setVisibility(View.GONE);
        }

        // The brightness and volume slider panel starts hidden. onResume shows nothing here, and
        // only the static flags decide whether it can stay up.
        this.findViewById(R.id.light_ll).setVisibility(View.GONE);
        this.findViewById(R.id.light_close).setOnClickListener(this);
        final TextView lighttext = (TextView) this.findViewById(R.id.light_text);
        SeekBar sb = (SeekBar) this.findViewById(R.id.light_seekbar);
        sb.setMax(100);
        // start records the progress when a drag begins, so onStopTrackingTouch can put the thumb
        // back if the session is not at status 2. onProgressChanged mirrors every value, 0 to 100,
        // into the label next to the bar.
        sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            private int start = 0;

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

                // With the camera at any status other than 2, the drag is undone: the bar goes
                // back to the value it had when the touch began.
                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                    arg0.setProgress(start);
                    return;
                }

                if (mbOpenSysSound) {

                } else if (mbOpenLight) {

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                start = seekBar.getProgress();
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                lighttext.setText(arg0.getProgress() + "");
            }
        });


        // The title-bar settings icon is kept in a field because it is the anchor for the
        // PopupMenu built in onClick.
        mbtSettings = (ImageView) this.findViewById(R.id.gpcam_title_settings);
        mbtSettings.setOnClickListener(this);

        // This progress bar is shared by two jobs: saving a recording (HANDEL_UPDATE_RECORD_SAVE
        // codes 0 to 2) and downloading a snapshot (codes 4 to 6).
        mVideoProgress = (ProgressBar) this.findViewById(R.id.gpcam_save_progressBar);
        updateOrientation(Configuration.ORIENTATION_PORTRAIT);
        acquireWakeLock();
    }

    /**
     * Replaces any visible loading dialog with a new one that cannot be cancelled and shows text.
     * Its width is three quarters of the screen, for example 810 px on a 1080 px wide display, and
     * its height wraps the content.
     */
    private void showLoadingDialog(final String text) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        LayoutInflater inflater = LayoutInflater.from(GPCamPreviewActivity.this);
        View view = inflater.inflate(R.layout.dialog_loading, null);
        final TextView msgView = (TextView) view.findViewById(R.id.dialog_msg);
        msgView.setText(text);

        mProgressDialog = new AlertDialog.Builder(GPCamPreviewActivity.this)
                .create();
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        mProgressDialog.setContentView(view);
        WindowManager.LayoutParams lp = mProgressDialog.getWindow()
                .getAttributes();
        lp.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mProgressDialog.getWindow().setAttributes(lp);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
        releaseWakeLock();
        ActivityManager.get().finishActivity(this);
    }

    @Override
    protected void onPause() {
        // Detaching the status callback first means camera replies stop reaching this activity
        // while the session state below is reset.
        CamWrapper.getComWrapperInstance().setStatusCallback(null);

        super.onPause();

        // Clearing the static flags means a later resume starts with the slider and ADAS panels
        // hidden.
        mbOpenLight = false;
        mbOpenSysSound = false;
        mbGdpyJy = false;

        mPause = true;
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }
        if (mPopMenu != null) {
            mPopMenu.dismiss();
        }

        // stopThread only sets a flag. The thread stops at its next check, which can come after a
        // ping in progress finishes, up to 1.5 s later. The field is set to null at once, so a
        // later connectGPCamServer starts a new thread.
        if (mConnectThread != null) {
            mConnectThread.stopThread();
            mConnectThread = null;
        }

        // A recording in progress is stopped here so its file is finished before the player
        // closes.
        if (isRecord()) {
            stopRecord();
        }

        // The preview timeout and the two-second device check loop are stopped so neither runs
        // while paused. onResume restarts the device check.
        mHandler.removeMessages(HANDEL_PREVIEW_TIMEOUT);
        mHandler.removeMessages(HANDEL_UPDATE_CHECK_DEVICE);
        releaseWakeLock();
        // Portrait orientation is requested on pause, so the next resume lays out in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The player is paused and closed before its listener is removed. The 300 ms sleep then
        // blocks the main thread before the connect controls are reset.
        mVideoPlayerView.onPauseView();
        mVideoPlayerView.close();
        mVideoPlayerView.setOnVidePlayerListener(null);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Leaves the screen looking disconnected: the status strip is hidden and the connect
        // button is shown.
        this.findViewById(R.id.gpcam_status).setVisibility(View.GONE);
        this.findViewById(R.id.gpcam_connect_buttom).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MainApplication mainApplication = (MainApplication) this.getApplication();

        // Which network call runs depends only on the hotspot state at this moment. With the
        // hotspot on, MainApplication.RemoveNetWork is called; otherwise, on Lollipop and later,
        // SetNetWork(false) is called.
        if (WiFiManager.isWiFiApEnabled(GPCamPreviewActivity.this)) {
            mainApplication.RemoveNetWork();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainApplication.SetNetWork(false);
        }

        CamWrapper.getComWrapperInstance().setStatusCallback(this);
        acquireWakeLock();

        mPause = false;
        // Remove-then-send keeps a single device check loop running, because each
        // HANDEL_UPDATE_CHECK_DEVICE reschedules itself every 2 s.
        mHandler.removeMessages(HANDEL_UPDATE_CHECK_DEVICE);
        mHandler.sendEmptyMessage(HANDEL_UPDATE_CHECK_DEVICE);

        mVideoProgress.setVisibility(View.GONE);
        mVideoPlayerView.setOnVidePlayerListener(this);
        mVideoPlayerView.onResumeView();

        // On a live session, queued commands are dropped before startPrevView sends its mode and
        // status requests, and the connect progress bar is shown until the stream starts.
        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
            this.findViewById(R.id.gpcam_connect_provressBar).setVisibility(View.VISIBLE);
            CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
            startPrevView();
        } else {
            this.findViewById(R.id.gpcam_status).setVisibility(View.GONE);
            CamWrapper.getComWrapperInstance().clearStatus();
            connectGPCamServer();
        }

        // Syncs the record buttons' selected state with isRecord, which may still be true from
        // before the pause.
        mHandler.sendEmptyMessage(HANDEL_UPDATE_RECORD);

        // The slider and ADAS panels need a live session; without status 2 both are hidden
        // whatever the static flags say.
        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
            this.findViewById(R.id.light_ll).setVisibility(View.GONE);
            this.findViewById(R.id.adas_just).setVisibility(View.GONE);
        }

        if (!mbOpenLight && !mbOpenSysSound) {
            this.findViewById(R.id.light_ll).setVisibility(View.GONE);
        }

        if (mbGdpyJy) {
            this.findViewById(R.id.adas_just).setVisibility(View.VISIBLE);

            // Posting to mHandler runs the dialog build on a later pass of the main loop, after
            // onResume has returned.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mPopDialog != null && mPopDialog.isShowing()) {
                        mPopDialog.dismiss();
                        mPopDialog = null;
                    }

                    // The image is 360 by 192 dp, converted to pixels with the display density; at
                    // density 3.0 that is 1080 by 576 px. The dialog itself takes seven eighths of
                    // the screen width.
                    float scaleDensity = getResources().getDisplayMetrics().density;

                    LayoutInflater inflater = LayoutInflater.from(GPCamPreviewActivity.this);
                    View view = inflater.inflate(R.layout.dialog_inputimage, null);
                    final TextView okBtView = (TextView) view.findViewById(R.id.dialog_bt1);
                    view.findViewById(R.id.dialog_fbt2).setVisibility(View.GONE);


                    final TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
                    final TextView msgView = (TextView) view.findViewById(R.id.dialog_msg);
                    titleView.setText(R.string.gpcam_adas_line);
                    msgView.setText(R.string.gpcam_adas_line_open);
                    okBtView.setText(R.string.prompt_yes);

                    ImageView imageView = (ImageView) view.findViewById(R.id.input_image);
                    imageView.setBackgroundResource(R.drawable.ic_adas_info);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    layoutParams.height = (int) (192 * scaleDensity);
                    layoutParams.width = (int) (360 * scaleDensity);
                    imageView.setLayoutParams(layoutParams);

                    mPopDialog = new AlertDialog.Builder(GPCamPreviewActivity.this).create();

                    okBtView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mPopDialog.dismiss();
                        }
                    });

                    mPopDialog.show();
                    mPopDialog.setContentView(view);
                    WindowManager.LayoutParams lp = mPopDialog.getWindow().getAttributes();
                    lp.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    mPopDialog.getWindow().setAttributes(lp);
                }
            });
        } else {
            this.findViewById(R.id.adas_just).setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateOrientation(newConfig.orientation);
        if (mPopMenu != null) {
            mPopMenu.dismiss();
        }
    }

    /**
     * Starts the preview handshake: it sets mode 0, waits 100 ms, requests status, then queues
     * HANDEL_PREVIEW_START. That message waits for the status reply before asking for streaming.
     * It is called on the main thread (from onResume, the callbacks and ConnectThread's success
     * post), so the sleep blocks that thread.
     */
    public void startPrevView() {
        CamWrapper.getComWrapperInstance().GPCamSendSetMode(0);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
        mHandler.removeMessages(HANDEL_PREVIEW_START);
        mHandler.sendEmptyMessage(HANDEL_PREVIEW_START);
    }

    /**
     * Does nothing when the session is already at status 2. Otherwise it creates a new
     * ConnectThread each time, because a Java Thread can be started only once; the old one is told
     * to stop first.
     */
    public void connectGPCamServer() {

        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
            return;
        }

        if (mConnectThread != null) {
            mConnectThread.stopThread();
            mConnectThread = null;
        }
        mConnectThread = new ConnectThread();
        mConnectThread.startThread();
    }

    /**
     * Offers to open the hotspot settings. The button in okBtView carries the cancel label and
     * only closes the dialog; the one in cancelBtView carries the open-settings label.
     */
    public void showHotSettingTip() {
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        LayoutInflater inflater = LayoutInflater.from(GPCamPreviewActivity.this);
        View view = inflater.inflate(R.layout.message_dialog, null);
        final TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
        final TextView msgView = (TextView) view.findViewById(R.id.dialog_msg);
        final TextView okBtView = (TextView) view.findViewById(R.id.dialog_bt1);
        final TextView cancelBtView = (TextView) view.findViewById(R.id.dialog_bt2);
        titleView.setText(R.string.device_lookwifiap);
        msgView.setText(R.string.gpcam_hotsetting_tip);
        okBtView.setText(R.string.prompt_cancel);
        cancelBtView.setText(R.string.device_enter_wifiapsettings);

        okBtView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopDialog.dismiss();
            }
        });
        cancelBtView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopDialog.dismiss();

                // First tries the tethering settings screen by its explicit component name. If
                // that launch throws, for example with ActivityNotFoundException on a device
                // without that class, canOpen stays false and the airplane mode settings screen is
                // opened instead.
                boolean canOpen = false;
                try {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
                    startActivity(intent);
                    canOpen = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!canOpen) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mPopDialog = new AlertDialog.Builder(GPCamPreviewActivity.this).create();
        mPopDialog.show();
        mPopDialog.setContentView(view);
        WindowManager.LayoutParams lp = mPopDialog.getWindow().getAttributes();
        lp.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(lp);
    }

    /**
     * dmap maps device keys to addresses. Each row shows the key both in the visible name column
     * and in the hidden column, so the click handler can read the key back from the tapped row and
     * find its address.
     */
    public void showWiFiApListDialog(final HashMap<String, String> dmap) {
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        LayoutInflater inflater = LayoutInflater.from(GPCamPreviewActivity.this);
        View view = inflater.inflate(R.layout.dialog_list_dialog, null);
        final TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
        final TextView msgView = (TextView) view.findViewById(R.id.dialog_msg);
        final TextView okBtView = (TextView) view.findViewById(R.id.dialog_bt1);
        okBtView.setText(R.string.prompt_cancel);

        view.findViewById(R.id.dialog_fbt2).setVisibility(View.GONE);
        titleView.setText(R.string.device_conn_title);
        msgView.setVisibility(View.GONE);

        okBtView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopDialog.dismiss();
            }
        });

        // One row per map entry; HashMap iteration decides the order, so rows are not sorted.
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        for (Entry<String, String> entry : dmap.entrySet()) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", entry.getKey());
            map.put("hide", entry.getKey());
            data.add(map);
        }
        ListView listView = (ListView) view.findViewById(R.id.dialog_list);
        final SimpleAdapter simpleAdapter = new SimpleAdapter(this, data, R.layout.device_dialoglist_previewitem, new String[]{"name", "hide"}, new int[]{R.id.name, R.id.hide});
        listView.setAdapter(simpleAdapter);
        simpleAdapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int arg2, long arg3) {
                String hidestr = ((TextView) view.findViewById(R.id.hide)).getText().toString();
                if (!TextUtils.isEmpty(hidestr)) {
                    for (final Entry<String, String> entry : dmap.entrySet()) {
                        if (hidestr.equals(entry.getKey())) {
                            // Any live session is closed before switching devices. The progress UI
                            // is shown, and after 100 ms the chosen address is stored and a
                            // connection is started. Storing comes first because ConnectThread
                            // begins by pinging getServerAddr.
                            if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
                                mVideoPlayerView.close();
                                CamWrapper.getComWrapperInstance().GPCamDisconnect();
                                CamWrapper.getComWrapperInstance().clearStatus();
                            }
                            mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
                            Message.obtain(mHandler, HANDEL_UPDATE_CONNECTUI, 1, 0).sendToTarget();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("Hz", "set ip " + entry.getValue());
                                    GPCamPreference.get().setServerAddr(entry.getValue());
                                    connectGPCamServer();
                                }
                            }, 100);
                        }
                    }
                }

                mPopDialog.dismiss();
            }
        });
        mPopDialog = new AlertDialog.Builder(GPCamPreviewActivity.this).create();
        mPopDialog.show();
        mPopDialog.setContentView(view);
        WindowManager.LayoutParams lp = mPopDialog.getWindow().getAttributes();
        lp.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(lp);
    }

    /**
     * Points the user to the system Wi-Fi settings. The title is hidden, the help text explains
     * the connection, and the button in cancelBtView opens the settings.
     */
    public void showWiFiSettingTip() {
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }
        LayoutInflater inflater = LayoutInflater.from(GPCamPreviewActivity.this);
        View view = inflater.inflate(R.layout.message_dialog, null);
        final TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
        final TextView msgView = (TextView) view.findViewById(R.id.dialog_msg);
        final TextView okBtView = (TextView) view.findViewById(R.id.dialog_bt1);
        final TextView cancelBtView = (TextView) view.findViewById(R.id.dialog_bt2);
        titleView.setVisibility(View.GONE);
        msgView.setText(R.string.device_conn_help);
        okBtView.setText(R.string.prompt_cancel);
        cancelBtView.setText(R.string.device_enter_wifisettings);

        okBtView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopDialog.dismiss();
            }
        });
        cancelBtView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopDialog.dismiss();

                try {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mPopDialog = new AlertDialog.Builder(GPCamPreviewActivity.this).create();
        mPopDialog.show();
        mPopDialog.setContentView(view);
        WindowManager.LayoutParams lp = mPopDialog.getWindow().getAttributes();
        lp.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(lp);
    }

    /**
     * Lists access points to join, or offers retry and Wi-Fi settings. Rows are built only when
     * dmap holds more than one entry; with zero or one the list stays empty and only the two
     * buttons work.
     */
    public void showWiFiListDialog(final HashMap<String, String> dmap) {
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        LayoutInflater inflater = LayoutInflater.from(GPCamPreviewActivity.this);
        View view = inflater.inflate(R.layout.dialog_list_dialog, null);
        final TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
        final TextView msgView = (TextView) view.findViewById(R.id.dialog_msg);
        final TextView okBtView = (TextView) view.findViewById(R.id.dialog_bt1);
        final TextView cancelBtView = (TextView) view.findViewById(R.id.dialog_bt2);
        titleView.setText(R.string.device_add_title);
        msgView.setText(R.string.device_conn_help);
        cancelBtView.setText(R.string.device_enter_wifisettings);
        okBtView.setText(R.string.device_reconnect);

        cancelBtView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mPopDialog.dismiss();
            }
        });
        okBtView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                connectGPCamServer();
                mPopDialog.dismiss();
            }
        });

        // Rows show the map's values. The click handler maps a value back to its key, and the key
        // is the SSID that gets joined. If two keys share a value, each of them starts its own
        // join thread.
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        if (dmap.size() > 1) {
            for (Entry<String, String> entry : dmap.entrySet()) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", entry.getValue());
                data.add(map);
            }
        }

        ListView listView = (ListView) view.findViewById(R.id.dialog_list);
        final SimpleAdapter simpleAdapter = new SimpleAdapter(this, data, R.layout.device_dialoglist_previewitem, new String[]{"name"}, new int[]{R.id.name});
        listView.setAdapter(simpleAdapter);
        simpleAdapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int arg2, long arg3) {
                String ssid = ((TextView) view.findViewById(R.id.name)).getText().toString();
                if (!TextUtils.isEmpty(ssid)) {
                    for (Entry<String, String> entry : dmap.entrySet()) {
                        if (ssid.equals(entry.getValue())) {
                            final String fssid = entry.getKey();
                            if (!TextUtils.isEmpty(fssid)) {
                                // Joining runs on a background thread because it sleeps while
                                // polling. It queues a connect UI refresh for 500 ms later, adds
                                // the network with a fixed WPA passphrase, checks the current SSID
                                // every 200 ms for up to 31 checks (about 6.2 s), then calls
                                // connectGPCamServer whether or not the join succeeded.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
                                        mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 500);
                                        WiFiManager.addWiFiNetwork(GPCamPreviewActivity.this, fssid, "12345678", WiFiManager.WifiSecurityType.WIFICIPHER_WPA);
                                        int num = 30;
                                        do {
                                            if (num < 0 || fssid.equals(WiFiManager.getSSID(GPCamPreviewActivity.this))) {
                                                break;
                                            }

                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            num--;
                                        }
                                        while (true);

                                        connectGPCamServer();
                                    }
                                }.start();
                            }
                        }
                    }
                }

                mPopDialog.dismiss();
            }
        });
        mPopDialog = new AlertDialog.Builder(GPCamPreviewActivity.this).create();
        mPopDialog.show();
        mPopDialog.setContentView(view);
        WindowManager.LayoutParams lp = mPopDialog.getWindow().getAttributes();
        lp.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(lp);
    }

    /**
     * True only after the status reply has been read and the stream has been opened in the player,
     * that is, once the whole preview handshake has finished.
     */
    public boolean isVideoReady() {
        return _bStatusReading && _bReadPlaying;
    }

    /**
     * Returns false, with a toast, while a recording or snapshot is still being saved; otherwise
     * true.
     */
    public boolean isReadyForChange() {
        if (mbRecordRuuning || mbTakePicRuuning) {
            Toast.makeText(GPCamPreviewActivity.this,
                    R.string.ucam_saveing_photo,
                    Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Switches between fullscreen landscape and portrait with a title bar. The rear inset keeps a
     * 16:9 shape at two fifths of the width in both cases. Only the main frame's height changes:
     * it fills the parent in landscape and is a 16:9 height in portrait.
     */
    public void updateOrientation(int nOrientation) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (nOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
            this.findViewById(R.id.gpcam_title_bar).setVisibility(View.GONE);
            this.findViewById(R.id.gpcam_ctrl_bar_land).setVisibility(View.VISIBLE);
            this.findViewById(R.id.gpcam_view_land).setVisibility(View.GONE);
            RelativeLayout videoFrame = (RelativeLayout) this.findViewById(R.id.gpcam_video_play_bar);
            LinearLayout.LayoutParams fl = (LinearLayout.LayoutParams) videoFrame.getLayoutParams();
            fl.height = LinearLayout.LayoutParams.MATCH_PARENT;
            videoFrame.setLayoutParams(fl);

            View rearfl = this.findViewById(R.id.rear_video_view);
            RelativeLayout.LayoutParams rearflp = (RelativeLayout.LayoutParams) rearfl.getLayoutParams();
            // Worked example for a 1080 px wide screen: the height is 1080*9/16 = 607, then
            // 607*2/5 = 242; the width is 1080*2/5 = 432. Integer division truncates at each step.
            rearflp.height = dm.widthPixels * 9 / 16 * 2 / 5;
            rearflp.width = dm.widthPixels * 2 / 5;
            rearfl.setLayoutParams(rearflp);

        } else if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
            this.findViewById(R.id.gpcam_title_bar).setVisibility(View.VISIBLE);
            this.findViewById(R.id.gpcam_ctrl_bar_land).setVisibility(View.GONE);
            this.findViewById(R.id.gpcam_view_land).setVisibility(View.VISIBLE);
            // The smaller screen side is used, so the value is the same whichever way the metrics
            // report. For 1080 by 1920 the height is 1080*9/16 = 607 px.
            int h = Math.min(dm.heightPixels, dm.widthPixels) * 9 / 16;
            RelativeLayout videoFrame = (RelativeLayout) this.findViewById(R.id.gpcam_video_play_bar);
            LinearLayout.LayoutParams fl = (LinearLayout.LayoutParams) videoFrame.getLayoutParams();
            fl.height = h;
            videoFrame.setLayoutParams(fl);

            View rearfl = this.findViewById(R.id.rear_video_view);
            RelativeLayout.LayoutParams rearflp = (RelativeLayout.LayoutParams) rearfl.getLayoutParams();
            rearflp.height = dm.widthPixels * 9 / 16 * 2 / 5;
            rearflp.width = dm.widthPixels * 2 / 5;
            rearfl.setLayoutParams(rearflp);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.video_view: {
                // Switching needs at least two lenses. The next camtype is chosen from the current
                // m_nCamStatus: 0 gives 3, 1 gives 4, 4 gives 1, and anything else sends 0.
                if (CamWrapper.m_nCamNum < 2) {
                    break;
                }
                long nowtime = System.currentTimeMillis();
                if (nowtime - switchcamtime > 1000) {
                    int camtype = 0;
                    if (CamWrapper.m_nCamStatus == 0) {
                        camtype = 3;
                    } else if (CamWrapper.m_nCamStatus == 1) {
                        camtype = 4;
                    } else if (CamWrapper.m_nCamStatus == 4) {
                        camtype = 1;
                    }

                    byte[] data = CamWrapper.intToByte(camtype);
                    CamWrapper.getComWrapperInstance().GPCamSendSwitch(data, data.length);
                    switchcamtime = nowtime;
                } else {
                    Toast.makeText(GPCamPreviewActivity.this, R.string.prompt_loading, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.rear_video_view: {
                // On the rear view, status 3 maps to camtype 1 and every other status sends 0. The
                // same 1000 ms debounce applies.
                if (CamWrapper.m_nCamNum < 2) {
                    break;
                }
                long nowtime = System.currentTimeMillis();
                if (nowtime - switchcamtime > 1000) {
                    int camtype = 0;
                    if (CamWrapper.m_nCamStatus == 3) {
                        camtype = 1;
                    }

                    byte[] data = CamWrapper.intToByte(camtype);
                    CamWrapper.getComWrapperInstance().GPCamSendSwitch(data, data.length);
                    switchcamtime = nowtime;
                } else {
                    Toast.makeText(GPCamPreviewActivity.this, R.string.prompt_loading, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.gpcam_connect_buttom: {
                connectGPCamServer();
                break;
            }
            case R.id.light_close: {
                mbOpenLight = false;
                mbOpenSysSound = false;
                this.findViewById(R.id.light_ll).setVisibility(View.GONE);
                break;
            }
            case R.id.gpcam_view_porait: {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            }
            case R.id.gpcam_view_land: {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            }
            case R.id.gpcam_settings_ll: {
                // Settings open either when a cached Menu.json exists, which allows opening them
                // offline, or when the session is at status 2.
                if (!new File(MainUtils.getCacheVideoPath(GPCamPreviewActivity.this) + File.separator + "Menu.json").exists()) {
                    if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                        break;
                    }
                }

                try {
                    Intent intent = new Intent();
                    intent.setClass(GPCamPreviewActivity.this, GPCamSettingsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.gpcam_file_enter_ll: {
                // File browsing needs the same guards as the other actions, plus an SD card
                // reported by the camera.
                if (mConnectThread != null && mConnectThread.isRunning()) {
                    Toast.makeText(GPCamPreviewActivity.this, R.string.client_conn_loading, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                    Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_not_connect, Toast.LENGTH_SHORT).show();
                    break;
                }

                if (!isVideoReady()) {
                    break;
                }
                if (!CamWrapper.m_bHasSD) {
                    Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_file_nosd, Toast.LENGTH_SHORT).show();
                    break;
                }


                int nFileActivity = 0;

                // The version code packs a type and a version as type*10000 + version. For
                // example, 11670002 gives type 1167 (0x048f) and version 2, which picks value 1.
                // Version 1 would pick 2, which opens the time-based file list.
                if (CamWrapper.m_iVercode > 0) {
                    int nFirmtyp = CamWrapper.m_iVercode / 10000;
                    int nFirversion = CamWrapper.m_iVercode % 10000;


                    if (nFirmtyp == 0x1097) {
                        nFileActivity = 1;
                    } else if (nFirmtyp == 0x048f) {
                        if (nFirversion == 1) {
                            nFileActivity = 2;
                        } else if (nFirversion == 2) {
                            nFileActivity = 1;
                        }
                    }
                } else {
                    // Without a version code, only a non-H264 camera sets the value to 1. Values 0
                    // and 1 open the same activity, so only value 2 changes the screen that is
                    // opened.
                    if (!CamWrapper.m_bH264) {
                        nFileActivity = 1;
                    }
                }

                Intent intent = new Intent();

                if (nFileActivity == 1) {
                    intent.setClass(GPCamPreviewActivity.this, GpCamFileDownPlayActivity.class);
                } else if (nFileActivity == 2) {
                    intent.setClass(GPCamPreviewActivity.this, GpCamFileTimeActivity.class);
                } else {
                    intent.setClass(GPCamPreviewActivity.this, GpCamFileDownPlayActivity.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(intent);
                break;
            }
            case R.id.gpcam_checkbat10: {
                CamWrapper.getComWrapperInstance().GPCamSendSetCheck10V();
                break;
            }
            case R.id.gpcam_checkbat12: {
                CamWrapper.getComWrapperInstance().GPCamSendSetCheck12V();
                break;
            }
            case R.id.adas_just_ok: {
                mbGdpyJy = false;
                this.findViewById(R.id.adas_just).setVisibility(View.GONE);
                break;
            }
            case R.id.gpcam_takepicture_ll:
            // A snapshot is refused while recording. mbTakePicRuuning blocks repeated taps; the
            // capture reply continues in parsegetStatus mode 2, and HANDEL_UPDATE_PIC_SAVE clears
            // the flag after 15 s if the download never finishes.
            case R.id.gpcam_takepicture_land: {
                if (mConnectThread != null && mConnectThread.isRunning()) {
                    Toast.makeText(GPCamPreviewActivity.this, R.string.client_conn_loading, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                    Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_not_connect, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!isVideoReady() || isRecord()) {
                    break;
                }

                if (CamWrapper.m_bHasSD) {
                    if (mbTakePicRuuning) {
                        Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_saveing_photo, Toast.LENGTH_SHORT).show();
                    } else {
                        mbTakePicRuuning = true;
                        CamWrapper.getComWrapperInstance().GPCamSendCapturePicture();
                        mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_PIC_SAVE, 15000);
                    }
                } else {
                    Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_file_nosd, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.gpcam_takevideo_ll:
            // The same button starts or stops recording. It is ignored while a snapshot download
            // is running, so the two never overlap.
            case R.id.gpcam_takevideo_land: {
                if (mConnectThread != null && mConnectThread.isRunning()) {
                    Toast.makeText(GPCamPreviewActivity.this, R.string.client_conn_loading, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                    Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_not_connect, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!isVideoReady()) {
                    break;
                }

                if (mbTakePicRuuning) {
                    break;
                }

                if (isRecord()) {
                    stopRecord();
                } else {
                    startRecord();
                }
                break;
            }
            case R.id.gpcam_switch_ll: {
                // Any recording is stopped before switching. With one lens this switches between
                // devices; with two or more it switches lenses.
                if (mConnectThread != null && mConnectThread.isRunning()) {
                    Toast.makeText(GPCamPreviewActivity.this, R.string.client_conn_loading, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                    Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_not_connect, Toast.LENGTH_SHORT).show();
                    break;
                }

                if (isRecord()) {
                    stopRecord();
                }

                if (!isVideoReady()) {
                    break;
                }

                // In single-lens mode, the current device is first added to the device list under
                // its saved key, so the list holds it alongside the others.
                if (CamWrapper.m_nCamNum < 2) {
                    String lastdevice = GPCamPreference.get().getGpCamLastDevice();
                    if (!TextUtils.isEmpty(lastdevice)) {
                        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
                            CamWrapper.getComWrapperInstance().addToDeviceList(lastdevice, CamWrapper.m_StreamingIp);
                        }
                    }

                    HashMap<String, String> dmap = CamWrapper.getComWrapperInstance().getDeviceList();
                    // With exactly two devices, the one whose key differs from the last used
                    // device becomes the new server address, and the session is rebuilt. With more
                    // than two a chooser is shown; with fewer, nothing switches.
                    if (dmap.size() == 2) {
                        // the other device in the list, not the last used one
                        String rdeviceid = null;
                        for (Entry<String, String> entry : dmap.entrySet()) {
                            if (!entry.getKey().equals(lastdevice)) {
                                rdeviceid = entry.getKey();
                                break;
                            }
                        }
                        if (rdeviceid != null) {
                            GPCamPreference.get().setServerAddr(dmap.get(rdeviceid));
                            if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
                                mVideoPlayerView.close();
                                CamWrapper.getComWrapperInstance().GPCamDisconnect();
                                CamWrapper.getComWrapperInstance().clearStatus();
                            }
                            mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
                            Message.obtain(mHandler, HANDEL_UPDATE_CONNECTUI, 1, 0).sendToTarget();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connectGPCamServer();
                                }
                            }, 100);

                        }
                    } else if (dmap.size() > 2) {
                        showWiFiApListDialog(dmap);
                    }
                    // The device check loop is restarted at once so the switch button's visibility
                    // follows the list just changed.
                    mHandler.removeMessages(HANDEL_UPDATE_CHECK_DEVICE);
                    mHandler.sendEmptyMessage(HANDEL_UPDATE_CHECK_DEVICE);
                    break;
                }


                long nowtime = System.currentTimeMillis();
                if (nowtime - switchcamtime > 1000) {
                    // The lens cycle here is 0 gives 3, 1 gives 4, 3 gives 1. It differs from the
                    // main-view tap, which maps 4 to 1 instead of 3 to 1.
                    int camtype = 0;
                    if (CamWrapper.m_nCamStatus == 0) {
                        camtype = 3;
                    } else if (CamWrapper.m_nCamStatus == 1) {
                        camtype = 4;
                    } else if (CamWrapper.m_nCamStatus == 3) {
                        camtype = 1;
                    }

                    byte[] data = CamWrapper.intToByte(camtype);
                    CamWrapper.getComWrapperInstance().GPCamSendSwitch(data, data.length);
                    switchcamtime = nowtime;
                } else {
                    Toast.makeText(GPCamPreviewActivity.this, R.string.prompt_loading, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.gpcam_back: {
                // Leaving is blocked while mbSaveRecord shows that a recording is still being
                // written to its file.
                if (mbSaveRecord) {
                    Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_saveing_photo, Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
                break;
            }
            case R.id.gpcam_title_settings: {
                // The menu is rebuilt on every tap. If it ends up empty and the session is not at
                // status 2, only a toast is shown; otherwise the menu is shown, even when empty.
                if (mConnectThread != null && mConnectThread.isRunning()) {
                    Toast.makeText(GPCamPreviewActivity.this, R.string.client_conn_loading, Toast.LENGTH_SHORT).show();
                    break;
                }
                mPopMenu = new PopupMenu(this, mbtSettings);
                Menu menu = mPopMenu.getMenu();
                if (CamWrapper.m_bSsly) {
                    menu.add(0, MENU_SSLY_DP, 0, R.string.gpcam_ssly_dpztt);
                }


                if (menu.size() == 0) {
                    if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                        Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_not_connect, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

                mPopMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case MENU_SSLY_DP: {
                                // Offline, the cached battery file is shown if it exists. Online
                                // with an SD card, a request goes to the camera, and the reply
                                // arrives in parsegetStatus mode 0xFF, id 1, type 3.
                                final String strbatinfo = MainUtils.getCachePath(GPCamPreviewActivity.this) + "/bat_infor.dat";
                                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                                    if (!new File(strbatinfo).exists()) {
                                        Toast.makeText(GPCamPreviewActivity.this, "无数据！", Toast.LENGTH_SHORT).show();
                                    } else {
                                        final byte[] batinfodata = readFile(strbatinfo);
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A null read or a first byte of -1 (0xFF) counts as
                                                // no data. Otherwise the same bytes are written back
                                                // to the cache and passed to the battery screen
                                                // together with their length.
                                                if (batinfodata == null || batinfodata[0] == -1) {
                                                    Toast.makeText(GPCamPreviewActivity.this, "无数据！", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    writeFile(strbatinfo, batinfodata);
                                                    try {
                                                        Intent intent = new Intent();
                                                        intent.setClass(GPCamPreviewActivity.this, GpCamBatteryStatusActivity.class);
                                                        intent.putExtra("data", batinfodata);
                                                        intent.putExtra("datalen", batinfodata.length);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                                                        startActivity(intent);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                            }
                                        });
                                    }
                                } else if (!CamWrapper.m_bHasSD) {
                                    Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_file_nosd, Toast.LENGTH_SHORT).show();
                                } else {
                                    CamWrapper.getComWrapperInstance().GPCamSendGetSslyBattery();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        return true;
                    }
                });

                mPopMenu.show();
                mPopMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu arg0) {
                        mPopMenu = null;
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onStatus(int nStatus, long nValue) {
        switch (nStatus) {
            case 0:
                // The 100 ms delay and the mPause check keep a late event from restarting preview
                // after onPause. At status 2 preview restarts; otherwise the disconnected UI
                // appears 200 ms later.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mPause) {
                            return;
                        }

                        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
                            startPrevView();
                        } else {
                            _bReadPlaying = false;
                            mHandler.removeMessages(HANDEL_PREVIEW_TIMEOUT);
                            mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
                            mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 200);
                        }
                    }
                }, 100);
                break;
            case 1: {
                // Streaming has started, so the preview timeout is cancelled, the status overlay
                // refreshes, the connect controls are hidden (arg1 2), and the firmware check runs
                // 3 s later.
                mHandler.removeMessages(HANDEL_PREVIEW_TIMEOUT);
                mHandler.removeMessages(HANDEL_UPDATE_STATUSVIEW);
                mHandler.sendEmptyMessage(HANDEL_UPDATE_STATUSVIEW);
                mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
                Message.obtain(mHandler, HANDEL_UPDATE_CONNECTUI, 2, 0).sendToTarget();
                mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_GPCAM, 3000);
                break;
            }
            case 3: {
                // A failed open drops the session and shows a toast, then continues into case 2 so
                // the playing flag and connect UI are reset the same way.
                CamWrapper.getComWrapperInstance().GPCamDisconnect();
                CamWrapper.getComWrapperInstance().clearStatus();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GPCamPreviewActivity.this, R.string.client_open_video_failed, Toast.LENGTH_SHORT).show();
                    }
                });
                // fall through
            }
            case 2: {
                // Marks the stream as not playing and shows the connect controls after 500 ms. The
                // empty message has arg1 0, which takes the branch that shows the connect button.
                _bReadPlaying = false;
                mHandler.removeMessages(HANDEL_PREVIEW_TIMEOUT);

                mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
                mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 500);
                break;
            }
            case 5: {
                // The broadcast and toast are posted so they run on the thread that owns mHandler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.britelix.carcamera.ucam_emove.UPDATE_PHOTO");
                        sendBroadcast(intent);
                        Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_saveto_photo, Toast.LENGTH_LONG).show();
                    }
                });
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Reads a whole file into a new array. It returns null if opening or sizing fails; if
     * readFully fails after the array is made, the array is returned partly filled. The cast to
     * int limits the size to Integer.MAX_VALUE bytes.
     */
    public byte[] readFile(String file) {
        RandomAccessFile fof = null;
        byte[] dvrdata = null;
        try {
            fof = new RandomAccessFile(new File(file), "r");
            dvrdata = new byte[(int) fof.length()];
            fof.readFully(dvrdata);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fof != null) {
                try {
                    fof.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return dvrdata;
    }

    /**
     * Overwrites the file from offset 0, then truncates it to data.length. A 100-byte file written
     * with 60 bytes ends up 60 bytes long, with no old tail left. Failures are only printed.
     */
    public void writeFile(String file, byte[] data) {
        RandomAccessFile rfile = null;
        try {
            File ff = new File(file);
            ff.createNewFile();
            rfile = new RandomAccessFile(ff, "rw");
            rfile.write(data);
            rfile.setLength(data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rfile != null)
                    rfile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStatus(int nCmdIndex, int nCmdType, int nCmdMode,
                         int nCmdID, int nDataLen, byte[] pbyData) {
        Message msg = new Message();
        msg.what = HANDEL_PREVIEW_STATUS;
        Bundle bundle = new Bundle();
        bundle.putInt("CmdIndex", nCmdIndex);
        bundle.putInt("CmdType", nCmdType);
        bundle.putInt("CmdMode", nCmdMode);
        bundle.putInt("CmdID", nCmdID);
        bundle.putInt("DataSize", nDataLen);
        bundle.putByteArray("Data", pbyData);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Dispatches on command type, then mode, then id. Type 2 replies feed the preview handshake,
     * device information, snapshot download and battery data; type 3 replies can reset the
     * session. It runs on mHandler's thread, so the sleeps inside it block that thread.
     */
    private void parsegetStatus(Bundle bundle) {
        int nCmdType = bundle.getInt("CmdType");
        int nCmdMode = bundle.getInt("CmdMode");
        int nCmdID = bundle.getInt("CmdID");
        int nDataSize = bundle.getInt("DataSize");
        byte[] byData = bundle.getByteArray("Data");

        switch (nCmdType) {
            case 2: {// get
                switch (nCmdMode) {
                    case 0: {

                        if (nCmdID == 1) {
                            // A nonzero first byte makes the camera switch back to mode 0 and
                            // hides the status strip; a zero byte refreshes the status overlay.
                            if (byData[0] != 0x00) {
                                if (byData[0] != 0x00) {
                                    CamWrapper.getComWrapperInstance().GPCamSendSetMode(0);
                                }
                                this.findViewById(R.id.gpcam_status).setVisibility(View.GONE);
                            } else {
                                mHandler.removeMessages(HANDEL_UPDATE_STATUSVIEW);
                                mHandler.sendEmptyMessage(HANDEL_UPDATE_STATUSVIEW);
                            }

                            // The file name mapping is sent on the first status reply of a
                            // session. The RTSP flag decides which of the two mapping strings is
                            // used.
                            if (!mbUdateStatus) {
                                mbUdateStatus = true;
                                if (CamWrapper.m_bRtsp) {
                                    CamWrapper.getComWrapperInstance().GPCamSetFileNameMapping("A=MOVI,mov;J=PICT,jpg;L=LOCK,mov;S=SOS0,mov");
                                } else {
                                    CamWrapper.getComWrapperInstance().GPCamSetFileNameMapping("A=MOVI,avi;J=PICT,jpg;L=LOCK,avi;S=SOS0,avi");
                                }
                            }
                            // Marking status as read releases HANDEL_PREVIEW_START, which polls
                            // this flag every 500 ms.
                            _bStatusReading = true;

                        } else if (nCmdID == 9) {
                            CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
                        } else if (nCmdID == 8) {

                            mHandler.removeMessages(HANDEL_UPDATE_STATUSVIEW);
                            mHandler.sendEmptyMessage(HANDEL_UPDATE_STATUSVIEW);

                        } else if (nCmdID == 4) {
                            // Id 4 opens the stream URL in the player. The connect UI shows
                            // progress (arg1 1) until onStatus 1 hides it, and _bReadPlaying is
                            // set, which completes isVideoReady.
                            mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
                            Message.obtain(mHandler, HANDEL_UPDATE_CONNECTUI, 1, 0).sendToTarget();
                            mVideoPlayerView.forceopen(CamWrapper.getComWrapperInstance().getStreamingUrl(), CamWrapper.m_bH264);
                            _bReadPlaying = true;
                            mHandler.sendEmptyMessageDelayed(HANDEL_PREVIEW_GETPARAM, 100);
                        } else if (nCmdID == 6) {
                            // The first six bytes form the MAC address, printed as lowercase hex
                            // pairs. It is saved as the last used device, which the device switch
                            // and the hotspot search later look up.
                            if (nDataSize > 5) {
                                String macaddress = String.format("%02x:%02x:%02x:%02x:%02x:%02x", byData[0] & 0xFF, byData[1] & 0xFF, byData[2] & 0xFF, byData[3] & 0xFF, byData[4] & 0xFF, byData[5] & 0xFF);
                                final String lastdevice = GPCamPreference.get().getGpCamLastDevice();
                                if (!TextUtils.isEmpty(macaddress)) {
                                    if (macaddress.equals(lastdevice)) {
                                    }
                                }
                                GPCamPreference.get().setGpCamLastDevice(macaddress);
                            }
                            // After the MAC, NUL-terminated strings start at offset 7: device id,
                            // then firmware, then a 4-byte version code, then serial number. For
                            // example, an id of 3 bytes at 7 to 9 with a NUL at 10 moves startPos
                            // to 11. Each field is read only if its text is not empty.
                            byte[] textb = null;
                            int ntextb = 0;
                            int startPos = 7;
                            int i = startPos;
                            while (i < nDataSize) {
                                if ((byData[i] & 0xFF) == 0x00) {
                                    break;
                                }
                                ntextb++;
                                i++;
                            }
                            if (ntextb > 0) {
                                textb = new byte[ntextb];
                                System.arraycopy(byData, startPos, textb, 0, ntextb);
                                CamWrapper.m_DeviceId = new String(textb);
                                GPCamPreference.get().setGpCamDeviceId(CamWrapper.m_DeviceId);
                                AppPreference.get().setDeviceId(CamWrapper.m_DeviceId);
                                Log.e("Hz-preview", "---- deviceid =  " + CamWrapper.m_DeviceId);
                                startPos += ntextb + 1;
                            }

                            ntextb = 0;
                            i = startPos;
                            while (i < nDataSize) {
                                if ((byData[i] & 0xFF) == 0x00) {
                                    break;
                                }
                                ntextb++;
                                i++;
                            }
                            if (ntextb > 0) {
                                textb = new byte[ntextb];
                                System.arraycopy(byData, startPos, textb, 0, ntextb);
                                CamWrapper.m_Firmware = new String(textb);
                                GPCamPreference.get().setGpCamVersion(CamWrapper.m_Firmware);
                                Log.e("Hz-preview", "---- version =  " + CamWrapper.m_Firmware);
                                startPos += ntextb + 1;
                            }

                            // The version code needs more than four bytes left after startPos.
                            // Reading it moves startPos forward five bytes, past the four code
                            // bytes and one more.
                            if (nDataSize > startPos + 4) {
                                byte[] intb = new byte[4];
                                System.arraycopy(byData, startPos, intb, 0, 4);
                                CamWrapper.m_iVercode = CamWrapper.byteToInt(intb);
                                startPos += 5;
                            }

                            if (nDataSize > startPos) {
                                ntextb = 0;
                                i = startPos;
                                while (i < nDataSize) {
                                    if ((byData[i] & 0xFF) == 0x00) {
                                        break;
                                    }
                                    ntextb++;
                                    i++;
                                }
                                if (ntextb > 0) {
                                    textb = new byte[ntextb];
                                    System.arraycopy(byData, startPos, textb, 0, ntextb);
                                    CamWrapper.m_DeviceSN = new String(textb);
                                    Log.e("Hz-preview", "---- sn =  " + CamWrapper.m_DeviceSN);
                                    startPos += ntextb + 1;
                                }
                            }
                        }
                        break;
                    }
                    // Mode 1 replies only pause the handler thread for 800 ms.
                    case 1: {
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 2: {

                        if (nCmdID == 0x00) {

                            // Id 0 starts the download by asking for the picture header, which
                            // comes back as id 1 with model 0.
                            CamWrapper.getComWrapperInstance().GPCamSendGetCapturePicture(0, 0);
                        } else if (nCmdID == 0x01) {
                            // A reply shorter than ten bytes has no header, so the download state
                            // and the busy flag are reset.
                            if (byData.length < 10) {
                                jpgdata = null;
                                jpgdatalen = 0;
                                mHandler.removeMessages(HANDEL_UPDATE_PIC_SAVE);

                                mbTakePicRuuning = false;
                            } else {
                                // Header layout: bytes 0 and 1 hold the model, and bytes 6 to 9
                                // hold a length. With model 0 the length is the whole picture;
                                // with model 1 it is this chunk, whose data starts at byte 10.
                                int nmodel = 0;
                                byte[] ushort = new byte[2];
                                System.arraycopy(byData, 0, ushort, 0, 2);
                                nmodel = CamWrapper.byteToShort(ushort);

                                int nLen = 0;
                                byte[] buint = new byte[4];
                                System.arraycopy(byData, 6, buint, 0, 4);
                                nLen = CamWrapper.byteToInt(buint);

                                if (nmodel == 0) {
                                    jpgdata = null;
                                    jpgdatalen = 0;

                                    // Allocates the whole picture buffer, requests the first chunk
                                    // from offset 0 and shows the progress bar with a maximum of
                                    // 100.
                                    if (nLen > 0) {
                                        jpgdata = new byte[nLen];
                                        CamWrapper.getComWrapperInstance().GPCamSendGetCapturePicture(1, 0);
                                        Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, 4, 100).sendToTarget();
                                    }
                                } else if (nmodel == 1) {

                                    if (nLen > 0) {
                                        try {
                                            // Appends the chunk at jpgdatalen and reports progress
                                            // in percent. For a 30000-byte picture sent in
                                            // 10000-byte chunks, this gives 33, 66, then 100. A
                                            // chunk that does not fit throws, and the download is
                                            // abandoned with the bar hidden.
                                            System.arraycopy(byData, 10, jpgdata, jpgdatalen, nLen);

                                            jpgdatalen += nLen;
                                            Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, 5, jpgdatalen * 100 / jpgdata.length).sendToTarget();
                                        } catch (Exception e) {
                                            jpgdata = null;
                                            jpgdatalen = 0;
                                            mHandler.removeMessages(HANDEL_UPDATE_PIC_SAVE);

                                            mbTakePicRuuning = false;
                                            Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, 6, 100).sendToTarget();
                                            return;
                                        }
                                    }

                                    if (jpgdata.length == jpgdatalen) {
                                        // Once the buffer is full, the camera is told the transfer
                                        // is done. The picture is saved under a millisecond
                                        // timestamp name, the photo list is told by broadcast, the
                                        // busy flag is cleared and the bar is hidden.
                                        CamWrapper.getComWrapperInstance().GPCamSendGetCapturePicture(2, 0);

                                        long nowtimes = System.currentTimeMillis();
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                                        String dateText = sdf.format(new Date(nowtimes));
                                        final String output_file = MainUtils.getMediaDataPath(GPCamPreviewActivity.this) + File.separator + dateText + ".jpg";

                                        BitmapUtils.savejpgfile(output_file, jpgdata, jpgdata.length);

                                        Intent intent = new Intent("com.britelix.carcamera.ucam_emove.UPDATE_PHOTO");
                                        sendBroadcast(intent);

                                        mHandler.removeMessages(HANDEL_UPDATE_PIC_SAVE);
                                        mbTakePicRuuning = false;
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainUtils.notificationGallery(new File(output_file), GPCamPreviewActivity.this);
                                                Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_saveto_photo, Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, 6, 100).sendToTarget();
                                    } else if (jpgdatalen < jpgdata.length) {
                                        // A short buffer asks for the next chunk starting at the
                                        // byte count received so far.
                                        CamWrapper.getComWrapperInstance().GPCamSendGetCapturePicture(1, jpgdatalen);
                                    } else {
                                        // More bytes than the header announced resets the download
                                        // without saving.
                                        jpgdata = null;
                                        jpgdatalen = 0;
                                        mHandler.removeMessages(HANDEL_UPDATE_PIC_SAVE);
                                        mbTakePicRuuning = false;
                                        Log.e("Hz-preview", "jpgdatalen too --------------" + jpgdatalen);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 3: {

                        break;
                    }
                    case 4: {
                        break;
                    }
                    case 0xFF: {

                        if (nCmdID == 0x00) {

                            int platetyp = 0;

                            byte[] buint = new byte[2];
                            System.arraycopy(byData, 0, buint, 0, 2);
                            platetyp = CamWrapper.byteToShort(buint);

                        } else if (nCmdID == 0x01) {
                            // Battery replies need a 16-byte header; shorter ones are only logged.
                            if (byData.length < 16) {
                                Log.e(TAG, "pbyDatalen = " + byData.length);
                            } else {
                                byte[] shortb = new byte[2];
                                System.arraycopy(byData, 0, shortb, 0, 2);
                                int nTyp = CamWrapper.byteToShort(shortb);
                                switch (nTyp) {
                                    case 1: {
                                        break;
                                    }
                                    case 2: {
                                        // Type 2 refreshes the factory voltage panel and confirms
                                        // the setting with a toast.
                                        mHandler.removeMessages(HANDEL_UPDATE_CHECK_DY);
                                        mHandler.sendEmptyMessage(HANDEL_UPDATE_CHECK_DY);
                                        Toast.makeText(this, "设置成功！", Toast.LENGTH_SHORT).show();
                                        break;
                                    }
                                    case 3: {
                                        // The payload length sits in bytes 12 to 15, and the data
                                        // starts at byte 16. With a 56-byte reply giving size 40,
                                        // the check 40 <= 56-16 passes and bytes 16 to 55 are
                                        // copied.
                                        byte[] intb = new byte[4];
                                        System.arraycopy(byData, 12, intb, 0, 4);
                                        int size = CamWrapper.byteToInt(intb);
                                        if (size > 0 && size <= byData.length - 0x10) {
                                            final String strbatinfo = MainUtils.getCachePath(GPCamPreviewActivity.this) + "/bat_infor.dat";
                                            byte[] batinfodata = new byte[size];
                                            System.arraycopy(byData, 0x10, batinfodata, 0, size);

                                            // Data with a zero first byte, ten bytes or fewer, or
                                            // a zero at index 9 or 10 is replaced by the cached
                                            // file, so a weak reading shows the last good one. A
                                            // good reading overwrites the cache when shown.
                                            int i = batinfodata[0] & 0xFF;
                                            if (i <= 0
                                                    || size <= 10
                                                    || (batinfodata[9] & 0xFF) <= 0
                                                    || (batinfodata[10] & 0xFF) <= 0) {
                                                batinfodata = readFile(strbatinfo);
                                            }
                                            final byte[] fbatinfodata = batinfodata;

                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (fbatinfodata == null || fbatinfodata[0] == -1) {
                                                        Toast.makeText(GPCamPreviewActivity.this, "无数据！", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        writeFile(strbatinfo, fbatinfodata);
                                                        try {
                                                            Intent intent = new Intent();
                                                            intent.setClass(GPCamPreviewActivity.this, GpCamBatteryStatusActivity.class);
                                                            intent.putExtra("data", fbatinfodata);
                                                            intent.putExtra("datalen", fbatinfodata.length);
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                                                            startActivity(intent);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            });

                                        } else {
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(GPCamPreviewActivity.this, "无数据！", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }

                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 3: {// command
                // Command type 3 with id 1 marks playback as stopped.
                if (nCmdID == 1) {
                    _bReadPlaying = false;
                }
                // The result code is little-endian: bytes 0xC0 then 0xFF give 0xC0 + (0xFF << 8) =
                // 0xFFC0. Either 0xFFC0 or 0xFFC1 drops the session state, and the connect UI is
                // refreshed 2 s later unless a connect thread is already running.
                int nret = (byData[0] & 0xFF) + ((byData[1] & 0xFF) << 8);
                switch (nret) {
                    case 0xFFC0:
                    case 0xFFC1: {
                        _bStatusReading = false;
                        _bReadPlaying = false;
                        CamWrapper.getComWrapperInstance().clearStatus();
                        if (mConnectThread == null || !mConnectThread.isRunning()) {
                            mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
                            mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 2000);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Runs one connection attempt off the main thread. It first pings the saved address, then
     * tries hotspot clients or a DVR_ access point, then connects on port 8081 and polls status.
     * It reports success or failure through mHandler; mbExit is checked between steps so
     * stopThread can end it early.
     */
    class ConnectThread extends Thread {
        private boolean mbRunning = false;
        private boolean mbExit = false;

        /**
         * Waits for one child process so the caller can give up after a timeout. exit stays null
         * until waitFor returns.
         */
        private class Worker extends Thread {
            private final Process process;
            private Integer exit;

            private Worker(Process process) {
                this.process = process;
            }

            public void run() {
                try {
                    exit = process.waitFor();
                } catch (InterruptedException ignore) {
                }
            }
        }

        /**
         * Runs a shell command and returns its exit code, or throws TimeoutException if it has not
         * ended within timeout ms. For ping, exit code 0 means a reply came back, so callers treat
         * 0 as reachable.
         */
        public int executeCommandLine(String cmd, long timeout) throws IOException, InterruptedException, TimeoutException {
            Process process = Runtime.getRuntime().exec(cmd);
            Worker worker = new Worker(process);
            Integer value = -1;
            worker.start();

            try {
                worker.join(timeout);
                if (worker.exit != null) {
                    value = worker.exit;
                } else {
                    throw new TimeoutException();
                }
            } catch (InterruptedException ex) {
                worker.interrupt();
                Thread.currentThread().interrupt();
                throw ex;
            } finally {
                // The process is destroyed in every case, so a ping that timed out does not keep
                // running.
                process.destroy();
            }
            return value;
        }

        public void run() {
            // mbRunning is true for the whole run, so onClick and parsegetStatus can tell that a
            // connection attempt is in progress.
            mbRunning = true;
            Log.e("Hz", "ConnectThread ... 0");
            String firstip = "";
            boolean bOk = false;
            boolean bStation = false;
            final HashMap<String, String> resultlist = new HashMap<String, String>();


            mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
            Message.obtain(mHandler, HANDEL_UPDATE_CONNECTUI, 1, 0).sendToTarget();

            {
                // Any previous session is closed first, so status polling below sees only the new
                // connection.
                CamWrapper.getComWrapperInstance().GPCamDisconnect();
                CamWrapper.getComWrapperInstance().clearStatus();
            }

            //connect
            firstip = GPCamPreference.get().getServerAddr();
            // First attempt: up to three pings of the saved address, each with up to 1.5 s to
            // answer. One reply is enough to connect to it directly.
            bOk = false;
            if (!TextUtils.isEmpty(firstip)) {
                int ntry = 3;
                do {
                    if (mbExit) {
                        break;
                    }
                    if (bOk)
                        break;
                    if (ntry > 0) {
                        ntry--;
                    } else {
                        break;
                    }

                    int value = -1;
                    try {
                        value = executeCommandLine("ping -c 1 " + firstip, 1500);
                    } catch (TimeoutException e) {
                        // timed out, treated as unreachable
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (value == 0) {
                        bOk = true;
                        break;
                    }

                } while (true);
            }

            // When the hotspot and Wi-Fi are both on, known device lists decide which one to keep.
            // Known hotspot clients turn Wi-Fi off and the hotspot on; known access points turn
            // the hotspot off and Wi-Fi on. Both blocks can run.
            if (!bOk && !mbExit && WiFiManager.isWiFiApEnabled(GPCamPreviewActivity.this) && WiFiManager.isWiFiEnabled(GPCamPreviewActivity.this)) {
                if (CamWrapper.getComWrapperInstance().getDeviceList().size() > 0) {
                    if (WiFiManager.isWiFiEnabled(GPCamPreviewActivity.this)) {
                        WiFiManager.closeWiFi(GPCamPreviewActivity.this);
                    }
                    if (!WiFiManager.isWiFiApEnabled(GPCamPreviewActivity.this)) {
                        WiFiManager.setWiFiApEnabled(GPCamPreviewActivity.this);
                    }
                }
                if (CamWrapper.getComWrapperInstance().getDeviceApList().size() > 0) {
                    if (WiFiManager.isWiFiApEnabled(GPCamPreviewActivity.this)) {
                        WiFiManager.closeWiFiAp(GPCamPreviewActivity.this);
                    }
                    if (!WiFiManager.isWiFiEnabled(GPCamPreviewActivity.this)) {
                        WiFiManager.openWiFi(GPCamPreviewActivity.this);
                    }
                }
            }

            // Hotspot mode: the camera is expected to be a client of this phone. A network the
            // application is using is released first, with a 1 s pause before searching.
            if (!bOk && !mbExit && WiFiManager.isWiFiApEnabled(GPCamPreviewActivity.this)) {

                MainApplication mainApplication = (MainApplication) GPCamPreviewActivity.this.getApplication();
                if (mainApplication.isUsedNetwork()) {
                    mainApplication.RemoveNetWork();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                HashMap<String, String> dmap = CamWrapper.getComWrapperInstance().getDeviceList();

                // With no known devices, every hotspot client is pinged, and those that answer are
                // collected under their MAC address.
                if (dmap.size() <= 0) {
                    //connect hotip
                    String macaddress = GPCamPreference.get().getGpCamLastDevice();

                    WiFiManager.updateHotIpList();
                    HashMap<String, String> appmap = WiFiManager.getHotIpList();

                    for (Entry<String, String> entry : appmap.entrySet()) {
                        if (mbExit) {
                            break;
                        }

                        String mac = entry.getKey();
                        final String ip = entry.getValue();
                        try {
                            int ret;
                            try {
                                ret = executeCommandLine("ping -c 1 " + ip, 1500);
                            } catch (TimeoutException e) {
                                e.printStackTrace();
                                ret = -1;
                            }
                            if (ret == 0) {
                                resultlist.put(mac, ip);
                            }
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The last used device wins if it answered. Otherwise a single answering
                    // client is used. With several and no match, resultlist stays filled for the
                    // chooser shown on failure.
                    if (resultlist.size() > 0) {
                        for (Entry<String, String> entry : resultlist.entrySet()) {
                            String mac = entry.getKey();
                            if (!TextUtils.isEmpty(macaddress)) {
                                if (macaddress.equals(mac)) {
                                    firstip = entry.getValue();
                                    bOk = true;
                                    break;
                                }
                            }

                        }
                        if (TextUtils.isEmpty(firstip)) {
                            if (resultlist.size() == 1) {
                                Iterator<Map.Entry<String, String>> iter = resultlist.entrySet().iterator();
                                while (iter.hasNext()) {
                                    Map.Entry<String, String> entry = iter.next();
                                    firstip = entry.getValue();
                                    bOk = true;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    //connect ip
                    if (dmap.size() == 1) {
                        // One known device is used without a ping. With several, they are copied
                        // into resultlist so the failure path offers a chooser.
                        Iterator<Map.Entry<String, String>> iter = dmap.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, String> entry = iter.next();
                            firstip = entry.getValue();
                            bOk = true;
                            break;
                        }
                    } else if (dmap.size() > 1) {
                        for (Entry<String, String> entry : dmap.entrySet()) {
                            resultlist.put(entry.getKey(), entry.getValue());
                        }
                    }
                }


            } else if (!bOk && !mbExit) {
                //station
                if (!WiFiManager.isWiFiEnabled(GPCamPreviewActivity.this)) {
                    // Station mode: the phone joins the camera's access point. Wi-Fi is switched
                    // on if needed, and the code then waits up to 30 times 100 ms, about 3 s, for
                    // it to report enabled.
                    WiFiManager.openWiFi(GPCamPreviewActivity.this);
                }

                int nWaitOpneTime = 30;
                do {
                    if (nWaitOpneTime > 0 && !mbExit) {
                        if (WiFiManager.isWiFiEnabled(GPCamPreviewActivity.this)) {
                            break;
                        }
                        nWaitOpneTime--;
                    } else {
                        break;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (true);
                String firstssid = WiFiManager.getSSID(GPCamPreviewActivity.this);
                Log.e("Hz", "cur ssid1 = " + firstssid);
                // The code joins only when not already on a DVR_ network. Known access points come
                // first; otherwise a scan result is awaited.
                if (!mbExit && (TextUtils.isEmpty(firstssid) || !firstssid.startsWith("DVR_"))) {
                    HashMap<String, String> dmap = CamWrapper.getComWrapperInstance().getDeviceApList();
                    if (dmap.size() > 0) {
                        resultlist.putAll(dmap);
                    } else {
                        // The scan list is checked up to ten times, sleeping 400 ms after each
                        // empty result, so the wait lasts at most about 4 s.
                        WiFiManager.scanWifiList(GPCamPreviewActivity.this);

                        List<ScanResult> tmpList = WiFiManager.getWifiList(GPCamPreviewActivity.this);
                        int nWaitScanTime = 10;
                        do {
                            if (nWaitScanTime > 0 && !mbExit) {
                                nWaitScanTime--;
                            } else {
                                break;
                            }

                            if (tmpList.size() == 0) {
                                try {
                                    Thread.sleep(400);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                break;
                            }
                            tmpList = WiFiManager.getWifiList(GPCamPreviewActivity.this);
                        } while (true);

                        for (int i = 0; i < tmpList.size(); i++) {
                            if (mbExit) {
                                break;
                            }
                            ScanResult hotspot = tmpList.get(i);
                            if (TextUtils.isEmpty(hotspot.SSID) || !hotspot.SSID.startsWith("DVR_")) {
                                continue;
                            }
                            // Only SSIDs starting with DVR_ are kept, stored with the SSID as both
                            // key and value.
                            resultlist.put(hotspot.SSID, hotspot.SSID);
                        }
                    }

                    String firstname = "";
                    String mpwd;
                    // Only the first non-empty name is joined, with its saved password. The SSID
                    // is checked every 200 ms for up to 16 checks (about 3.2 s), and then the code
                    // waits another second before the loop exits through the break.
                    if (!mbExit && resultlist.size() > 0) {
                        for (Entry<String, String> entry : resultlist.entrySet()) {
                            firstname = entry.getKey();
                            Log.e("Hz", "connect ssid = " + firstname);
                            if (TextUtils.isEmpty(firstname)) {
                                continue;
                            }
                            mpwd = GPCamPreference.get().getGpWiFiPassWord(firstname);

                            WiFiManager.addWiFiNetwork(GPCamPreviewActivity.this, firstname, mpwd, WiFiManager.WifiSecurityType.WIFICIPHER_WPA);
                            int num = 15;
                            firstssid = WiFiManager.getSSID(GPCamPreviewActivity.this);
                            do {
                                if (num < 0 || mbExit) {
                                    break;
                                }

                                if (firstname.equals(firstssid)) {
                                    break;
                                }

                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                firstssid = WiFiManager.getSSID(GPCamPreviewActivity.this);
                                num--;
                            } while (true);

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }

                Log.e("Hz", " used ssid2 = " + firstssid);
                firstssid = WiFiManager.getSSID(GPCamPreviewActivity.this);
                // The session address is derived only once the phone is actually on a DVR_
                // network. A fixed default is set first and replaced when DHCP has given the phone
                // an address.
                if (!mbExit && !TextUtils.isEmpty(firstssid) && firstssid.startsWith("DVR_")) {

                    WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

                    firstip = "192.168.25.1";
                    int tryipnum = 3;

                    do {
                        if (mbExit) {
                            break;
                        }
                        if (tryipnum > 0) {
                            tryipnum--;
                        } else {
                            break;
                        }

                        if (bOk)
                            break;

                        // Up to three immediate checks, with no wait between them. When the
                        // supplicant state maps to obtaining an address or connected and the
                        // address is nonzero, the address is converted to octets.
                        WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
                        boolean bDhcpOk = (wifiinfo != null
                                && (WifiInfo.getDetailedStateOf(wifiinfo.getSupplicantState()) == NetworkInfo.DetailedState.OBTAINING_IPADDR || WifiInfo.getDetailedStateOf(wifiinfo.getSupplicantState()) == NetworkInfo.DetailedState.CONNECTED));
                        if (bDhcpOk) {
                            int dhcp = wifiinfo.getIpAddress();
                            if (dhcp != 0) {
                                // On little-endian hosts, reversing the bytes puts the first octet
                                // in the most significant byte, so toByteArray returns the octets
                                // in address order. The first three are kept and the last is set
                                // to 1.
                                if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                                    dhcp = Integer.reverseBytes(dhcp);
                                }
                                byte[] quads = BigInteger.valueOf(dhcp).toByteArray();
                                // the device is the .1 host of the assigned subnet
                                firstip = (quads[0] & 0xff) + "." + (quads[1] & 0xff) + "." + (quads[2] & 0xff) + ".1";
                                bOk = true;
                            }
                        }
                    } while (true);

                    // The chosen address gets up to three pings with 500 ms pauses. If none
                    // answers or the thread is stopped, bOk ends false and the failure path runs.
                    if (!TextUtils.isEmpty(firstip)) {
                        int ntry = 3;
                        do {
                            if (mbExit || ntry <= 0) {
                                bOk = false;
                                break;
                            }

                            try {
                                int value = -1;
                                try {
                                    value = executeCommandLine("ping -c 1 " + firstip, 1500);
                                } catch (TimeoutException e) {
                                    // timed out, treated as unreachable
                                }
                                if (value == 0) {
                                    bOk = true;
                                    Log.e("Hz", "ping ip success");
                                    break;
                                }

                                Thread.sleep(500);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            ntry--;
                        } while (true);

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Marks that station mode was tried, which chooses the Wi-Fi style failure
                // messages over the hotspot ones.
                bStation = true;
            }

            Log.e("Hz", "used ip = " + firstip);

            if (bOk && !TextUtils.isEmpty(firstip) && !mbExit) {
                // Clearing mbUdateStatus makes the new session send its file name mapping again on
                // its first status reply.
                mbUdateStatus = false;
                CamWrapper.getComWrapperInstance().setStreamingIp(firstip);
                CamWrapper.getComWrapperInstance().GPCamConnectToDevice(firstip, 8081);
            }


            // Polls status every 200 ms. Statuses 0, 1 and 3 use up one of 20 tries (about 4 s),
            // status 10 fails at once, and status 2 sets up the session and ends the loop. Any
            // other value uses no try.
            int status = 0;
            int nFailCount = 20;
            do {
                if (mbExit) {
                    break;
                }
                if (bOk == false) {
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                status = CamWrapper.getComWrapperInstance().GPCamGetStatus();
                switch (status) {
                    case 0:
                    case 1:
                        nFailCount--;
                        break;
                    case 3:
                        nFailCount--;
                        break;
                    case 2: {
                        // On status 2, the download path is set, then information, user details
                        // (only when signed in) and the time are sent, with 100 ms gaps between
                        // commands.
                        CamWrapper.getComWrapperInstance().SetGPCamSetDownloadPath(MainUtils.getCacheVideoPath(GPCamPreviewActivity.this));
                        CamWrapper.getComWrapperInstance().GPCamGetStatus();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        CamWrapper.getComWrapperInstance().GPCamSendGetInformation();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())) {
                            CamWrapper.getComWrapperInstance().GPCamSendWebUserInfo(AppPreference.get().getUserName(), AppPreference.get().getUserToken(), AppPreference.get().getUserCity());
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        CamWrapper.getComWrapperInstance().GPCamSendUpdateTime();
                        break;
                    }
                    case 10: {
                        nFailCount = 0;
                        break;
                    }
                }

                if (nFailCount <= 0) {
                    bOk = false;
                    break;
                }

            } while (status != 2);

            // Failure clears both device lists and the saved address, so the next attempt starts
            // fresh. After 1.5 s the connect controls are shown again.
            if (!bOk && !mbExit) {
                CamWrapper.getComWrapperInstance().clearDeviceList();
                CamWrapper.getComWrapperInstance().clearDeviceApList();
                GPCamPreference.get().setServerAddr("");
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
                mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 500);
                if (bStation) {

                    // Station failure: on Android 10 and later the Wi-Fi settings tip is shown,
                    // with a GPS toast if location is off. Earlier versions show a chooser for
                    // several access points, the tip when Wi-Fi is off, or a failure toast.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mPause) {
                                return;
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                if (!MainUtils.isGpsEnabled(GPCamPreviewActivity.this)) {
                                    Toast.makeText(GPCamPreviewActivity.this, getResources().getString(R.string.open_gps), Toast.LENGTH_LONG).show();
                                }
                                showWiFiSettingTip();
                            } else if (resultlist.size() > 1) {
                                showWiFiListDialog(resultlist);
                            } else {
                                if (!WiFiManager.isWiFiEnabled(GPCamPreviewActivity.this))
                                    showWiFiSettingTip();
                                else
                                    Toast.makeText(GPCamPreviewActivity.this, getResources().getString(R.string.client_conn_failed), Toast.LENGTH_LONG).show();
                                if (!MainUtils.isGpsEnabled(GPCamPreviewActivity.this)) {
                                    Toast.makeText(GPCamPreviewActivity.this, getResources().getString(R.string.open_gps), Toast.LENGTH_LONG).show();
                                }

                            }
                        }
                    });
                    // The saved Wi-Fi name and password are cleared after a station-mode failure.
                    GPCamPreference.get().setWifiName("");
                    GPCamPreference.get().setWifiPass("");
                } else {
                    // Hotspot failure: several candidates give a chooser. Otherwise two broadcasts
                    // go out and the user gets the hotspot tip when the hotspot is off, or a
                    // waiting toast.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mPause) {
                                return;
                            }
                            if (resultlist.size() > 1) {
                                showWiFiApListDialog(resultlist);
                            } else {
                                sendBroadcast(new Intent("com.britelix.ucam_phone.device.gpcam.ACTION_UPDATE_DATASERVER"));
                                sendBroadcast(new Intent("com.britelix.ucam_phone.device.gpcam.ACTION_UPDATE_EXECIP"));
                                if (!WiFiManager.isWiFiApEnabled(GPCamPreviewActivity.this))
                                    showHotSettingTip();
                                else
                                    Toast.makeText(GPCamPreviewActivity.this, getResources().getString(R.string.client_conn_wait), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            } else {
                // Success stores the working address for next time. Preview starts on the main
                // thread, and the device lists are cleared there too.
                if (!mbExit) {
                    Log.e("Hz", firstip + " success");
                    GPCamPreference.get().setServerAddr(firstip);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startPrevView();
                            CamWrapper.getComWrapperInstance().clearDeviceList();
                            CamWrapper.getComWrapperInstance().clearDeviceApList();
                        }
                    });
                }
            }

            // Whatever the outcome, the device check loop restarts after 2 s, and isRunning turns
            // false only at the very end.
            mHandler.removeMessages(HANDEL_UPDATE_CHECK_DEVICE);
            mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CHECK_DEVICE, 2000);
            mbRunning = false;
        }

        public boolean isRunning() {
            return mbRunning;
        }

        public void stopThread() {
            // Only sets the flag; the thread notices it at its next check.
            mbExit = true;
        }

        public void startThread() {
            // Resets the exit flag before starting; each instance can be started only once.
            mbExit = false;
            start();
        }
    }

    /**
     * The field is created while the activity is being built on the main thread, so the
     * no-argument Handler uses the main looper. Every case below therefore runs on the thread that
     * may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDEL_UPDATE_RECTIME: {
                    // arg1 0 hides the timer and stops its chain. arg1 1 is a tick that carries
                    // the elapsed seconds in arg2 and sends the next tick itself.
                    if (msg.arg1 == 0) {
                        mRecordTime.setVisibility(View.GONE);
                        mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
                    } else if (msg.arg1 == 1) {
                        if (isRecord() == true) {
                            int nTime = msg.arg2;
                            // Recording stops automatically on the tick carrying 16. Ticks start
                            // at 0, so the label shows 0 to 15 first, which is about 16 s at 1000
                            // ms per tick or 19.2 s at 1200 ms.
                            if (nTime > 15) {
                                stopRecord();
                            } else {
                                mRecordTime.setText(getResources().getString(R.string.ucam_recording) + ": " + MainUtils.makeTimeString(GPCamPreviewActivity.this, nTime));
                                if (mRecordTime.getVisibility() != View.VISIBLE) {
                                    mRecordTime.setVisibility(View.VISIBLE);
                                }
                                Message message = Message.obtain();
                                message.what = HANDEL_UPDATE_RECTIME;
                                message.arg1 = 1;
                                message.arg2 = nTime + 1;
                                // H264 recordings tick every 1200 ms; the other path ticks every
                                // 1000 ms.
                                if (CamWrapper.m_bH264) {
                                    mHandler.sendMessageDelayed(message, 1200);
                                } else {
                                    mHandler.sendMessageDelayed(message, 1000);
                                }
                            }
                        } else {
                            mRecordTime.setVisibility(View.GONE);
                            mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
                        }
                    }
                    break;
                }
                case HANDEL_UPDATE_RECORD: {
                    if (isRecord()) {
                        findViewById(R.id.gpcam_takevideo).setSelected(true);
                        findViewById(R.id.gpcam_takevideo_land).setSelected(true);
                    } else {
                        findViewById(R.id.gpcam_takevideo).setSelected(false);
                        findViewById(R.id.gpcam_takevideo_land).setSelected(false);
                    }
                    break;
                }
                case HANDEL_PREVIEW_STATUS: {
                    parsegetStatus(msg.getData());
                    break;
                }
                case HANDEL_PREVIEW_START: {
                    // Waits for the status reply: it re-posts itself every 500 ms until
                    // _bStatusReading is set. It then asks for streaming and gives the stream 6 s
                    // to start before HANDEL_PREVIEW_TIMEOUT resets the flags.
                    if (_bStatusReading) {
                        CamWrapper.getComWrapperInstance().GPCamSendRestartStreaming();
                        mHandler.removeMessages(HANDEL_PREVIEW_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(HANDEL_PREVIEW_TIMEOUT, 6000);
                    } else {
                        mHandler.sendEmptyMessageDelayed(HANDEL_PREVIEW_START, 500);
                    }
                    break;
                }
                case HANDEL_PREVIEW_TIMEOUT: {
                    // The handshake took too long, so both flags are cleared and the connect
                    // controls come back almost at once.
                    _bStatusReading = false;
                    _bReadPlaying = false;

                    mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
                    mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 10);
                    break;
                }
                case HANDEL_UPDATE_RECORD_SAVE: {
                    // Codes 0 to 2 come from the recorder's progress listener (start with a
                    // maximum, update, done), and only they set or clear mbSaveRecord. Codes 4 to
                    // 6 drive the same bar for the snapshot download.
                    if (msg.arg1 == 0) {
                        mVideoProgress.setMax(msg.arg2);
                        mVideoProgress.setProgress(0);
                        mVideoProgress.setVisibility(View.VISIBLE);
                        mbSaveRecord = true;
                    } else if (msg.arg1 == 1) {
                        mVideoProgress.setProgress(msg.arg2);
                    } else if (msg.arg1 == 2) {
                        mVideoProgress.setProgress(msg.arg2);
                        mVideoProgress.setVisibility(View.GONE);
                        mbSaveRecord = false;
                    } else if (msg.arg1 == 4) {
                        mVideoProgress.setMax(msg.arg2);
                        mVideoProgress.setProgress(0);
                        mVideoProgress.setVisibility(View.VISIBLE);
                    } else if (msg.arg1 == 5) {
                        mVideoProgress.setProgress(msg.arg2);
                    } else if (msg.arg1 == 6) {
                        mVideoProgress.setProgress(msg.arg2);
                        mVideoProgress.setVisibility(View.GONE);
                    }
                    break;
                }
                case HANDEL_UPDATE_PIC_SAVE: {
                    // Safety timer for snapshots: it clears the busy flag 15 s after a capture was
                    // requested, in case no final reply arrived.
                    mbTakePicRuuning = false;
                    break;
                }
                case HANDEL_UPDATE_BIND: {
                    // With the hotspot off, the loading dialog is replaced by the hotspot tip.
                    // With it on and no session, a connection is started after 8 s and the loading
                    // dialog is closed.
                    if (!WiFiManager.isWiFiApEnabled(GPCamPreviewActivity.this)) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        showHotSettingTip();
                    } else {
                        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connectGPCamServer();
                                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                }
                            }, 8000);
                        }
                    }
                    break;
                }
                case HANDEL_UPDATE_SETTINGS: {
                    CamWrapper.getComWrapperInstance().GPCamGetStatus();
                    break;
                }
                case HANDEL_UPDATE_GPCAM: {
                    // checked at most once per minute
                    final SharedPreferences sharedPreferences = GPCamPreviewActivity.this.getSharedPreferences(getPackageName() + "_spfupdatetime", Context.MODE_PRIVATE);
                    long oldminitem = sharedPreferences.getLong("checkfirmwaretime", 0);
                    // Time is counted in whole minutes since the epoch. For example 185000 ms and
                    // 239999 ms both give minute 3, so a second run within the same minute stops
                    // here.
                    long nowminitem = System.currentTimeMillis() / (60 * 1000);
                    if (nowminitem == oldminitem) {
                        break;
                    }

                    GPFWUpgradeActivity.GpCamBinInfo gpCamBinInfo = GPFWUpgradeActivity.getBinInfo(MainUtils.getCachePath(GPCamPreviewActivity.this) + "/update_gcam.json");
                    // A newer version for this device id gives a toast pointing to the upgrade
                    // screen. In every other case, the cached firmware file named after the
                    // current firmware is deleted.
                    if (gpCamBinInfo != null && "1".equals(gpCamBinInfo.update) && !TextUtils.isEmpty(CamWrapper.m_DeviceId) && CamWrapper.m_DeviceId.equals(gpCamBinInfo.deviceid)) {
                        if (GPFWUpgradeActivity.checkNewVersion(GPCamPreference.get().getGpCamVersion(), gpCamBinInfo.newversion)) {
                            Toast.makeText(GPCamPreviewActivity.this, "固件存在重要更新， 请进入<设备设置>中点击<固件升级>来升级最新固件！", Toast.LENGTH_LONG).show();
                        } else {
                            String path = MainUtils.getCachePath(GPCamPreviewActivity.this) + "/gpcamver/" + CamWrapper.getComWrapperInstance().getFirmware();
                            File file = new File(path);
                            if (file.exists()) {
                                MainUtils.deleteFile(file);
                            }
                        }
                    } else {
                        String path = MainUtils.getCachePath(GPCamPreviewActivity.this) + "/gpcamver/" + CamWrapper.getComWrapperInstance().getFirmware();
                        File file = new File(path);
                        if (file.exists()) {
                            MainUtils.deleteFile(file);
                        }
                    }

                    // The minute is stored only when update info exists for this device id, so a
                    // missing or mismatched file is checked again on the next run.
                    if (gpCamBinInfo != null && !TextUtils.isEmpty(CamWrapper.m_DeviceId) && CamWrapper.m_DeviceId.equals(gpCamBinInfo.deviceid)) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong("checkfirmwaretime", nowminitem);
                        editor.commit();
                    }

                    break;
                }
                case HANDEL_UPDATE_STATUSVIEW: {

                    // The SD size picks an icon by range: 1 to 8, 11 to 19, 21 to 39, 51 to 69,
                    // 101 to 129 and 201 to 259. Values in the gaps, such as 9, 10, 20 or 45,
                    // match no branch and leave the icon as it was; 0 hides it.
                    if (CamWrapper.m_bHasSD) {
                        if (CamWrapper.m_nSDSize == 0) {
                            mEnterFileSizeView.setVisibility(View.GONE);
                        } else if (CamWrapper.m_nSDSize > 0 && CamWrapper.m_nSDSize < 9) {
                            mEnterFileSizeView.setImageResource(R.drawable.ic_sd_8);
                            mEnterFileSizeView.setVisibility(View.VISIBLE);
                        } else if (CamWrapper.m_nSDSize > 10 && CamWrapper.m_nSDSize < 20) {
                            mEnterFileSizeView.setImageResource(R.drawable.ic_sd_16);
                            mEnterFileSizeView.setVisibility(View.VISIBLE);
                        } else if (CamWrapper.m_nSDSize > 20 && CamWrapper.m_nSDSize < 40) {
                            mEnterFileSizeView.setImageResource(R.drawable.ic_sd_32);
                            mEnterFileSizeView.setVisibility(View.VISIBLE);
                        } else if (CamWrapper.m_nSDSize > 50 && CamWrapper.m_nSDSize < 70) {
                            mEnterFileSizeView.setImageResource(R.drawable.ic_sd_64);
                            mEnterFileSizeView.setVisibility(View.VISIBLE);
                        } else if (CamWrapper.m_nSDSize > 100 && CamWrapper.m_nSDSize < 130) {
                            mEnterFileSizeView.setImageResource(R.drawable.ic_sd_128);
                            mEnterFileSizeView.setVisibility(View.VISIBLE);
                        } else if (CamWrapper.m_nSDSize > 200 && CamWrapper.m_nSDSize < 260) {
                            mEnterFileSizeView.setImageResource(R.drawable.ic_sd_256);
                            mEnterFileSizeView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mEnterFileSizeView.setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.gpcam_status).getVisibility() != View.VISIBLE) {
                        findViewById(R.id.gpcam_status).setVisibility(View.VISIBLE);
                    }

                    {
                        ImageView perrec = (ImageView) findViewById(R.id.gpcam_record_anim);
                        // The recording dot's frame animation is started only when it becomes
                        // visible, so repeated refreshes do not restart it.
                        if (CamWrapper.m_bRecord) {
                            if (perrec.getVisibility() != View.VISIBLE) {
                                perrec.setVisibility(View.VISIBLE);
                                AnimationDrawable framePerBound = (AnimationDrawable) perrec.getDrawable();
                                if (!framePerBound.isRunning()) {
                                    framePerBound.start();
                                }
                            }
                        } else {
                            if (perrec.getVisibility() != View.GONE) {
                                findViewById(R.id.gpcam_record_anim).setVisibility(View.GONE);
                            }
                        }
                    }


                    if (CamWrapper.m_bLocked) {
                        if (mLockView.getVisibility() != View.VISIBLE) {
                            mLockView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mLockView.getVisibility() == View.VISIBLE) {
                            mLockView.setVisibility(View.GONE);
                        }
                    }

                    // Shows the measured voltage with a V suffix while m_bSsly is set; otherwise
                    // the voltage row is hidden.
                    if (CamWrapper.m_bSsly) {
                        findViewById(R.id.gpcam_dy_ll).setVisibility(View.VISIBLE);
                        mDianPingDy.setText(CamWrapper.m_iSslyDy + "V");
                    } else {
                        findViewById(R.id.gpcam_dy_ll).setVisibility(View.GONE);
                    }
                    break;
                }
                case HANDEL_UPDATE_CONNECTUI: {

                    findViewById(R.id.gpcam_status).setVisibility(View.GONE);
                    if (msg.arg1 == 1) {
                        findViewById(R.id.gpcam_connect_provressBar).setVisibility(View.VISIBLE);
                        findViewById(R.id.gpcam_connect_buttom).setVisibility(View.VISIBLE);
                        mHandler.removeMessages(HANDEL_UPDATE_STATUSVIEW);
                        mHandler.sendEmptyMessage(HANDEL_UPDATE_STATUSVIEW);
                    } else if (msg.arg1 == 2) {
                        findViewById(R.id.gpcam_connect_provressBar).setVisibility(View.GONE);
                        findViewById(R.id.gpcam_connect_buttom).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.gpcam_connect_provressBar).setVisibility(View.GONE);
                        findViewById(R.id.gpcam_connect_buttom).setVisibility(View.VISIBLE);
                        mHandler.removeMessages(HANDEL_UPDATE_STATUSVIEW);
                        mHandler.sendEmptyMessage(HANDEL_UPDATE_STATUSVIEW);
                    }

                    mHandler.removeMessages(HANDEL_UPDATE_CHECK_DY);
                    mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CHECK_DY, 500);
                    break;
                }
                case HANDEL_UPDATE_CHECK_DY: {
                    if (!CamWrapper.m_bSICAFactory) {
                        findViewById(R.id.gpcam_batcheck_ll).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.gpcam_batcheck_ll).setVisibility(View.VISIBLE);
                        TextView idview = (TextView) findViewById(R.id.device_id);
                        idview.setText(CamWrapper.getComWrapperInstance().getDeviceId());
                        TextView verview = (TextView) findViewById(R.id.device_version);
                        verview.setText(CamWrapper.getComWrapperInstance().getFirmware());
                        TextView sslyview = (TextView) findViewById(R.id.device_dystatus);

                        // The calibration warning appears only when m_bSsly is set and the voltage
                        // is at most 10.1.
                        if (!CamWrapper.m_bSsly || CamWrapper.m_iSslyDy > 10.1f) {
                            sslyview.setVisibility(View.GONE);
                        } else {
                            sslyview.setVisibility(View.VISIBLE);
                            sslyview.setText("-电压未校准-");
                        }

                    }
                    break;
                }
                case HANDEL_UPDATE_CHECK_DEVICE: {
                    // Runs every 2 s while resumed. With several lenses it shows the rear view and
                    // the switch button; with one it shows the switch button only when the device
                    // list holds more than one device, after adding the current device.
                    if (CamWrapper.getComWrapperInstance().getCamNum() > 1) {
                        findViewById(R.id.rear_video_view).setVisibility(View.VISIBLE);
                        findViewById(R.id.gpcam_switch_ll).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.rear_video_view).setVisibility(View.GONE);

                        String lastdevice = GPCamPreference.get().getGpCamLastDevice();
                        if (!TextUtils.isEmpty(lastdevice)) {
                            if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
                                CamWrapper.getComWrapperInstance().addToDeviceList(lastdevice, CamWrapper.m_StreamingIp);
                            }
                        }

                        if (CamWrapper.getComWrapperInstance().getDeviceList().size() > 1) {
                            findViewById(R.id.gpcam_switch_ll).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.gpcam_switch_ll).setVisibility(View.GONE);
                        }

                    }

                    mHandler.removeMessages(HANDEL_UPDATE_CHECK_DEVICE);
                    mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CHECK_DEVICE, 2000);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Snapshot download buffer and the number of bytes received so far. The header reply sets
     * their size, and every completion or reset sets them back to null and 0.
     */
    private byte[] jpgdata = null;
    private int jpgdatalen = 0;
    /**
     * True from the capture request until the download ends, fails or the 15 s timer fires. It
     * blocks a second capture and any recording.
     */
    public boolean mbTakePicRuuning = false;

    /**
     * mbExitRecord tells the two capture threads in takeRecord to stop. mbRecordRuuning is what
     * isRecord returns on the non-H264 path. mbSaveRecord is true while the recorder reports that
     * it is writing the file.
     */
    private boolean mbExitRecord = false;
    public boolean mbRecordRuuning = false;
    public boolean mbSaveRecord = false;

    /**
     * Records the non-H264 stream on a background thread. It grabs decoded frames from the player
     * and microphone audio into an MP4 through VideoRecorder, and it returns only after stopRecord
     * sets mbExitRecord and both capture threads have ended.
     */
    public void takeRecord() {
        mbExitRecord = false;
        mHandler.sendEmptyMessage(HANDEL_UPDATE_RECORD);
        new Thread() {
            @Override
            public void run() {
                mbRecordRuuning = true;
                // Nothing is recorded unless the player is playing; the thread then just resets
                // the button state and ends.
                if (mVideoPlayerView.isPlay()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.gpcam_takevideo).setSelected(true);
                            findViewById(R.id.gpcam_takevideo_land).setSelected(true);
                        }
                    });
                    long nowtimes = System.currentTimeMillis();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                    String dateText = sdf.format(new Date(nowtimes));
                    final String output_file = MainUtils.getMediaDataPath(GPCamPreviewActivity.this) + File.separator + "fast" + dateText + ".mp4";

                    final File f = new File(output_file);
                    if (f.exists()) {
                        f.delete();
                    }

                    // A first frame is fetched to learn the width and height in m_swht. Without
                    // one (len 0 or less), nothing is recorded.
                    m_datasavenum = 0;
                    int len = mVideoPlayerView.getVideoData(m_sdata, m_swht);
                    if (len > 0) {
                        // Audio is mono 16-bit PCM at 44100 Hz with the smallest buffer the
                        // platform allows. Recording starts only if the AudioRecord initialised.
                        int AudioBufSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        final AudioRecord audioRecord =
                                new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioBufSize);

                        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                            audioRecord.startRecording();
                        }

                        final VideoRecorder vrecord = new VideoRecorder();
                        boolean ret = vrecord.saveMp4Begin(output_file, 500 * 1024, m_swht[0], m_swht[1], 64000, AUDIO_SAMPLE_RATE, 1);
                        if (ret) {
                            vrecord.setProcessListener(mRecorderProcessListener);


                            // Reads 2048-byte blocks (1024 samples, about 23 ms) and passes each
                            // one to the recorder until mbExitRecord is set.
                            Thread threadaudio = new Thread() {
                                @Override
                                public void run() {
                                    byte[] buffer = new byte[2048];
                                    while (!mbExitRecord) {
                                        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                                            int bufferReadResult = audioRecord.read(buffer, 0, 2048);
                                            if (AudioRecord.ERROR_INVALID_OPERATION != bufferReadResult) {
                                                vrecord.saveMp4Frame(buffer, bufferReadResult, VideoRecorder.TYPE_PCM, 0, 0);
                                            }
                                        }
                                    }

                                }
                            };

                            // Writes a frame every 40 ms, about 25 per second. When the player has
                            // no new frame, the last size is reused so the timeline keeps its
                            // pace. m_datasavenum counts the loops.
                            Thread threadVideo = new Thread() {
                                @Override
                                public void run() {
                                    int size = 0;
                                    while (!mbExitRecord) {
                                        int isize = mVideoPlayerView.getVideoData(m_sdata, m_swht);
                                        if (isize > 0) {
                                            vrecord.saveMp4Frame(m_sdata, isize, m_swht[2] + VideoRecorder.TYPE_JPEG, m_swht[0], m_swht[1]);
                                            size = isize;
                                        } else {
                                            vrecord.saveMp4Frame(m_sdata, size, m_swht[2] + VideoRecorder.TYPE_JPEG, m_swht[0], m_swht[1]);
                                        }

                                        try {
                                            Thread.sleep(40);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        m_datasavenum++;
                                    }
                                }
                            };


                            // Starts the one-second timer at 0; its sixteenth tick stops the
                            // recording.
                            mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
                            Message message = Message.obtain();
                            message.what = HANDEL_UPDATE_RECTIME;
                            message.arg1 = 1;
                            message.arg2 = 0;
                            mHandler.sendMessage(message);

                            threadVideo.start();
                            threadaudio.start();

                            // Waits for both capture threads to see mbExitRecord before the file
                            // is finished.
                            try {
                                threadaudio.join();
                                threadVideo.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // More than 100 frames, about 4 s or more, keeps the file and
                            // announces it. Shorter clips are finished with true and deleted one
                            // second later.
                            if (m_datasavenum > 100) {
                                vrecord.saveMp4Finish(false);

                                Intent intent = new Intent("com.britelix.carcamera.ucam_emove.UPDATE_PHOTO");
                                sendBroadcast(intent);

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainUtils.notificationGallery(f, GPCamPreviewActivity.this);
                                        Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_saveto_photo, Toast.LENGTH_SHORT).show();
                                    }
                                });

                            } else {
                                vrecord.saveMp4Finish(true);
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (f.exists()) {
                                    f.delete();
                                }
                            }
                        }

                        // The microphone is stopped only if it was initialised, but it is released
                        // in every case.
                        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                            audioRecord.stop();
                        }
                        audioRecord.release();
                    }
                }
                // Resets the record buttons on the main thread whatever happened to the clip.
                mHandler.sendEmptyMessage(HANDEL_UPDATE_RECORD);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.gpcam_takevideo).setSelected(false);
                        findViewById(R.id.gpcam_takevideo_land).setSelected(false);
                    }
                });
                mbRecordRuuning = false;
            }
        }.start();
    }

    /**
     * Forwards recorder progress types 0, 1 and 2 as HANDEL_UPDATE_RECORD_SAVE codes with the same
     * numbers, so the handler can show, update and hide the save progress bar.
     */
    private OnProcessListener mRecorderProcessListener = new OnProcessListener() {
        @Override
        public void onProccess(int nType, int nValue) {
            switch (nType) {
                case 0: {
                    Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, nType, nValue).sendToTarget();
                    break;
                }
                case 1: {
                    Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, nType, nValue).sendToTarget();
                    break;
                }
                case 2: {
                    Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, nType, nValue).sendToTarget();
                    break;
                }
                default:
                    break;
            }
        }
    };

    private static final int AUDIO_SAMPLE_RATE = 44100;
    /**
     * m_sdata is a 640*480 = 307200-byte frame buffer shared by both frame grabs. m_swht receives
     * the width, height and a type value that is added to TYPE_JPEG.
     */
    private byte[] m_sdata = new byte[640 * 480];
    private int[] m_swht = new int[3];
    private int m_datasavenum = 0;

    /**
     * Plays a sound, waits 500 ms, then starts recording. With H264 the player writes a 1280 by
     * 720 MP4 itself while a thread feeds it microphone audio. Otherwise takeRecord runs, but only
     * if no recording is in progress.
     */
    public void startRecord() {
        if (CamWrapper.m_bH264) {
            SoundUtils.get().play_d();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            long nowtimes = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
            String dateText = sdf.format(new Date(nowtimes));
            final String output_file = MainUtils.getMediaDataPath(GPCamPreviewActivity.this) + File.separator + dateText + ".mp4";

            final File f = new File(output_file);
            if (f.exists()) {
                f.delete();
            }

            int AudioBufSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            final AudioRecord audioRecord =
                    new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioBufSize);

            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.startRecording();
            }

            // mbh264AudioExit must be false before the thread starts; stopRecord sets it to true
            // to end the thread, which then stops and releases the microphone.
            mbh264AudioExit = false;
            Thread audioThread = new Thread() {
                @Override
                public void run() {
                    byte[] buffer = new byte[2048];
                    while (!mbh264AudioExit) {
                        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                            int bufferReadResult = audioRecord.read(buffer, 0, 2048);
                            if (AudioRecord.ERROR_INVALID_OPERATION != bufferReadResult) {
                                mVideoPlayerView.SaveMp4Audio(buffer, bufferReadResult);
                            }
                        }
                    }
                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        audioRecord.stop();
                    }
                    if (audioRecord != null) {
                        audioRecord.release();
                    }
                }
            };

            // The H264 path uses the same 16-tick timer, so it also stops itself automatically.
            mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
            Message message = Message.obtain();
            message.what = HANDEL_UPDATE_RECTIME;
            message.arg1 = 1;
            message.arg2 = 0;
            mHandler.sendMessage(message);

            mVideoPlayerView.SaveMp4(output_file, 500 * 1024, 1280, 720, 64000, AUDIO_SAMPLE_RATE, 1, true);
            audioThread.start();
        } else {
            if (!isRecord()) {
                SoundUtils.get().play_d();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                takeRecord();
            }
        }
    }

    public void stopRecord() {
        // The H264 path ends the audio thread, tells the player to finish its file with 10 passed
        // in, then beeps and hides the timer. The other path sets mbExitRecord once; a second tap
        // while that recording is still finishing only shows a toast.
        if (CamWrapper.m_bH264) {
            mbh264AudioExit = true;
            mVideoPlayerView.StopSaveMp4(10);
            SoundUtils.get().play_d();

            mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
            Message message = Message.obtain();
            message.what = HANDEL_UPDATE_RECTIME;
            message.arg1 = 0;
            message.arg2 = 0;
            mHandler.sendMessage(message);
        } else {
            if (!isRecord()) {
                return;
            }
            if (mbExitRecord) {
                Toast.makeText(GPCamPreviewActivity.this, R.string.ucam_saveing_photo, Toast.LENGTH_SHORT).show();
            } else {
                mbExitRecord = true;
                SoundUtils.get().play_d();

                mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
                Message message = Message.obtain();
                message.what = HANDEL_UPDATE_RECTIME;
                message.arg1 = 0;
                message.arg2 = 0;
                mHandler.sendMessage(message);
            }
        }

    }

    /**
     * Recording state comes from the player's own saving flag on the H264 path, and from the
     * takeRecord thread's flag otherwise.
     */
    public boolean isRecord() {
        if (CamWrapper.m_bH264) {
            return mVideoPlayerView.IsSaveMp4();
        } else {
            return mbRecordRuuning;
        }
    }

    private boolean mbh264AudioExit = false;

    @Override
    public void onHeartStatus(int status) {
        switch (status) {
            case 0: {
                mVideoPlayerView.close();
                mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
                mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 1000);
                break;
            }
            case 1: {
                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
                    startPrevView();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Because super.onSaveInstanceState is not called, the framework keeps no view state, so a
     * recreated activity starts from onCreate's defaults.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // instance state is deliberately not saved
    }

}
