/*
 * Lists the files recorded on a connected camera along a time line, and lets the user play, save,
 * lock or delete each one. Camera replies arrive through onStatus, which repackages them as
 * HANDEL_GET_FILE messages so that parsegetFiles handles them on mHandler's thread. There, CmdID
 * 13 sets the time line range, 14 and 15 fill the time line and the grid, 16 attaches thumbnails,
 * and 17 reports raw-data progress and completion. Playing and saving share one transfer, tracked
 * by the static m_i32DownlaodStatus together with mbDownPlay, which decides whether a finished
 * file is played or copied to the media folder. Before each new camera request, callers run
 * stopPlayCurFile and wait the delay it returns, so an aborted transfer has time to wind down.
 * ThumbThread requests missing thumbnails in the background, but pauses while a transfer is
 * pending or the activity is paused.
 */
package com.britelix.ucam_tbtx.device.gpcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_tbtx.AppPreference;
import com.britelix.ucam_tbtx.MainApplication;
import com.britelix.ucam_tbtx.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.video.VideoPlayerView;
import com.britelix.view.TLView;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Listens to TLView scrolling, to the back button's clicks, and to both CamWrapper callbacks:
 * heartbeat status, which can close the screen, and command replies, which drive all list,
 * thumbnail and transfer updates.
 */
public class GpCamFileTimeActivity extends Activity implements TLView.OnValueChangeListener,
        View.OnClickListener, CamWrapper.CamWrapperHeartStatusCallback,
        CamWrapper.CamWrapperStatusCallback {

    //GridView
    private GridView mGridView;
    /**
     * Holds only the items near the TLView middle time, as returned by mTLView.getDatas; grid
     * positions, context menu positions and mCurPlayId all index into it, and replies for CmdID 16
     * and 17 find their item here through getItemFormId.
     */
    private GPCamFileListAdapter mFileListAdapter;

    //日期栏
    private TLView mTLView;
    /**
     * Shows the start and end strings from onMiddleTime; it is visible only between onTouchDown
     * and onTouchUp.
     */
    private TextView mToastView;
    /**
     * The loading dialog opened by showOptDialog, which starts out non-cancelable; hideOptDialog
     * closes it when a file list reply or a CmdType 3 reply with CmdMode 3 arrives.
     */
    private AlertDialog m_Dialog;

    /**
     * Set in onPause and cleared in onResume; while it is true, ThumbThread stops its scan, and
     * any thumbnail reply aborts its command instead of being stored.
     */
    private boolean bIsStopUpdateThumbnail = false;
    /**
     * True from the moment a raw-data transfer is requested until it completes or fails;
     * ThumbThread breaks out of its scan while it is set, so that no thumbnail request is queued
     * behind the transfer.
     */
    private boolean m_bPendingGetThumbnail = false;

    //播放界面
    private boolean _bSetRestartStreamingDone = false;
    /**
     * Third condition of isVideoReady; nothing in this class sets it to true.
     */
    private boolean _bReadPlaying = false;

    /**
     * One of the DownloadFlag_ values: Init when raw data is requested, Downloading once progress
     * arrives, Stopping once an abort has been sent, and Completed when the transfer ends or
     * fails. Being static, it is shared by every instance of this activity.
     */
    private static int m_i32DownlaodStatus = GpCamFileTimeActivity.DownloadFlag_Completed;

    /**
     * Displays picture files; it is visible only when the selected item is not a video.
     */
    private ImageView mImagePreView;

    private VideoPlayerView mVideoPlayerView;
    /**
     * Kept so that onResume can reattach the same listener, since onPause sets the player's
     * listener to null.
     */
    private VideoPlayerView.OnVidePlayerListener mPlayerListener;


    //下载界面
    private boolean mbDownPlay = false;
    /**
     * The selected item's mDuration; the progress estimate multiplies it by 1000 before comparing
     * it with the player's getDuration.
     */
    private int mCurPlayDuration = 0;
    /**
     * The selected item's mSize, the unit the cache check compares with file length divided by
     * 1024; it also picks which start-up thresholds apply.
     */
    private long mCurPlaySize = 0;
    /**
     * Estimated total size that corresponds to the duration the player reports; 0 means not yet
     * estimated, and it is reset to 0 for each new play request.
     */
    private long mCurDownSize = 0;
    /**
     * Grid position of the item whose raw data is being fetched for playback, or -1 before any
     * playback; lock and download requests compare their position with it.
     */
    private int mCurPlayId = -1;
    /**
     * Cache file the playback transfer writes into; stopPlayCurFile deletes it when a transfer is
     * cut short before completion.
     */
    private String mDownPlayPath = null;
    /**
     * True when the file being fetched for playback is not a video; its progress replies are
     * ignored, and the picture is shown only on completion.
     */
    private boolean mbPlayJpeg = false;
    /**
     * Set by onPause and onBackPressed so that late progress replies no longer open or drive the
     * player; cleared when a new playback transfer starts.
     */
    private boolean mbExitDownPlay = false;

    //文件列表点击事件的同步性
    private boolean mbDoneSelect = false;

    /**
     * Set when a completion reply arrives and cleared on each progress reply; while it is set,
     * stopping or cancelling keeps the finished cache file instead of deleting it.
     */
    private boolean bIsCopingFile = false;

    /**
     * Created anew by each showDownDialog call; progress replies write percentages from 0 to 100
     * into it.
     */
    private ProgressBar mDownDialogProgress;

    /**
     * Shows the transfer speed followed by the downloading label while a save is running.
     */
    private TextView mDownDialogText;

    /**
     * Either the custom progress dialog from showDownDialog or, for a file already cached, a plain
     * ProgressDialog from downFile; completion, cancel and error replies dismiss it and set it to
     * null.
     */
    private AlertDialog mDownDialog;
    /**
     * Cache path of the file being saved; the cancel button deletes it unless the transfer already
     * completed.
     */
    private String mDownPath = null;

    /**
     * The current confirmation dialog for download or delete; each new one first dismisses the old
     * one, and onPause dismisses it and sets it to null.
     */
    private AlertDialog mPopDialog = null;

    /**
     * Background thumbnail requester; a new instance is created on each start, because a Java
     * thread can be started only once.
     */
    private ThumbThread mThumbThread;

    /**
     * True until the first onResume has run; only that resume switches the camera mode and asks
     * for the file time range.
     */
    private boolean mbFirstCreate = true;

    /**
     * Begin and end indices and times from the CmdID 13 reply; the times use the "20yy-MM-dd
     * HH:mm:ss" text built there and bound the time line through setMinMaxTime.
     */
    private int mBeginIndex;
    private String mBeginTime;
    private int mEndIndex;
    private String mEndTime;
    /**
     * When true, the delayed runnable in showOptDialog leaves the loading dialog non-cancelable.
     */
    private boolean m_bDismiss = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so the custom title feature is
        // requested first and its layout is applied through setFeatureInt once content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gp_cam_file_time);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        // Registers the activity in the app's activity list; onDestroy removes it again.
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this,
                getResources().getColor(R.color.app_style_bg));
        ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
        findViewById(R.id.app_back).setOnClickListener(this);
        ImageView showMenuTV = (ImageView) findViewById(R.id.app_menu);
        // The menu icon stays visible only when CamWrapper.m_bSupportCamNum is set.
        if (!CamWrapper.m_bSupportCamNum) {
            showMenuTV.setVisibility(View.GONE);
        }
        // Applies the portrait sizing at once, so the video bar gets its 9:16 height before any
        // configuration change arrives.
        updateOrientation(Configuration.ORIENTATION_PORTRAIT);

        //播放界面
        mImagePreView = (ImageView) findViewById(R.id.file_image_view);
        mVideoPlayerView = (VideoPlayerView) findViewById(R.id.file_video_view);
        // Player set up for this screen; the listener object is stored in mPlayerListener so that
        // resume can restore it after pause clears it.
        mVideoPlayerView.initVideoView(false);
        mVideoPlayerView.initCtrlView(true, true, true, true);
        mVideoPlayerView.setOnVidePlayerListener(mPlayerListener = new VideoPlayerView.OnVidePlayerListener() {
            @Override
            public void onStatus(int status, long value) {
                // Player status codes: 10000 shows the download button overlay; 10001 closes the
                // player and returns to portrait; 10002 does the same only when the player is not
                // in replay mode.
                switch (status) {
                    case 10000: {
                        findViewById(R.id.playview_dowanload).setVisibility(View.VISIBLE);
                    }
                    break;
                    case 10001: {
                        mVideoPlayerView.close();
                        setRequestedOrientation(ActivityInfo
                                .SCREEN_ORIENTATION_PORTRAIT);
                        mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
                    }
                    break;
                    case 10002: {
                        if (!mVideoPlayerView.isRePlay()) {
                            mVideoPlayerView.close();
                            setRequestedOrientation(ActivityInfo
                                    .SCREEN_ORIENTATION_PORTRAIT);
                            mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
                        }
                    }
                    break;
                }
            }
        });
        mVideoPlayerView.setOnCtrlListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Control clicks: video_maxcanale returns to portrait, video_maxplay toggles
                // between portrait and landscape, and video_play toggles play and pause only while
                // a file is open.
                switch (v.getId()) {
                    case R.id.video_maxcanale: {
                        setRequestedOrientation(ActivityInfo
                                .SCREEN_ORIENTATION_PORTRAIT);
                        mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
                    }
                    break;
                    case R.id.video_maxplay: {
                        // Any orientation other than landscape or portrait, such as undefined,
                        // leaves the screen unchanged.
                        int orientation = getResources().getConfiguration().orientation;
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo
                                    .SCREEN_ORIENTATION_PORTRAIT);
                            mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
                        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo
                                    .SCREEN_ORIENTATION_LANDSCAPE);
                            mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_LANDSCAPE);
                        }
                    }
                    break;
                    case R.id.video_play: {
                        if (mVideoPlayerView.isOpen()) {
                            if (!mVideoPlayerView.isPlay()) {
                                mVideoPlayerView.play();
                            } else {
                                mVideoPlayerView.pause();
                            }
                        }
                    }
                    break;
                }
            }
        });


        mToastView = (TextView) findViewById(R.id.toast);
        mTLView = (TLView) findViewById(R.id.TLView);
        mTLView.setOnValueChangeListener(this);
        mGridView = (GridView) findViewById(R.id.file_grid);
        mFileListAdapter = new GPCamFileListAdapter(this, 1);
        mGridView.setAdapter(mFileListAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long l) {
                // A tap that arrives while the previous selection is still being handled only
                // shows a toast, so two transfers are never started from rapid taps.
                if (mbDoneSelect) {
                    Toast.makeText(GpCamFileTimeActivity.this, R.string.gpcam_play_noopt,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                mbDoneSelect = true;
                playCurFile(position);
            }
        });
        mGridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // A long press outside an item, or an item the adapter cannot return, produces no
                // menu; otherwise open, download and delete are always offered, and lock is
                // offered only for videos.
                AdapterView.AdapterContextMenuInfo info =
                        (AdapterView.AdapterContextMenuInfo) menuInfo;
                int position = -1;
                if (info != null) {
                    position = info.position;
                }
                if (position == -1) {
                    return;
                }

                GPCamFileListItem fileinfo = mFileListAdapter.getItem(position);

                if (fileinfo == null) {
                    return;
                }

                menu.add(0, MENU_OPEN, 0, R.string.file_open).setOnMenuItemClickListener
                        (mListMenuItemClick);
                menu.add(0, MENU_DOWN, 0, R.string.file_down).setOnMenuItemClickListener
                        (mListMenuItemClick);
                menu.add(0, MENU_DELETE, 0, R.string.file_delete).setOnMenuItemClickListener
                        (mListMenuItemClick);
                if (fileinfo.isVideo()) {
                    menu.add(0, MENU_LOCK, 0, R.string.file_lock).setOnMenuItemClickListener
                            (mListMenuItemClick);
                }
            }
        });
        // Marks the camera mode switch as outstanding; this flag is static and is cleared only
        // when a reply with CmdID 0 arrives. Until then, back presses are ignored and isVideoReady
        // and isDownReady return false.
        mbSetModeDone = true;
        // The empty-list notice stays hidden until a HANDEL_LOADDIALOG message finds the adapter
        // empty.
        findViewById(R.id.file_nofile).setVisibility(View.GONE);
        mbFirstCreate = true;
    }


    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && configuration.fontScale > 1.0f) {
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // From API 26 on, the base context is replaced by a configuration context with font scale
        // 1.0, so every resource lookup through this activity ignores the user's font size
        // setting.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration overrideConfiguration =
                    newBase.getResources().getConfiguration();
            overrideConfiguration.fontScale = 1.0f;
            Context context = newBase.createConfigurationContext(overrideConfiguration);
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Item ids for the grid context menu; mListMenuItemClick switches on them.
     */
    private final static int MENU_OPEN = 0x01;
    private final static int MENU_DOWN = 0x02;
    private final static int MENU_LOCK = 0x03;
    private final static int MENU_DELETE = 0x04;
    /**
     * Recovers the grid position from the menu info, returns false when it is missing, and runs
     * the chosen action on the adapter item at that position.
     */
    private MenuItem.OnMenuItemClickListener mListMenuItemClick = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int itemId = item.getItemId();

            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = -1;
            if (info != null) {
                position = info.position;
            }
            if (position == -1) {
                return false;
            }
            final int curPosition = position;
            GPCamFileListItem fileinfo = mFileListAdapter.getItem(position);
            if (fileinfo == null) {
                return false;
            }
            final GPCamFileListItem fileinfoF = fileinfo;

            switch (itemId) {
                case MENU_OPEN: {
                    // Opening is refused, silently, while a mode switch or stream restart is
                    // outstanding; returning true still marks the menu item as handled.
                    if (!isVideoReady()) {
                        return true;
                    }
                    playCurFile(curPosition);
                }
                break;
                case MENU_DOWN: {
                    menudownfile(curPosition, fileinfoF);
                }
                break;
                case MENU_LOCK: {
                    // Locking the item that is playing stops playback first and toggles the lock
                    // only after the returned delay (10 ms, or 3000 ms if a transfer was aborted).
                    // The new lock state is the opposite of isProtected, and the camera gets the
                    // id string parsed as a decimal index.
                    if ((curPosition == mCurPlayId) && mVideoPlayerView.isPlay()) {
                        int delay = stopPlayCurFile();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fileinfoF.mbLock = !fileinfoF.isProtected();
                                int fileindex = Integer.parseInt(fileinfoF.getId());
                                CamWrapper.getComWrapperInstance().GPCamSendVideoLock(fileindex,
                                        fileinfoF.mbLock);
                                mFileListAdapter.notifyDataSetChanged();
                            }
                        }, delay);
                    } else {
                        fileinfoF.mbLock = !fileinfoF.isProtected();
                        int fileindex = Integer.parseInt(fileinfoF.getId());
                        CamWrapper.getComWrapperInstance().GPCamSendVideoLock(fileindex,
                                fileinfoF.mbLock);
                        mFileListAdapter.notifyDataSetChanged();
                    }
                }
                break;
                case MENU_DELETE: {
                    deletefile(fileinfoF);
                }
                break;
            }
            return true;
        }
    };

    /**
     * Asks for confirmation before saving a file. A video of the same item that is playing is
     * paused first, and nothing happens while isDownReady is false. On confirm, a transfer already
     * running for this item is turned into a save; otherwise playback is stopped and a fresh
     * download starts after the stop delay.
     */
    private void menudownfile(final int curPosition, final GPCamFileListItem fileinfoF) {
        if ((curPosition < 0) || (fileinfoF == null)) {
            return;
        }

        if ((curPosition == mCurPlayId) && mVideoPlayerView.isPlay()) {
            mVideoPlayerView.pause();
        }

        if (!isDownReady()) {
            return;
        }

        // Only one confirmation dialog exists at a time, because the buttons below act on whatever
        // mPopDialog holds.
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.dialog_title);
        TextView msg = (TextView) view.findViewById(R.id.dialog_msg);
        // The first button carries the cancel label and only closes the dialog; the second, held
        // in cencel, carries the OK label and starts the download.
        TextView ok = (TextView) view.findViewById(R.id.dialog_bt1);
        TextView cencel = (TextView) view.findViewById(R.id.dialog_bt2);
        ok.setText(R.string.prompt_cancel);
        cencel.setText(R.string.prompt_ok);
        title.setText(R.string.file_down);
        // The file's display name is appended inside full-width parentheses after the question
        // text.
        msg.setText(getText(R.string.file_down_askdown) + "（" + fileinfoF.getDisplayName() + "）");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopDialog.dismiss();
            }
        });
        cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog of this button: a pause may clear mPopDialog before the posts below run.
                final AlertDialog dialog = mPopDialog;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reuses the running transfer only when it belongs to this grid position,
                        // the item is a video, and the state is Downloading or Stopping; every
                        // other case aborts playback and waits the returned delay before downFile
                        // sends a new request.
                        if ((curPosition == mCurPlayId) && fileinfoF.isVideo() && IsDownloading()) {
                            dialog.dismiss();
                            downPlayFile(fileinfoF);
                        } else {
                            int delay = stopPlayCurFile();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    downFile(fileinfoF);
                                }
                            }, delay);
                        }
                    }
                });
            }
        });
        // The content view is set after show, and the width is then set to seven eighths of the
        // screen, for example 945 px on a 1080 px wide display.
        mPopDialog = new AlertDialog.Builder(this).create();
        mPopDialog.show();
        mPopDialog.setContentView(view);
        WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
        params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(params);
    }

    /**
     * Deletes one file after confirmation; protected items are refused with a toast. On confirm,
     * playback is stopped, and after the returned delay the item is removed from the time line and
     * the grid before the delete command is sent with its mFileIndex.
     */
    private void deletefile(final GPCamFileListItem fileinfoF) {
        if (fileinfoF == null) {
            return;
        }

        if (!fileinfoF.isProtected()) {
            if (mPopDialog != null && mPopDialog.isShowing()) {
                mPopDialog.dismiss();
                mPopDialog = null;
            }

            View view = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
            TextView title = (TextView) view.findViewById(R.id.dialog_title);
            TextView msg = (TextView) view.findViewById(R.id.dialog_msg);
            TextView ok = (TextView) view.findViewById(R.id.dialog_bt1);
            TextView cencel = (TextView) view.findViewById(R.id.dialog_bt2);
            ok.setText(R.string.prompt_cancel);
            cencel.setText(R.string.prompt_ok);
            title.setText(R.string.file_delete);
            msg.setText(getText(R.string.prompt_delfile) + "（" + fileinfoF.getDisplayName() + "）");
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopDialog.dismiss();
                }
            });
            cencel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Captures the dialog now, because onPause may dismiss it and set mPopDialog
                    // to null before the delayed runnable runs.
                    final AlertDialog dialog = mPopDialog;
                    int delay = stopPlayCurFile();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTLView.delData(fileinfoF);
                            mFileListAdapter.delFile(fileinfoF);
                            CamWrapper.getComWrapperInstance().GPCamSendDeleteFileFromId(fileinfoF.mFileIndex);
                            dialog.dismiss();
                        }
                    }, delay);
                }
            });
            mPopDialog = new AlertDialog.Builder(this).create();
            mPopDialog.show();
            mPopDialog.setContentView(view);
            WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
            params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mPopDialog.getWindow().setAttributes(params);
        } else {
            Toast.makeText(this, R.string.gpcam_play_nodel, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Restores portrait on the way out, since the player controls may have requested
        // landscape.
        setRequestedOrientation(ActivityInfo
                .SCREEN_ORIENTATION_PORTRAIT);
        ActivityManager.get().finishActivity(this);
    }

    /**
     * Tears down in a fixed order: dialogs and thumbnail requesters first, then the exit flags
     * that make late replies harmless, then the player. Last, the camera queue is cleared, the
     * current command is aborted and the status callback is detached, so no further replies reach
     * this activity while it is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }
        mFileListAdapter.stopThumThread();
        if (mThumbThread != null) {
            mThumbThread.stopThread();
            mThumbThread = null;
        }
        hideOptDialog();
        mbExitDownPlay = true;
        bIsStopUpdateThumbnail = true;
        ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
        // The player listener is detached after closing, so closing does not trigger the
        // orientation changes in mPlayerListener.
        mVideoPlayerView.onPauseView();
        mVideoPlayerView.close();
        mVideoPlayerView.setOnVidePlayerListener(null);
        CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
        // _i32CommandIndex holds the index of the last list, thumbnail or raw-data reply, which is
        // the command this abort targets.
        CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
        CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
        CamWrapper.getComWrapperInstance().setStatusCallback(null);

        findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the device's Wi-Fi hotspot is off, and on Lollipop or later, the application's
        // SetNetWork is called with false.
        if (!WiFiManager.isWiFiApEnabled(this)) {
            MainApplication mainApplication = (MainApplication) getApplication();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mainApplication.SetNetWork(false);
            }
        }

        // The callback is attached before the status check, so replies from here on reach
        // onStatus; any camera status other than 2 closes the screen at once.
        CamWrapper.getComWrapperInstance().setStatusCallback(this);
        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
            finish();
            return;
        }
        mFileListAdapter.startThumThread();
        mVideoPlayerView.setOnVidePlayerListener(mPlayerListener);
        mVideoPlayerView.onResumeView();

        bIsStopUpdateThumbnail = false;
        m_bPendingGetThumbnail = false;

        // The thumbnail thread is restarted only when the grid already has items; on a first
        // resume it starts later, from the file list reply.
        if (mFileListAdapter.getCount() > 0) {
            if (mThumbThread != null) {
                mThumbThread.stopThread();
                mThumbThread = null;
            }
            mThumbThread = new ThumbThread();
            mThumbThread.startThread();
        }

        // Only the first resume waits 500 ms on the main thread, then sends set mode 2 and asks
        // for the file time range, whose CmdID 13 reply fills the time line. Later resumes keep
        // the existing list.
        if (mbFirstCreate) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            CamWrapper.getComWrapperInstance().GPCamSendSetMode(2);
            CamWrapper.getComWrapperInstance().GPCamSendGetFileTimeRange(0);
        }
        mbFirstCreate = false;
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only returns to portrait; while the mode switch is outstanding, back
        // does nothing at all.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo
                    .SCREEN_ORIENTATION_PORTRAIT);
            return;
        }

        if (mbSetModeDone) {
            return;
        }

        // Setting the exit flag before closing keeps late progress replies from reopening the
        // player.
        mbExitDownPlay = true;
        mVideoPlayerView.close();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-applies the video bar height and the fullscreen state for the new orientation.
        updateOrientation(newConfig.orientation);
    }

    /**
     * Looks up the platform's internal title_container id by reflection and returns that view, or
     * null when the field does not exist or the view is absent, so callers must check for null.
     */
    private View getTitleContainerView() {
        Object obj = null;
        Class<?> rid = null;
        try {
            rid = Class.forName("com.android.internal.R$id");
            obj = rid.getField("title_container").get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        View titleContainerView = null;
        if (obj != null) {
            titleContainerView = findViewById((Integer) obj);
        }
        return titleContainerView;
    }

    /**
     * Landscape: the video bar fills its parent, the window goes fullscreen, and the title
     * container is hidden. Portrait: the bar height is nine sixteenths of the shorter screen side,
     * so 1080 by 2340 gives 1080 * 9 / 16 = 607 px, and fullscreen is cleared.
     */
    public void updateOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout videoLayout = (RelativeLayout) findViewById(R.id.file_video_play_bar);
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) videoLayout.getLayoutParams();
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            videoLayout.setLayoutParams(layoutParams);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View titleContainerView = getTitleContainerView();
            if (titleContainerView != null) {
                titleContainerView.setVisibility(View.GONE);
            }
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int minLength = Math.min(metrics.heightPixels, metrics.widthPixels);
            int height = minLength * 9 / 16;
            RelativeLayout videoLayout = (RelativeLayout) findViewById(R.id.file_video_play_bar);
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) videoLayout.getLayoutParams();
            layoutParams.height = height;
            videoLayout.setLayoutParams(layoutParams);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View titleContainerView = getTitleContainerView();
            if (titleContainerView != null) {
                titleContainerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;
        }
    }

    /**
     * A heartbeat status of 0 or 1 closes the screen; every other value is ignored.
     */
    @Override
    public void onHeartStatus(int status) {
        if (1 == status || 0 == status) {
            finish();
        }
    }

    /**
     * Copies the reply fields into a Bundle and sends them as a HANDEL_GET_FILE message, so that
     * parsing and any view updates happen on mHandler's thread instead of in the callback.
     */
    @Override
    public void onStatus(int CmdIndex, int CmdType, int CmdMode, int CmdID, int DataSize, byte[]
            pData) {
        Message msg = new Message();
        msg.what = HANDEL_GET_FILE;
        Bundle bundle = new Bundle();
        bundle.putInt("CmdIndex", CmdIndex);
        bundle.putInt("CmdType", CmdType);
        bundle.putInt("CmdMode", CmdMode);
        bundle.putInt("CmdID", CmdID);
        bundle.putInt("DataSize", DataSize);
        bundle.putByteArray("Data", pData);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Created when the activity is constructed, so it runs on the main thread; it dispatches
     * parsed replies and the delayed camera requests that must wait for stopPlayCurFile's delay.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDEL_GET_FILE: {
                    Bundle bundle = msg.getData();
                    parsegetFiles(bundle);
                }
                break;
                case HANDEL_UPDATE_DATA: {
                    // Stops playback, shows the loading dialog, and after the stop delay asks for
                    // file times starting ten minutes before the time line's middle time, so
                    // 12:30:00 becomes 12:20:00. The reply that fills the grid hides the dialog.
                    int delay = stopPlayCurFile();
                    showOptDialog(getResources().getString(R.string.Getting_menu));
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Calendar calendar = mTLView.getMindleTime();
                            long lastTime = calendar.getTimeInMillis();
                            calendar.setTimeInMillis(lastTime - 1000 * 60 * 10);
                            CamWrapper.getComWrapperInstance().GPCamSendGetFileTimeFromCalendar(0,
                                    calendar);
                        }
                    }, delay);
                }
                break;
                // Shows the no-file notice only when the grid is empty.
                case HANDEL_LOADDIALOG:
                    findViewById(R.id.file_nofile).setVisibility(
                            mFileListAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                    break;
                case HANDEL_UPDATE_TIME: {
                    int delay = stopPlayCurFile();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CamWrapper.getComWrapperInstance().GPCamSendGetFileTime(0);
                        }
                    }, delay);
                }
                break;
            }
        }
    };

    /**
     * Command index from the most recent list, thumbnail or raw-data reply; every abort in this
     * class uses it, so it must be refreshed before each abort can reach the running command.
     */
    private int _i32CommandIndex = 0;
    /**
     * Counts status 65535 replies; when the count passes 20 it resets to 0, the transfer is marked
     * Completed, and the current command is aborted.
     */
    private int _i32ErrorCount = 0;

    /**
     * CmdType 2 replies carry results and are dispatched on CmdMode and CmdID; CmdType 3 replies
     * carry a 16-bit little-endian status in pData[0..1]. Multi-byte fields are read little-endian
     * with & 0xFF, so each byte is treated as unsigned.
     */
    private void parsegetFiles(Bundle bundle) {
        int CmdIndex = bundle.getInt("CmdIndex");
        int CmdType = bundle.getInt("CmdType");
        int CmdMode = bundle.getInt("CmdMode");
        int CmdID = bundle.getInt("CmdID");
        int DataSize = bundle.getInt("DataSize");
        byte[] pData = bundle.getByteArray("Data");

        if (CmdType == 2) {
            switch (CmdMode) {
                case 0: {
                    // A reply with CmdID 0 ends the outstanding mode switch; one with CmdID 4 ends
                    // the stream restart.
                    if (CmdID == 0) {
                        mbSetModeDone = false;
                    } else if (CmdID == 4) {
                        _bSetRestartStreamingDone = false;
                    }
                }
                break;

                case 3: {
                    switch (CmdID) {
                        // The range reply holds two records of eight bytes starting at offset 2: a
                        // 16-bit index, then six time bytes printed as two-digit numbers after
                        // "20". Dashes follow the first two bytes, a space the third, and colons
                        // the fourth and fifth, giving "20yy-MM-dd HH:mm:ss".
                        case 13: {
                            byte head0 = pData[0];
                            byte head1 = pData[1];
                            // The begin record is read when DataSize exceeds 2 and the end record
                            // when it exceeds 10; a shorter reply keeps the previous values.
                            if (DataSize > 2) {
                                mBeginIndex = (pData[2] & 0xFF) | (pData[3] & 0xFF) << 8;
                                byte[] time = new byte[6];
                                System.arraycopy(pData, 4, time, 0, 6);
                                StringBuilder sb = new StringBuilder();
                                sb.append("20");
                                int i = 0;
                                for (byte item : time) {
                                    sb.append(String.format("%02d", item));
                                    if (i < 2) {
                                        sb.append("-");
                                    } else if (i == 2) {
                                        sb.append(" ");
                                    } else if (i < 5) {
                                        sb.append(":");
                                    }
                                    i++;
                                }
                                mBeginTime = sb.toString();
                            }
                            if (DataSize > 10) {
                                mEndIndex = (pData[10] & 0xFF) | (pData[11] & 0xFF) << 8;
                                byte[] time = new byte[6];
                                System.arraycopy(pData, 12, time, 0, 6);
                                StringBuilder sb = new StringBuilder();
                                sb.append("20");
                                int i = 0;
                                for (byte item : time) {
                                    sb.append(String.format("%02d", item));
                                    if (i < 2) {
                                        sb.append("-");
                                    } else if (i == 2) {
                                        sb.append(" ");
                                    } else if (i < 5) {
                                        sb.append(":");
                                    }
                                    i++;
                                }
                                mEndTime = sb.toString();
                            }

                            // The range is applied before any file data arrives; the file request
                            // is then sent at once, and the time request 100 ms later, so the two
                            // requests reach the camera in that order.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mTLView.setMinMaxTime(mBeginTime, mEndTime);
                                }
                            });
                            //获取文件时间
                            mHandler.sendEmptyMessage(HANDEL_UPDATE_DATA);
                            mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_TIME, 100);
                        }
                        break;
                        // Each 7-byte record in the cached "camindex<begin>.time" file is a flag
                        // byte followed by six time bytes. Records flagged 'A' or 'L' are drawn
                        // for the gap since the previous record, capped at 61 s whenever the gap
                        // exceeds 60 s, so 30 s apart gives 30000 ms and 5 min apart gives 61000
                        // ms. Other records get 1 ms.
                        case 14: {
                            if (DataSize <= 0) {
                                break;
                            }

                            //读取所有存储的文件
                            int begin = (pData[0] & 0xFF) + ((pData[1] & 0xFF) << 8) | ((pData[2] &
                                    0xFF)
                                    << 16) | ((pData[3] & 0xFF) << 24);

                            byte[] times = MainUtils.readFileToByteArray(MainUtils
                                    .getCacheVideoPath
                                            (GpCamFileTimeActivity
                                                    .this) + File.separator + "camindex" + begin
                                    + ".time");
                            if (times == null) {
                                break;
                            }

                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Calendar calendar = Calendar.getInstance();
                            // lastTime starts at 0, so the first flagged record's gap is the whole
                            // epoch time and is always capped to 61000 ms.
                            long lastTime = 0;
                            long startTime = 0;
                            for (int index = 0; index < times.length; index += 7) {
                                byte lockFlag = times[index];
                                StringBuilder sb = new StringBuilder();
                                sb.append("20");
                                int i = 0;
                                for (int j = 0; j < 6; j++) {
                                    byte item = times[index + j + 1];
                                    sb.append(String.format("%02d", item));
                                    if (i < 2) {
                                        sb.append("-");
                                    } else if (i == 2) {
                                        sb.append(" ");
                                    } else if (i < 5) {
                                        sb.append(":");
                                    }
                                    i++;
                                }
                                // A record that fails to parse keeps the previous startTime, so
                                // its mark lands on the same time as the one before it.
                                try {
                                    calendar.setTime(df.parse(sb.toString()));
                                    startTime = calendar.getTimeInMillis();
                                } catch (Exception ex) {

                                }

                                long dura = 1;  //图片
                                if (times[index] == 'A' || times[index] == 'L') {
                                    dura = startTime - lastTime;
                                    if (dura > 1000 * 60) {
                                        dura = 1000 * 61;
                                    }
                                }
                                mTLView.addFileTime(startTime, dura);
                                lastTime = startTime;
                            }
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mTLView.updataView();
                                }
                            });
                        }
                        break;
                        // The list reply gives a 16-bit start index and an 8-bit count, so one
                        // reply covers at most 255 files. Each file's index, name, size, duration
                        // and time bytes are read from the wrapper by position, and each item is
                        // posted to the time line separately.
                        case 15: {
                            //读取所有存储的文件
                            int begin = (pData[0] & 0xFF) + ((pData[1] & 0xFF) << 8);
                            int count = pData[2] & 0xFF;
                            _i32CommandIndex = CmdIndex;
                            m_i32DownlaodStatus = DownloadFlag_Completed;

                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            for (int index = begin; index < begin + count; index++) {
                                byte[] time = new byte[6];
                                final GPCamFileListItem listItem = new GPCamFileListItem();
                                listItem.mFileIndex = CamWrapper.getComWrapperInstance()
                                        .GPCamGetFileIndex(index);
                                listItem.mName = CamWrapper.getComWrapperInstance().GPCamGetFileName(index);
                                listItem.mSize = CamWrapper.getComWrapperInstance().GPCamGetFileSize(index);
                                listItem.mDuration = CamWrapper.getComWrapperInstance().GPCamGetFileDuration(index);
                                CamWrapper.getComWrapperInstance().GPCamGetFileTime(index, time);

                                // Names that contain a path separator, are empty, or are "." or
                                // ".." are skipped, because the name is later joined onto the
                                // cache and thumbnail paths.
                                if (!isPlainFileName(listItem.mName)) {
                                    continue;
                                }

                                // Lock and the mbSsly flag come from bits 0 and 1 of the file
                                // status when CmdWrapper.m_bSICASDK is set; otherwise they come
                                // from the same bits of the sixth time byte, which is also printed
                                // as the seconds. A value of 3 sets both flags.
                                if (CamWrapper.m_bSICASDK) {
                                    int fileStatus = CamWrapper.getComWrapperInstance().GPCamGetFileStatus(index);
                                    listItem.mbLock = ((fileStatus & 0x1) == 0x1);
                                    listItem.mbSsly = ((fileStatus & 0x2) == 0x2);
                                }

                                StringBuilder sb = new StringBuilder();
                                sb.append("20");
                                int i = 0;
                                for (byte item : time) {
                                    sb.append(String.format("%02d", item));
                                    if (i < 2) {
                                        sb.append("-");
                                    } else if (i == 2) {
                                        sb.append(" ");
                                    } else if (i < 5) {
                                        sb.append(":");
                                    } else if (i == 5 && !CamWrapper.m_bSICASDK) {
                                        listItem.mbLock = ((item & 0x1) == 0x1);
                                        listItem.mbSsly = ((item & 0x2) == 0x2);
                                    }
                                    i++;
                                }
                                listItem.mTime = sb.toString();
                                // The first 16 characters drop the ":ss" suffix, leaving
                                // "yyyy-MM-dd HH:mm" for display.
                                listItem.mShowTime = sb.substring(0, 16);

                                // mLTime holds the time as epoch milliseconds; on a parse failure
                                // it keeps its default value.
                                try {
                                    listItem.mLTime = df.parse(listItem.mTime).getTime();
                                } catch (Exception e) {

                                }

                                // A cached thumbnail is reused only when its modified time equals
                                // the file's time, which the thumbnail reply sets; any other copy
                                // is deleted so ThumbThread fetches it again.
                                File thumdir = new File(MainUtils.getCacheVideoPath(GpCamFileTimeActivity
                                        .this) + File.separator + "Thumbnail" + File.separator +
                                        "Thumbnail_"
                                        + listItem.mName);
                                if (thumdir.exists()) {
                                    Date curdate = MainUtils.parseServerTime(listItem.mTime, null);
                                    if (thumdir.lastModified() == curdate.getTime()) {
                                        listItem.mThumPath = thumdir.getAbsolutePath();
                                    } else {
                                        thumdir.delete();
                                    }
                                }

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mTLView.addData(listItem);
                                    }
                                });
                            }

                            // Queued after every addData post, so the time line sorts its data and
                            // the grid is refilled only once all items of this reply are in.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mTLView.updateArrayList();
                                    ArrayList<GPCamFileListItem> views =
                                            mTLView.getDatas(mTLView.getMindleTime());
                                    mFileListAdapter.addFiles(views);
                                    hideOptDialog();
                                }
                            });

                            // Starts the thumbnail requester on the first list reply; while one
                            // already exists, it picks up new items on its next pass.
                            if (mThumbThread == null) {
                                mThumbThread = new ThumbThread();
                                mThumbThread.startThread();
                            }
                        }
                        break;
                        // The thumbnail reply holds a 16-bit file index, a 16-bit name length and
                        // the saved path as single-byte characters from offset 4. While the
                        // activity is paused, the reply only aborts its command.
                        case 16: {
                            _i32CommandIndex = CmdIndex;
                            if (bIsStopUpdateThumbnail) {
                                CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                                break;
                            }

                            int dwStartPosition = (pData[0] & 0xFF) + ((pData[1] & 0xFF) << 8);
                            int dwStrLength = (pData[2] & 0xFF) + ((pData[3] & 0xFF) << 8);
                            char[] pszName = new char[dwStrLength];
                            pszName[0] = 0;

                            for (int i = 0; i < dwStrLength; i++) {
                                pszName[i] = (char) ((pData[i + 4]) & 0xff);
                            }
                            String szFileName = String.valueOf(pszName);
                            if (TextUtils.isEmpty(szFileName)) {
                                break;
                            }
                            // Skips the last slash plus the ten-character "Thumbnail_" prefix, so
                            // ".../Thumbnail_A001.JPG" yields "A001.JPG", which must end the
                            // matching item's name.
                            String name = szFileName.substring(szFileName.lastIndexOf("/") + 11);
                            //保存
                            final GPCamFileListItem item = mFileListAdapter.getItemFormId(dwStartPosition);
                            if ((item != null) && item.mName.endsWith(name)) {
                                //补偿修改时间
                                try {
                                    File thumFile = new File(szFileName);
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date date = df.parse(item.mTime);
                                    thumFile.setLastModified(date.getTime());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Clearing mbThumSend allows another request for this item if the
                                // file disappears later; setting mThumPath stops ThumbThread from
                                // asking again.
                                item.mbThumSend = false;
                                item.mThumPath = szFileName;
                            }
                            mFileListAdapter.notifyDataSetChanged();
                        }
                        break;
                        // Raw-data replies: once the transfer is Stopping or Completed, every
                        // further reply aborts it again. Otherwise pData[0] equal to 1 reports
                        // completion with the saved path, and any other value reports progress as
                        // a percentage and a speed.
                        case 17: {
                            _i32CommandIndex = CmdIndex;
                            if (m_i32DownlaodStatus == DownloadFlag_Stopping || m_i32DownlaodStatus
                                    == DownloadFlag_Completed) {
                                CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                                CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                                CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
                                break;
                            } else {
                                int type = (pData[0] & 0xff);
                                if (type == 1) {
                                    // Completion layout: a 16-bit file index at offset 1, a 16-bit
                                    // name length at offset 3, and the saved path from offset 5.
                                    int fileIndex = (pData[1] & 0xFF) + ((pData[2] & 0xFF) << 8);
                                    int dwStrLength = (pData[3] & 0xFF) + ((pData[4] & 0xFF) << 8);
                                    char[] pszName = new char[dwStrLength];
                                    pszName[0] = 0;

                                    for (int i = 0; i < dwStrLength; i++) {
                                        pszName[i] = (char) ((pData[i + 5]) & 0xff);
                                    }
                                    String szFileName = String.valueOf(pszName);
                                    File thumFile = new File(szFileName);
                                    //修改时间一致
                                    final GPCamFileListItem item = mFileListAdapter.getItemFormId
                                            (fileIndex);
                                    if (item != null) {
                                        try {
                                            SimpleDateFormat df = new SimpleDateFormat
                                                    ("yyyy-MM-dd HH:mm:ss");
                                            // Gives the downloaded file the recorded time as its
                                            // modified time, which is half of the check
                                            // playCurFile and downFile use to reuse a cached copy;
                                            // the other half is length divided by 1024 equal to
                                            // mSize.
                                            Date date = df.parse(item.mTime);
                                            thumFile.setLastModified(date.getTime());
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    bIsCopingFile = true;
                                    m_i32DownlaodStatus = DownloadFlag_Completed;
                                    m_bPendingGetThumbnail = false;
                                    // In play mode a picture is decoded into the preview, or
                                    // opened in the player if the preview is hidden; a video that
                                    // is already streaming just finishes its cache read and
                                    // resumes. Play mode then ends.
                                    if (mbDownPlay) {
                                        if (mbPlayJpeg) {
                                            findViewById(R.id.loading).setVisibility(View.GONE);
                                            if (mImagePreView.getVisibility() == View.VISIBLE) {
                                                Bitmap bitmap = BitmapFactory.decodeFile(mDownPlayPath);
                                                mImagePreView.setImageBitmap(bitmap);
                                            } else {
                                                mVideoPlayerView.forceopen(mDownPlayPath,
                                                        "video_hwaccel=" + AppPreference.get().getHwaccel());
                                            }
                                        } else {
                                            if (mVideoPlayerView.isOpen()) {
                                                mVideoPlayerView.ReadCacheFinish();
                                                if (!mVideoPlayerView.isPlay()) {
                                                    mVideoPlayerView.play();
                                                }
                                            }
                                        }
                                        mbDownPlay = false;
                                    } else {
                                        // In save mode the cache file is copied over any
                                        // same-named file in the media folder; on success, the
                                        // update broadcast and gallery notification are sent and
                                        // the progress dialog is closed.
                                        File dstfile = new File(MainUtils.getMediaDataPath
                                                (GpCamFileTimeActivity.this) + File.separator + thumFile.getName());
                                        if (dstfile.exists()) {
                                            dstfile.delete();
                                        }
                                        boolean bret = false;
                                        if (thumFile.exists()) {
                                            bret = MainUtils.copyFile(thumFile.getAbsolutePath(),
                                                    dstfile.getAbsolutePath());
                                        }

                                        if (bret) {
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent(
                                                            "com.britelix.carcamera.ucam_emove" +
                                                                    ".UPDATE_PHOTO");
                                                    sendBroadcast(intent);
                                                    MainUtils.notificationGallery(dstfile,
                                                            GpCamFileTimeActivity.this);
                                                    if (mDownDialog != null) {
                                                        mDownDialog.dismiss();
                                                        mDownDialog = null;
                                                    }
                                                    Toast.makeText(GpCamFileTimeActivity.this,
                                                            R.string.file_down_successful,
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    bIsCopingFile = false;
                                    // Progress layout: percent in pData[1] and speed in
                                    // pData[2..3]; the speed is shown as K/s, or as M/s above
                                    // 1024.
                                    int percent = pData[1] & 0xff;
                                    int DownlaodSpeed = (pData[2] & 0xFF) + ((pData[3] & 0xFF) <<
                                            8);
                                    Log.e("Hz", "-----------------  " + percent + "  " +
                                            DownlaodSpeed + "  " + mCurPlaySize);
                                    //显示百分比
                                    m_i32DownlaodStatus = DownloadFlag_Downloading;
                                    if (mbDownPlay) {
                                        if (mbPlayJpeg) {
                                            break;
                                        }
                                        if (mbExitDownPlay) {
                                            break;
                                        }
                                        // Until the player is open, only the buffered bar moves;
                                        // playback starts once enough has arrived. For
                                        // mCurPlaySize up to 92160 the thresholds are above 6
                                        // percent at over 1024 K/s, or above 10 percent at any
                                        // speed; larger files need above 4 and above 6. So 7
                                        // percent at 2000 K/s opens, while 7 percent at 500 K/s
                                        // waits.
                                        if (!mVideoPlayerView.isOpen()) {
                                            mVideoPlayerView.setSecondaryProgress(percent);
                                            if ((DownlaodSpeed > 1024 && percent > (mCurPlaySize <= 92160 ? 6 : 4)) || percent > (mCurPlaySize <= 92160 ? 10 : 6)) {
                                                // The duration option is appended only when
                                                // CamWrapper.m_bSICASDK is set and
                                                // CamWrapper.m_bH264 is not.
                                                if (CamWrapper.m_bH264 || !CamWrapper.m_bSICASDK) {
                                                    mVideoPlayerView.downplay(mDownPlayPath,
                                                            "video_hwaccel=" + AppPreference.get().getHwaccel() + ";open_datamode=2");
                                                } else {
                                                    mVideoPlayerView.downplay(mDownPlayPath,
                                                            "video_hwaccel=" + AppPreference.get().getHwaccel() + ";open_datamode=2;duration=" +
                                                                    mCurPlayDuration);
                                                }

                                                //下载指定的帧数才开始播放
                                                try {
                                                    Thread.sleep(500);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                mVideoPlayerView.SetRePlay(true);
                                            }
                                            break;
                                        }

                                        // Estimated once, when the player first reports more than
                                        // 1000 ms. For example, size 60000, player duration 90000
                                        // and mCurPlayDuration 100 give 60000 * 90000 / 100000 =
                                        // 54000; this stays below 60000 - 4096, so it is kept.
                                        long duration = mVideoPlayerView.getDuration();
                                        boolean bH264 = mVideoPlayerView.isH264();
                                        if (duration > 1000 && mCurDownSize == 0) {
                                            if (bH264 && (mCurPlayDuration > 50)) {
                                                mCurDownSize = mCurPlaySize * duration / (mCurPlayDuration * 1000);
                                                if (mCurDownSize > mCurPlaySize - 0x1000) {
                                                    mCurDownSize = mCurPlaySize;
                                                }
                                                Log.e("Hz", "--- " + (mCurPlayDuration * 1000) +
                                                        " " + duration + "  " + mCurPlaySize + "  " +
                                                        mCurDownSize);
                                            } else {
                                                mCurDownSize = mCurPlaySize;
                                            }
                                        }

                                        // Rescales the camera percentage to the estimated size and
                                        // takes 2 off: with the numbers above, 45 percent becomes
                                        // 60000 * 45 / 54000 = 50, then 48. Results above 100 are
                                        // clamped, so 100 is reached once the camera passes about
                                        // 91 percent.
                                        if (mCurDownSize > 0) {
                                            percent = (int) (mCurPlaySize * percent / mCurDownSize);
                                            percent = percent - 2;
                                            if (percent > 100) {
                                                percent = 100;
                                            }
                                            mVideoPlayerView.setSecondaryProgress(percent);
                                        }

                                        //读缓冲
                                        int jud = bH264 ? 10 : 20;
                                        int gap = mVideoPlayerView.getSeekBarGap();
                                        if (gap < (bH264 ? 2 : 4) && mVideoPlayerView.isPlay()) {
                                            mVideoPlayerView.autopause();
                                            mVideoPlayerView.showLoading();
                                        } else if (mVideoPlayerView.IsReadCache() && mVideoPlayerView
                                                .isPlay()) {

                                        } else if ((gap > jud) && !mVideoPlayerView.IsReadCache()
                                                && !mVideoPlayerView.isPlay() &&
                                                !mVideoPlayerView.isUserPause()) {
                                            mVideoPlayerView.autoplay();
                                        }

                                        // At 100 percent the cache read is finished and the
                                        // command aborted and marked Stopping, since the player
                                        // already has the whole file.
                                        if (percent == 100) {
                                            //判断结束
                                            m_bPendingGetThumbnail = false;
                                            mVideoPlayerView.ReadCacheFinish();
                                            if (!mVideoPlayerView.isUserPause()) {
                                                mVideoPlayerView.autoplay();
                                            }

                                            CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                                            CamWrapper.getComWrapperInstance().GPCamAbort
                                                    (_i32CommandIndex);
                                            CamWrapper.getComWrapperInstance().GPCamSendGetStatus();

                                            if (m_i32DownlaodStatus == DownloadFlag_Init) {
                                                m_i32DownlaodStatus = DownloadFlag_Stopping;
                                            } else if (m_i32DownlaodStatus == DownloadFlag_Downloading) {
                                                m_i32DownlaodStatus = DownloadFlag_Stopping;
                                            }
                                        }
                                    } else {
                                        // Save mode only updates the dialog, if one is showing;
                                        // for example, a speed of 2048 is shown as "2.0M/s".
                                        if (mDownDialog != null) {
                                            //文件处理百分比更新
                                            mDownDialogProgress.setProgress(percent);
                                            if (DownlaodSpeed > 1024) {
                                                mDownDialogText.setText(String.format("%.1fM/s",
                                                        DownlaodSpeed / 1024.0)
                                                        + getResources().getString(R.string
                                                        .file_downing));
                                            } else {
                                                mDownDialogText.setText(DownlaodSpeed + "K/s" +
                                                        "  " + getResources().getString(R.string
                                                        .file_downing));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;

                        default: {
                        }
                        break;
                    }
                }
                break;

                case 255: {
                    byte[] bytes = new byte[2];
                    System.arraycopy(pData, 0, bytes, 0, 2);
                    CamWrapper.byteToShort(bytes);
                }
                break;
            }
        } else if (CmdType == 3) {
            if (CmdMode == 3) {
                hideOptDialog();
                if (CmdID == 8) {
                    m_bPendingGetThumbnail = false;
                    if (mDownDialog != null) {
                        if (mDownDialog.isShowing()) {
                            mDownDialog.dismiss();
                        }
                        mDownDialog = null;
                    }
                }
            }
            // Mode switch and stream restart flags are cleared here too, so a failed reply
            // unblocks the screen just as a successful one does.
            if (CmdID == 0) {
                mbSetModeDone = false;
            } else if (CmdID == 4) {
                _bSetRestartStreamingDone = false;
            }

            int status = (pData[0] & 0xFF) + ((pData[1] & 0xFF) << 8);
            switch (status) {
                case 65472:
                case 65473: {
                    // 65472 and 65473 also drop the camera connection before closing; 65529 and
                    // 65532 only close the screen.
                    CamWrapper.getComWrapperInstance().GPCamDisconnect();
                    finish();
                }
                break;
                case 65529: {
                    finish();
                }
                break;
                case 65530: {
                    // For CmdID 5 or 1, statuses 65530, 65531, 65533 and 65534 end the transfer
                    // state and close the progress dialog; 65531 also refreshes the empty-list
                    // notice.
                    if ((CmdID == 5) || (CmdID == 1)) {
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        m_bPendingGetThumbnail = false;
                        if (mDownDialog != null) {
                            if (mDownDialog.isShowing()) {
                                mDownDialog.dismiss();
                            }
                            mDownDialog = null;
                        }
                    }
                }
                break;
                case 65531: {
                    if ((CmdID == 5) || (CmdID == 1)) {
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        m_bPendingGetThumbnail = false;
                        if (mDownDialog != null) {
                            if (mDownDialog.isShowing()) {
                                mDownDialog.dismiss();
                            }
                            mDownDialog = null;
                        }
                    }
                    mHandler.removeMessages(HANDEL_LOADDIALOG);
                    mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);
                }
                break;
                case 65532: {
                    finish();
                }
                break;
                case 65533: {
                    if ((CmdID == 5) || (CmdID == 1)) {
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        m_bPendingGetThumbnail = false;
                        if (mDownDialog != null) {
                            if (mDownDialog.isShowing()) {
                                mDownDialog.dismiss();
                            }
                            mDownDialog = null;
                        }
                    }
                }
                break;
                case 65534: {
                    if ((CmdID == 5) || (CmdID == 1)) {
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        m_bPendingGetThumbnail = false;
                        if (mDownDialog != null) {
                            if (mDownDialog.isShowing()) {
                                mDownDialog.dismiss();
                            }
                            mDownDialog = null;
                        }
                    }
                }
                break;
                case 65535: {
                    _i32ErrorCount++;
                    if (_i32ErrorCount > 20) {
                        _i32ErrorCount = 0;
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onValueChangeEnd(Calendar calendar) {
        // Refills the grid for the new middle time, then asks the camera for more file times only
        // when TLView reports it needs data for that time.
        ArrayList<GPCamFileListItem> views = mTLView.getDatas(mTLView.getMindleTime());
        mFileListAdapter.addFiles(views);

        if (mTLView.checkgetData(calendar)) {
            mHandler.sendEmptyMessage(HANDEL_UPDATE_DATA);
        }
    }

    @Override
    public void onMiddleTime(String startTime, String endTime) {
        mToastView.setText(startTime + " " + endTime);
    }

    /**
     * True only when no mode switch or stream restart is outstanding and _bReadPlaying is false.
     */
    public boolean isVideoReady() {
        return !mbSetModeDone && !_bSetRestartStreamingDone && !_bReadPlaying;
    }

    public boolean isDownReady() {
        return !mbSetModeDone && !_bSetRestartStreamingDone;
    }

    /**
     * Stops playback and returns how long callers must wait before their next camera request: 10
     * ms when nothing was transferring, 3000 ms after aborting a transfer. An aborted transfer
     * moves from Init or Downloading to Stopping, and its cache file is deleted unless completion
     * was already received.
     */
    private int stopPlayCurFile() {
        int delay = 10;
        mVideoPlayerView.preclose();

        // IsDownloading does not count Init, so a request still in Init is aborted only through
        // mbDownPlay.
        if (IsDownloading() || mbDownPlay) {
            if (mbDownPlay) {
                Toast.makeText(this, R.string.video_play_stop, Toast.LENGTH_SHORT).show();
            }
            CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
            CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
            CamWrapper.getComWrapperInstance().GPCamSendGetStatus();

            if (m_i32DownlaodStatus == DownloadFlag_Init) {
                m_i32DownlaodStatus = DownloadFlag_Stopping;
            } else if (m_i32DownlaodStatus == DownloadFlag_Downloading) {
                m_i32DownlaodStatus = DownloadFlag_Stopping;
            }

            if (!bIsCopingFile && !TextUtils.isEmpty(mDownPlayPath)) {
                new File(mDownPlayPath).delete();
            }
            delay = 3000;
        }
        mbDownPlay = false;
        findViewById(R.id.playview_dowanload).setVisibility(View.GONE);
        findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
        return delay;
    }


    private final static boolean DEBUG = false;

    /**
     * Selects a grid item and shows it. A complete cached copy is played straight away; otherwise
     * the stale copy is deleted, and after the stop delay the raw data is requested in play mode.
     * Every return path clears mbDoneSelect so the grid accepts taps again.
     */
    private void playCurFile(final int curPosition) {
        if (curPosition < 0) {
            mbDoneSelect = false;
            return;
        }
        // Tapping the item that is already streaming and playing changes nothing.
        if ((mCurPlayId == curPosition) && IsDownloading() && mVideoPlayerView.isPlay()) {
            mbDoneSelect = false;
            return;
        }
        // The selection is set and the current playback stopped before the item is read, so the
        // returned delay covers any aborted transfer.
        mFileListAdapter.setSelection(curPosition);
        final int delay = stopPlayCurFile();

        final GPCamFileListItem listItem = mFileListAdapter.getItem(curPosition);
        if (listItem == null) {
            mbDoneSelect = false;
            return;
        }

        if (listItem.isVideo()) {
            findViewById(R.id.loading).setVisibility(View.GONE);
            mImagePreView.setVisibility(View.GONE);
            mVideoPlayerView.CleanCtrlStatus(true);
            mVideoPlayerView.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
            mImagePreView.setVisibility(View.VISIBLE);
            mVideoPlayerView.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.app_title)).setText(listItem.mName);

        mDownPlayPath = MainUtils.getCacheVideoPath(GpCamFileTimeActivity.this) + File.separator
                + listItem.mName;
        File shifile = new File(mDownPlayPath);

        String curDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(shifile
                .lastModified()));

        Log.e("Hz", "---- " + shifile.length() + " " + listItem.mSize + " " + curDate + " " +
                listItem.mTime);
        // The cache counts as complete when its length in KiB equals mSize and its modified time,
        // formatted to the second, equals mTime; for example, 2097152 bytes matches an mSize of
        // 2048.
        if (((shifile.length() / 1024) == listItem.mSize) && curDate.equals(listItem.mTime)) {
            //播放
            findViewById(R.id.loading).setVisibility(View.GONE);
            if (mImagePreView.getVisibility() == View.VISIBLE) {
                Bitmap bitmap = BitmapFactory.decodeFile(mDownPlayPath);
                mImagePreView.setImageBitmap(bitmap);
            } else {
                mVideoPlayerView.forceopen(mDownPlayPath, "video_hwaccel=" + AppPreference.get().getHwaccel());

                if (listItem.isVideo()) {
                    mVideoPlayerView.SetRePlay(true);
                    mVideoPlayerView.setSecondaryProgress(100);   //显示读缓冲
                }
            }

            findViewById(R.id.playview_bg).setVisibility(View.GONE);

            mbDoneSelect = false;
        } else {
            //先删除文件
            shifile.delete();

            mbDownPlay = true;
            mbExitDownPlay = false;
            findViewById(R.id.playview_bg).setVisibility(View.GONE);

            // Transfer state is set up only after the stop delay, so replies to the aborted
            // transfer cannot be taken as progress of this one.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e("Hz", "---- start down load");
                    mbPlayJpeg = !listItem.isVideo();
                    mCurPlayId = curPosition;
                    mCurPlaySize = listItem.mSize;
                    mCurPlayDuration = listItem.mDuration;
                    mCurDownSize = 0;
                    m_i32DownlaodStatus = DownloadFlag_Init;
                    m_bPendingGetThumbnail = true;
                    //下载并播放
                    CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                    CamWrapper.getComWrapperInstance().GPCamSendGetFileTimeRawdata(listItem
                            .mFileIndex, listItem.mSize, listItem.mName);

                    mbDoneSelect = false;

                    if (!mbPlayJpeg) {
                        Toast.makeText(GpCamFileTimeActivity.this, R.string.video_play_start,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }, delay);
        }
    }


    /**
     * Static, so an outstanding mode switch from one instance also blocks back presses and
     * readiness checks in the next, until a CmdID 0 reply arrives.
     */
    private static boolean mbSetModeDone;

    /**
     * Builds the save progress dialog, replacing any one already showing. Its cancel button clears
     * the queue, aborts the current command and moves the state to Stopping; a transfer still in
     * Init returns early with the dialog left open. Otherwise any partial file is deleted and the
     * dialog closed.
     */
    private void showDownDialog() {
        if (mDownDialog != null && mDownDialog.isShowing()) {
            mDownDialog.dismiss();
            mDownDialog = null;
        }
        View view = LayoutInflater.from(GpCamFileTimeActivity.this).inflate(R.layout
                .dialog_progress, null);
        mDownDialogProgress = (ProgressBar) view.findViewById(R.id.dialog_progress);
        mDownDialogProgress.setMax(100);
        mDownDialogProgress.setProgress(0);

        mDownDialogText = (TextView) view.findViewById(R.id.dialog_msg);
        mDownDialogText.setText(getResources().getString(R.string.file_downing));

        TextView cencel = (TextView) view.findViewById(R.id.dialog_bt1);
        cencel.setText(getResources().getString(R.string.prompt_cancel));
        cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //停止下载
                CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                CamWrapper.getComWrapperInstance().GPCamSendGetStatus();

                if (m_i32DownlaodStatus == DownloadFlag_Init) {
                    m_i32DownlaodStatus = DownloadFlag_Stopping;
                    return;
                }
                if (m_i32DownlaodStatus == DownloadFlag_Downloading) {
                    m_i32DownlaodStatus = DownloadFlag_Stopping;
                }
                if (!bIsCopingFile && !TextUtils.isEmpty(mDownPath)) {
                    new File(mDownPath).delete();
                }
                mDownDialog.dismiss();
                mDownDialog = null;
            }
        });
        mDownDialog = new AlertDialog.Builder(GpCamFileTimeActivity.this).create();
        // Outside touches are ignored, so only the cancel button or a reply can end the dialog.
        mDownDialog.setCanceledOnTouchOutside(false);
        mDownDialog.show();
        mDownDialog.setContentView(view);
        WindowManager.LayoutParams params = mDownDialog.getWindow().getAttributes();
        params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mDownDialog.getWindow().setAttributes(params);
    }

    /**
     * Every second, scans the grid from last item to first and asks for the thumbnail of each item
     * that has no existing thumbnail file and no request in flight, waiting 100 ms between
     * requests. mbThumSend stays set until a matching reply clears it.
     */
    class ThumbThread extends Thread {
        private boolean mbExit = false;
        private boolean mbRunning = false;

        @Override
        public void run() {
            mbRunning = true;
            while (!mbExit) {
                for (int index = mFileListAdapter.getCount() - 1; index >= 0; index--) {
                    if (bIsStopUpdateThumbnail) {
                        break;
                    }
                    // A pending transfer ends the pass, and the scan resumes from the last item on
                    // the next pass after the transfer clears the flag.
                    if (m_bPendingGetThumbnail) {
                        break;
                    }
                    GPCamFileListItem item = mFileListAdapter.getItem(index);
                    boolean bNeedGet = true;
                    if ((item != null) && !TextUtils.isEmpty(item.getThumPath()) && (new File
                            (item.getThumPath()).exists())) {
                        bNeedGet = false;
                    }

                    if (bNeedGet && (item != null) && !item.mbThumSend) {
                        CamWrapper.getComWrapperInstance().GPCamSendGetFileTimeThumbnail(item
                                .mFileIndex, item.mName);
                        item.mbThumSend = true;
                        Log.e("Hz", "get thumb ---- " + item.mFileIndex + "   " + index);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mbRunning = false;
        }

        public void stopThread() {
            mbExit = true;
        }

        /**
         * Java threads can be started only once, so a second call on the same instance throws
         * IllegalThreadStateException; callers therefore build a new ThumbThread for each start.
         */
        public void startThread() {
            mbExit = false;
            this.start();
        }

        /**
         * True only between the start of run and stopThread; the loop finishes its current pass
         * and sleep before it actually ends.
         */
        public boolean isRunning() {
            return mbRunning && !mbExit;
        }
    }

    @Override
    public void onTouchDown() {
        mToastView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTouchUp() {
        mToastView.setVisibility(View.GONE);
    }

    @Override
    public void onStartMoving() {
        // Dragging the time line stops playback, since the grid contents are about to change.
        stopPlayCurFile();
    }

    @Override
    public void onCannotMoving() {

    }

    @Override
    public void onArrivedLeft() {

    }

    @Override
    public void onArrivedRight() {

    }

    /**
     * What codes for mHandler: one for camera replies, plus three for UI refresh and delayed
     * camera requests.
     */
    private static final int HANDEL_GET_FILE = 1;
    private static final int HANDEL_LOADDIALOG = 2;
    private static final int HANDEL_UPDATE_DATA = 3;
    private static final int HANDEL_UPDATE_TIME = 4;

    /**
     * Shows a loading dialog that cannot be cancelled, replacing any earlier one, at three
     * quarters of the screen width. After 10 s it becomes cancelable, unless m_bDismiss is set, so
     * a lost reply cannot trap the user.
     */
    public void showOptDialog(String msg) {
        if ((m_Dialog != null) && m_Dialog.isShowing()) {
            m_Dialog.dismiss();
            m_Dialog = null;
        }

        View view = LayoutInflater.from(GpCamFileTimeActivity.this).inflate(R.layout
                .dialog_loading, null);
        TextView txtMsg = (TextView) view.findViewById(R.id.dialog_msg);
        txtMsg.setText(msg);
        m_Dialog = new AlertDialog.Builder(GpCamFileTimeActivity.this).create();
        m_Dialog.setCancelable(false);
        m_Dialog.show();
        m_Dialog.setContentView(view);
        WindowManager.LayoutParams params = m_Dialog.getWindow().getAttributes();
        params.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        m_Dialog.getWindow().setAttributes(params);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (m_bDismiss) {
                    return;
                }

                // The delayed runnable already runs on mHandler's main thread, so runOnUiThread
                // executes its body directly.
                GpCamFileTimeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (m_Dialog != null && m_Dialog.isShowing()) {
                            m_Dialog.setCancelable(true);
                        }
                    }
                });
            }
        }, 10 * 1000);
    }

    /**
     * Safe to call when no dialog exists; it always sets m_Dialog to null, so the next
     * showOptDialog builds a fresh one.
     */
    public void hideOptDialog() {
        if (m_Dialog != null) {
            if (m_Dialog.isShowing()) {
                m_Dialog.dismiss();
            }
            m_Dialog = null;
        }
    }

    /**
     * True only for a bare name: "A001.MP4" passes, "dir/A001.MP4" fails because getName returns
     * just the last part, and empty, "." and ".." fail.
     */
    private static boolean isPlainFileName(String name) {
        return !TextUtils.isEmpty(name) && name.equals(new File(name).getName())
                && !".".equals(name) && !"..".equals(name);
    }

    /**
     * Counts Downloading and Stopping as busy but not Init, so a request whose first progress
     * reply has not arrived yet is not reported as a download.
     */
    private boolean IsDownloading() {
        return (m_i32DownlaodStatus == DownloadFlag_Downloading || m_i32DownlaodStatus == DownloadFlag_Stopping);
    }

    /**
     * Turns the running play transfer into a save: the player is closed, and the transfer keeps
     * going with mbDownPlay false, so the completion reply copies the file to the media folder.
     * The progress dialog then tracks the rest. Nothing happens unless a transfer is running.
     */
    public void downPlayFile(GPCamFileListItem item) {
        if ((item == null) || !IsDownloading() || isFinishing()) {
            return;
        }

        mVideoPlayerView.preclose();

        findViewById(R.id.playview_dowanload).setVisibility(View.GONE);
        findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);

        mDownPath = MainUtils.getCacheVideoPath(GpCamFileTimeActivity.this) + File.separator +
                item.mName;

        mbDownPlay = false;
        showDownDialog();
    }

    /**
     * Saves an item to the media folder. A complete cached copy is copied on a worker thread
     * behind a non-cancelable dialog; otherwise raw data is requested in save mode. It is refused
     * while a transfer is running.
     */
    public void downFile(GPCamFileListItem item) {
        if ((item == null) || IsDownloading() || isFinishing()) {
            return;
        }

        mDownPath = MainUtils.getCacheVideoPath(GpCamFileTimeActivity.this) + File.separator +
                item.mName;
        File shifile = new File(mDownPath);
        String curDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(shifile
                .lastModified()));

        if (((shifile.length() / 1024) == item.mSize) && curDate.equals(item.mTime)) {
            if (mDownDialog != null) {
                if (mDownDialog.isShowing()) {
                    mDownDialog.dismiss();
                }
                mDownDialog = null;
            }
            if (mDownDialog == null) {
                mDownDialog = new ProgressDialog(GpCamFileTimeActivity.this);
                ((ProgressDialog) mDownDialog).setMessage(getText(R.string.prompt_loading));
            }
            mDownDialog.setCancelable(false);
            mDownDialog.show();

            // The copy runs off the main thread; its results go back through mHandler, and the
            // dialog is closed whether or not the copy succeeded.
            new Thread() {
                @Override
                public void run() {
                    File thumFile = new File(mDownPath);
                    //使用CopyFile
                    File dstfile = new File(MainUtils.getMediaDataPath
                            (GpCamFileTimeActivity.this) + File.separator + thumFile.getName());

                    boolean bret = false;
                    if (thumFile.exists()) {
                        bret = MainUtils.copyFile(thumFile.getAbsolutePath(), dstfile
                                .getAbsolutePath());
                    }

                    if (bret) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent("com.britelix.carcamera" +
                                        ".ucam_emove.UPDATE_PHOTO");
                                sendBroadcast(intent);
                                MainUtils.notificationGallery(dstfile, GpCamFileTimeActivity.this);
                                Toast.makeText(GpCamFileTimeActivity.this, R.string
                                        .file_down_successful, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mDownDialog == null) {
                                return;
                            }
                            if (mDownDialog.isShowing()) {
                                mDownDialog.dismiss();
                            }
                            mDownDialog = null;
                        }
                    });
                }
            }.start();
        } else {
            // Pending is set before the request, so ThumbThread does not interleave a thumbnail
            // request with the transfer.
            showDownDialog();
            m_bPendingGetThumbnail = true;
            m_i32DownlaodStatus = DownloadFlag_Init;
            //下载并播放
            CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
            CamWrapper.getComWrapperInstance().GPCamSendGetFileTimeRawdata(item.mFileIndex, item
                    .mSize, item.mName);
        }
    }

    /**
     * Transfer states held by m_i32DownlaodStatus, in the order a transfer normally passes through
     * them.
     */
    public static final int
            DownloadFlag_Init = 0,
            DownloadFlag_Downloading = 1,
            DownloadFlag_Stopping = 2,
            DownloadFlag_Completed = 3;

}
