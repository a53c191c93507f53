/*
 * Lists the files stored on a connected camera, shows or plays a chosen file while it downloads
 * into a local cache, and can save a copy into the media folder. Camera replies reach onStatus,
 * which packs them into a Bundle for mHandler, so parsegetFiles runs on the handler's thread and
 * rebuilds the list and the timeline, attaches thumbnails, and drives either the player or the
 * save dialog from raw-data packets. These paths share the static download status (Init,
 * Downloading, Stopping, Completed), the last command index used for aborts, and
 * m_bPendingGetThumbnail, which holds back ThumbThread while a file transfer is requested. New
 * transfers start only after the delay that stopPlayCurFile returns: 10 ms when idle, 3000 ms when
 * a running transfer must be aborted first. onResume checks the camera status and asks for the
 * file list one second later.
 */
package com.britelix.ucam_tbtx.device.gpcam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_tbtx.AppPreference;
import com.britelix.ucam_tbtx.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;
import com.britelix.video.VideoPlayerView;
import com.britelix.view.TimelineLayout;

import generalplus.com.GPCamLib.CamWrapper;
import generalplus.com.GPCamLib.CamWrapper.CamWrapperStatusCallback;

import java.io.File;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements both camera callbacks; onStatus only repackages each reply and posts it to mHandler,
 * so all parsing and view changes happen in handleMessage on the thread that created the activity.
 */
public class GpCamFileDownPlayActivity extends Activity implements OnClickListener,
        CamWrapperStatusCallback, CamWrapper.CamWrapperHeartStatusCallback {

    /**
     * Static, so the value outlives one instance of the activity. It starts at Completed, which
     * makes IsDownloading false. playCurFile and downFile set it to Init, a progress packet sets
     * Downloading, a full-path packet or an error code sets Completed, and the stop and cancel
     * paths move Init or Downloading to Stopping. Stopping still counts as downloading until a
     * later packet or error resets it.
     */
    private static int m_i32DownlaodStatus = GpCamFileDownPlayActivity.DownloadFlag_Completed;
    public static final int DownloadFlag_Init = 0x00;
    public static final int DownloadFlag_Downloading = 0x01;
    public static final int DownloadFlag_Stopping = 0x02;
    public static final int DownloadFlag_Completed = 0x03;
    private static final String TAG = "Hz-GpCamFileDownPlayActivity";
    private static final boolean DEBUG = false;
    /**
     * Total number of files announced by the list header packet, or -1 before any header. A batch
     * is complete when the adapter count reaches this value.
     */
    private int mFileCount = -1;
    /**
     * Set on pause and cleared on resume. While it is set, ThumbThread skips its scan and incoming
     * thumbnail packets are answered with an abort.
     */
    private boolean bIsStopUpdateThumbnail = false;
    /**
     * True from the moment a raw file transfer is requested until it ends. ThumbThread breaks out
     * of its scan while it is set, so no thumbnail requests are queued in between the transfer
     * packets.
     */
    private boolean m_bPendingGetThumbnail = false;

    /**
     * What codes for mHandler: a delayed start of the list request, a camera reply to parse, and
     * the step that shows the list or the empty view and rebuilds the timeline.
     */
    private static final int HANDEL_GET_FILE = 1;
    private static final int HANDEL_LOADDIALOG = 2;
    private static final int HANDEL_START_FILE = 3;
    private ListView mFileListView;
    private GPCamFileListAdapter mFileAdapter;
    private TextView mBTFrontVideo;
    private TextView mBTFrontPicture;
    private TextView mBTRearVideo;
    private TextView mBTRearPicture;
    private TimelineLayout mTimelineLayout;
    /**
     * Start time of each timeline group, in "yyyy-MM-dd HH:mm:ss" form, one entry per group.
     */
    private ArrayList<String> mDateList = new ArrayList<String>();
    /**
     * File count per group, kept as text. It can hold one entry fewer than mDateList, and a group
     * without a count shows no number.
     */
    private ArrayList<String> mDateNumList = new ArrayList<String>();
    /**
     * Running count of files in the group being built; it is reset whenever a new group starts.
     */
    private int mDateNumTmp;
    /**
     * Time of the previous file parsed. Null means the next file opens the first group.
     */
    private Date mLastDate = null;
    /**
     * mbSsly flag of the previous file parsed; together with the current file's flag it picks the
     * grouping gap.
     */
    private boolean mbLastIsSsly = false;
    /**
     * Static. Set at the end of onCreate and cleared on pause or by a mode-0, id-0 reply. While it
     * is set, back presses are ignored and isVideoReady and isDownReady return false.
     */
    private static boolean mbSetModeDone = false;
    /**
     * Cleared by an id-4 reply; while it is true, isVideoReady and isDownReady return false.
     */
    private boolean _bSetRestartStreamingDone = false;
    /**
     * Only read by isVideoReady, where a true value blocks opening a file.
     */
    private boolean _bReadPlaying = false;
    private VideoPlayerView mVideoPlayerView;
    private VideoPlayerView.OnVidePlayerListener mPlayerListener;
    private ImageView mImagePreView;
    /**
     * True when the current transfer feeds the player or image view, false when it is saved
     * through the download dialog. Progress and completion packets branch on it.
     */
    private boolean mbDownPlay = false;
    /**
     * Duration the camera reported for the current file; it feeds the size estimate and the
     * duration option given to downplay.
     */
    private int mCurPlayDuration = 0;
    /**
     * Size of the current file as reported by the camera, compared against file.length() / 1024
     * elsewhere, so it is held in the same KB unit.
     */
    private long mCurPlaySize = 0;
    /**
     * Estimated size of the part the player has actually read, computed once per transfer; 0 means
     * not yet estimated.
     */
    private long mCurDownSize = 0;
    /**
     * List position of the file being shown; -1 until a file has been chosen.
     */
    private int mCurPlayId = -1;
    /**
     * Cache file that the current play transfer writes to and the player reads from.
     */
    private String mDownPlayPath = null;
    /**
     * True when the current transfer is not a video; progress packets are then ignored and the
     * file is only shown once it is complete.
     */
    private boolean mbPlayJpeg = false;
    private ProgressBar mDownDialogProgress;
    /**
     * Set on pause, on back and on stop; progress packets for a play transfer are dropped while it
     * is true.
     */
    private boolean mbExitDownPlay = false;
    /**
     * Blocks a second tap on a list row until the first selection has either returned early or
     * sent its request.
     */
    private boolean mbDoneSelect = false;

    /**
     * Context menu item ids; MENU_LOCK is only added for video rows.
     */
    private static final int MENU_OPEN = Menu.FIRST;
    private static final int MENU_DOWN = Menu.FIRST + 1;
    private static final int MENU_LOCK = Menu.FIRST + 2;
    private static final int MENU_DELETE = Menu.FIRST + 3;
    /**
     * True once the completion packet for a transfer has arrived. The stop and cancel paths keep
     * the cached file when it is set and delete the partial file otherwise.
     */
    private boolean bIsCopingFile = false;
    /**
     * Cache path of the file being saved; the cancel button deletes it when the transfer has not
     * completed.
     */
    private String mDownPath = null;
    /**
     * Confirmation dialog for download or delete; a new one replaces any that is showing, and
     * onPause dismisses it.
     */
    private AlertDialog mPopDialog = null;
    /**
     * Checked by the 10-second timer in showOptDialog; when true the loading dialog is left
     * non-cancelable.
     */
    private boolean m_bDismiss = false;

    /**
     * Shared handler for the four context menu items. It resolves the row from the menu info and
     * returns false when there is no position or no item, so the menu event is not consumed.
     */
    private MenuItem.OnMenuItemClickListener mListMenuItemClick = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            int position = -1;
            if (menuInfo != null) {
                position = menuInfo.position;
            }
            if (position == -1) {
                return false;
            }
            final GPCamFileListItem fileinfo = mFileAdapter.getItem(position);
            if (fileinfo == null) {
                return false;
            }
            // Open goes through the same path as a tap, but only when isVideoReady allows it.
            if (id == MENU_OPEN) {
                if (isVideoReady()) {
                    playCurFile(position);
                }
            } else if (id == MENU_DOWN) {
                menudownfile(position, fileinfo);
            } else if (id == MENU_LOCK) {
                // Locking a file that is playing first stops playback and any transfer, then
                // toggles the lock after the delay stopPlayCurFile returns (3000 ms if a transfer
                // had to be aborted), so the lock command is not queued behind it.
                if (position == mCurPlayId && mVideoPlayerView.isPlay()) {
                    int delay = stopPlayCurFile();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The local flag is flipped first and the new value is sent. getId
                            // must hold a decimal number, or parseInt throws.
                            fileinfo.mbLock = !fileinfo.isProtected();
                            int m_hFile = Integer.parseInt(fileinfo.getId());
                            CamWrapper.getComWrapperInstance().GPCamSendVideoLock(m_hFile,
                                    fileinfo.mbLock);
                            mFileAdapter.notifyDataSetChanged();
                        }
                    }, delay);
                } else {
                    fileinfo.mbLock = !fileinfo.isProtected();
                    int m_hFile = Integer.parseInt(fileinfo.getId());
                    CamWrapper.getComWrapperInstance().GPCamSendVideoLock(m_hFile, fileinfo.mbLock);
                    mFileAdapter.notifyDataSetChanged();
                }
            } else if (id == MENU_DELETE) {
                deletefile(position, fileinfo);
            }
            return true;
        }
    };

    /**
     * Handler bound to the thread that creates the activity; every camera reply and every delayed
     * step of this screen runs through it, in order.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent one second after onResume. With an empty list it switches the camera mode,
                // requests list type 1 and selects the first tab. A fallback LOADDIALOG is
                // scheduled 50 s later, so the empty view still appears if the list never
                // completes.
                case HANDEL_START_FILE:
                    if (mFileAdapter.getCount() == 0) {
                        CamWrapper.getComWrapperInstance().GPCamSendSetMode(2);
                        CamWrapper.getComWrapperInstance().GPCamSendGetFileList(1);
                        updateCtrlButton(1);
                        mHandler.sendEmptyMessageDelayed(HANDEL_LOADDIALOG, 50000);
                    } else {
                        hideOptDialog();
                    }
                    break;
                // Camera reply forwarded by onStatus; all decoding happens in parsegetFiles.
                case HANDEL_GET_FILE: {
                    Bundle data = msg.getData();
                    parsegetFiles(data);
                }
                    break;
                // Shows either the list or the empty view, then adds one timeline row per group.
                // Each caller removes any queued copy first, so a delayed fallback does not fire a
                // second time.
                case HANDEL_LOADDIALOG:
                    if (mFileAdapter.getCount() == 0) {
                        mFileListView.setVisibility(View.GONE);
                        findViewById(R.id.file_nofile).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.file_nofile).setVisibility(View.GONE);
                        mFileListView.setVisibility(View.VISIBLE);

                        // Posted so the scroll to the last row runs after the list has taken the
                        // new visibility.
                        mHandler.post(new Runnable() {
                            public void run() {
                                mFileListView.setSelection(mFileAdapter.getCount() - 1);
                            }
                        });
                    }
                    // Timeline rows share the list height less 30 dp. Example with density 2 and a
                    // measured height of 1000 px: 1000 - 60 = 940; with 5 groups 940 / 4 = 235,
                    // above the 120 px minimum, so each row but the last gets 235 px.
                    int height = mFileListView.getMeasuredHeight()
                            - (int) (30 * getResources().getDisplayMetrics().density);
                    if (mDateList.size() > 1) {
                        int min = (int) (60 * getResources().getDisplayMetrics().density);
                        height = height / (mDateList.size() - 1);
                        height = height < min ? min : height;
                    }
                    // The last group gets height 0, which leaves the inflated height in place; a
                    // group beyond mDateNumList gets an empty count and shows no number.
                    for (int i = 0; i < mDateList.size(); i++) {
                        String num = "";
                        if (i < mDateNumList.size()) {
                            num = mDateNumList.get(i);
                        }
                        if (i == mDateList.size() - 1) {
                            addTimeItem(0, mDateList.get(i), num);
                        } else {
                            addTimeItem(height, mDateList.get(i), num);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Wires the title bar, the four tab buttons, the player and its controls, the file list with
     * its tap and context menu handlers, and the timeline. Camera work waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title feature has to be requested before the content view is set, so this
        // comes before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_gpcam_filedownplay_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

        // Registers with the app's activity list; onDestroy removes it again through
        // finishActivity.
        ActivityManager.get().addActivity(this);

        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.playview_dowanload).setOnClickListener(this);

        findViewById(R.id.app_menu).setVisibility(View.GONE);

        mBTFrontVideo = (TextView) findViewById(R.id.file_video1);
        mBTFrontVideo.setOnClickListener(this);
        mBTFrontPicture = (TextView) findViewById(R.id.file_pic1);
        mBTFrontPicture.setOnClickListener(this);
        mBTRearVideo = (TextView) findViewById(R.id.file_video2);
        mBTRearVideo.setOnClickListener(this);
        mBTRearPicture = (TextView) findViewById(R.id.file_pic2);
        mBTRearPicture.setOnClickListener(this);

        mImagePreView = (ImageView) findViewById(R.id.file_image_view);
        mVideoPlayerView = (VideoPlayerView) findViewById(R.id.file_video_view);
        mVideoPlayerView.initVideoView(false);
        mVideoPlayerView.initCtrlView(true, true, true, true);
        // The listener is kept in mPlayerListener because onPause detaches it and onResume
        // attaches it again. Status 10002 closes the player and goes back to portrait unless
        // replay is set, 10000 shows the download button, and 10001 closes and goes back to
        // portrait in every case.
        mVideoPlayerView
                .setOnVidePlayerListener(mPlayerListener = new VideoPlayerView.OnVidePlayerListener() {
                    @Override
                    public void onStatus(int status, long arg) {
                        switch (status) {
                            case 10002:
                                if (!mVideoPlayerView.isRePlay()) {
                                    mVideoPlayerView.close();
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    mVideoPlayerView
                                            .updateOrientation(Configuration.ORIENTATION_PORTRAIT);
                                }
                                break;
                            case 10000:
                                findViewById(R.id.playview_dowanload).setVisibility(View.VISIBLE);
                                break;
                            case 10001:
                                mVideoPlayerView.close();
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
                                break;
                        }
                    }
                });
        // Player control buttons: play toggles only when a file is open, the cancel button forces
        // portrait, and the max button flips between landscape and portrait.
        mVideoPlayerView.setOnCtrlListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.video_play:
                        if (mVideoPlayerView.isOpen()) {
                            if (!mVideoPlayerView.isPlay()) {
                                mVideoPlayerView.play();
                            } else {
                                mVideoPlayerView.pause();
                            }
                        }
                        break;
                    case R.id.video_maxcanale:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
                        break;
                    case R.id.video_maxplay:
                        int orientation = getResources().getConfiguration().orientation;
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
                        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_LANDSCAPE);
                        }
                        break;
                }
            }
        });

        mFileListView = (ListView) findViewById(R.id.file_listview);
        mFileAdapter = new GPCamFileListAdapter(this, 0);
        mFileListView.setAdapter(mFileAdapter);
        // A tap sets mbDoneSelect before playCurFile; playCurFile or its delayed runnable clears
        // it again, and taps in between only show a toast.
        mFileListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mbDoneSelect) {
                    Toast.makeText(GpCamFileDownPlayActivity.this, R.string.gpcam_play_noopt,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                mbDoneSelect = true;
                playCurFile(position);
            }
        });
        // Builds the menu for the long-pressed row; rows without a position or item get no menu,
        // and only videos get the lock entry.
        mFileListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int position = -1;
                if (info != null) {
                    position = info.position;
                }
                if (position == -1) {
                    return;
                }
                GPCamFileListItem item = mFileAdapter.getItem(position);
                if (item == null) {
                    return;
                }
                menu.add(0, MENU_OPEN, 0, R.string.file_open).setOnMenuItemClickListener(
                        mListMenuItemClick);
                menu.add(0, MENU_DOWN, 0, R.string.file_down).setOnMenuItemClickListener(
                        mListMenuItemClick);
                menu.add(0, MENU_DELETE, 0, R.string.file_delete).setOnMenuItemClickListener(
                        mListMenuItemClick);
                if (item.isVideo()) {
                    menu.add(0, MENU_LOCK, 0, R.string.file_lock).setOnMenuItemClickListener(
                            mListMenuItemClick);
                }
            }
        });
        // Single choice mode keeps one row marked while mFileAdapter.setSelection tracks the
        // playing file.
        mFileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mTimelineLayout = (TimelineLayout) findViewById(R.id.timeline_layout);

        // Sizes the video bar for portrait at start; later changes come through
        // onConfigurationChanged.
        updateOrientation(Configuration.ORIENTATION_PORTRAIT);
        // Until a mode reply or onPause clears this, back presses are swallowed and the open and
        // download actions are refused.
        mbSetModeDone = true;

        findViewById(R.id.file_nofile).setVisibility(View.GONE);
    }

    /**
     * On API 25 and below, caps the font scale at 1 by rewriting the shared configuration each
     * time resources are asked for, so text sizes ignore a larger system font.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (configuration.fontScale > 1) {
                configuration.fontScale = 1;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }
        return resources;
    }

    /**
     * On API above 25 the same cap is applied once, by building the base context from a
     * configuration whose font scale is 1.
     */
    @Override
    protected void attachBaseContext(Context base) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration configuration = base.getResources().getConfiguration();
            configuration.fontScale = 1;
            Context context = base.createConfigurationContext(configuration);
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(base);
        }
    }

    /**
     * Starts a download of one row after checking storage permission, pausing that file if it is
     * playing, and asking for confirmation. Nothing happens while isDownReady is false.
     */
    private void menudownfile(final int position, final GPCamFileListItem fileinfo) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.forum_opt_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (position < 0 || fileinfo == null) {
            return;
        }

        // Pausing first keeps the playing file still while the dialog is up; the actual stop
        // happens only on confirm.
        if (position == mCurPlayId && mVideoPlayerView.isPlay()) {
            mVideoPlayerView.pause();
        }

        if (isDownReady()) {
            // Only one confirmation dialog is kept; a dialog that is already showing is closed
            // first.
            if (mPopDialog != null && mPopDialog.isShowing()) {
                mPopDialog.dismiss();
                mPopDialog = null;
            }

            View msgView = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
            TextView titleview = (TextView) msgView.findViewById(R.id.dialog_title);
            TextView msgview = (TextView) msgView.findViewById(R.id.dialog_msg);
            TextView canceltext = (TextView) msgView.findViewById(R.id.dialog_bt1);
            TextView oktext = (TextView) msgView.findViewById(R.id.dialog_bt2);

            canceltext.setText(R.string.prompt_cancel);
            oktext.setText(R.string.prompt_ok);
            titleview.setText(R.string.file_down);

            msgview.setText(getText(R.string.file_down_askdown) + "（" + fileinfo.getDisplayName()
                    + "）");
            canceltext.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPopDialog.dismiss();
                }
            });
            // On confirm: if this row is the video currently streaming into the cache, the running
            // transfer is turned into a save through downPlayFile instead of being restarted.
            // Otherwise playback and any transfer are stopped and downFile runs after the returned
            // delay.
            oktext.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog of this button: a pause may clear mPopDialog before the posts below run.
                    final AlertDialog dialog = mPopDialog;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (position == mCurPlayId && fileinfo.isVideo() && IsDownloading()) {
                                dialog.dismiss();
                                downPlayFile(position, fileinfo);
                            } else {
                                final int delay = stopPlayCurFile();
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        downFile(position, fileinfo);
                                    }
                                }, delay);
                            }
                        }
                    });
                }
            });

            // The dialog is shown before setContentView so its window exists, then widened to 7/8
            // of the screen; on a 1080 px wide screen that is 945 px.
            mPopDialog = new AlertDialog.Builder(this).create();
            mPopDialog.show();
            mPopDialog.setContentView(msgView);
            WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            params.width = dm.widthPixels * 7 / 8;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mPopDialog.getWindow().setAttributes(params);
        }
    }

    /**
     * Asks to delete one row; protected files are refused with a toast before any dialog is shown.
     */
    private void deletefile(final int position, final GPCamFileListItem fileinfo) {
        if (position < 0 || fileinfo == null) {
            return;
        }

        if (fileinfo.isProtected()) {
            Toast.makeText(this, R.string.gpcam_play_nodel, Toast.LENGTH_LONG).show();
            return;
        }

        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        View msgView = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
        TextView titleview = (TextView) msgView.findViewById(R.id.dialog_title);
        TextView msgview = (TextView) msgView.findViewById(R.id.dialog_msg);
        TextView canceltext = (TextView) msgView.findViewById(R.id.dialog_bt1);
        TextView oktext = (TextView) msgView.findViewById(R.id.dialog_bt2);

        canceltext.setText(R.string.prompt_cancel);
        oktext.setText(R.string.prompt_ok);
        titleview.setText(R.string.file_delete);
        msgview.setText(getText(R.string.prompt_delfile) + "（" + fileinfo.getDisplayName() + "）");
        canceltext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopDialog.dismiss();
            }
        });
        // On confirm, stops playback and any transfer, then after the delay removes the row
        // locally and sends the delete by list position.
        oktext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog dialog = mPopDialog;
                final int delay = stopPlayCurFile();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The row is removed from the adapter before the command is sent, so the
                        // screen no longer shows it even before the camera answers.
                        mFileAdapter.delFile(fileinfo);
                        CamWrapper.getComWrapperInstance().GPCamSendDeleteFile(position);
                        dialog.dismiss();
                    }
                }, delay);
            }
        });

        mPopDialog = new AlertDialog.Builder(this).create();
        mPopDialog.show();
        mPopDialog.setContentView(msgView);
        WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        params.width = dm.widthPixels * 7 / 8;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(params);
    }

    /**
     * Forces portrait on the way out and removes the activity from the app's activity list.
     */
    protected void onDestroy() {
        super.onDestroy();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActivityManager.get().finishActivity(this);
    }

    /**
     * Tears down in order: dialogs, thumbnail threads, flags that make late packets be ignored,
     * the player, then the camera queue and the current command, and finally the status callback,
     * so no reply reaches a paused screen.
     */
    protected void onPause() {
        super.onPause();

        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        // Clearing mbSetModeDone lets back work again once the screen returns.
        mbSetModeDone = false;
        mFileAdapter.stopThumThread();
        if (mThumbThread != null) {
            mThumbThread.stopThread();
            mThumbThread = null;
        }

        hideOptDialog();

        mbExitDownPlay = true;
        bIsStopUpdateThumbnail = true;
        ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
        mVideoPlayerView.onPauseView();
        mVideoPlayerView.close();
        mVideoPlayerView.setOnVidePlayerListener(null);

        // The queue is cleared and the last command aborted before the callback is removed, so an
        // unfinished transfer on the camera does not keep sending.
        CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
        CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
        CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
        CamWrapper.getComWrapperInstance().setStatusCallback(null);

        findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
    }

    /**
     * Re-registers for camera replies, closes the screen when the status is not 2, restarts
     * thumbnail loading for a list already present, and schedules the list request.
     */
    protected void onResume() {
        super.onResume();
        // The callback is set before the status check, so replies are received as soon as the
        // screen is visible again.
        CamWrapper.getComWrapperInstance().setStatusCallback(this);

        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
            finish();
            return;
        }

        mVideoPlayerView.setOnVidePlayerListener(mPlayerListener);
        mVideoPlayerView.onResumeView();

        // A Thread cannot be started twice, so a fresh ThumbThread is built whenever a list
        // already exists.
        mFileAdapter.startThumThread();
        bIsStopUpdateThumbnail = false;
        m_bPendingGetThumbnail = false;
        if (mFileAdapter.getCount() > 0) {
            if (mThumbThread != null) {
                mThumbThread.stopThread();
                mThumbThread = null;
            }
            mThumbThread = new ThumbThread();
            mThumbThread.startThread();
        }

        showOptDialog(getResources().getString(R.string.Getting_menu));
        // Removing a pending start message first means repeated resumes still send only one list
        // request, one second after the last resume.
        mHandler.removeMessages(HANDEL_START_FILE);
        mHandler.sendEmptyMessageDelayed(HANDEL_START_FILE, 1000);

        // With two cameras, the labels carry front or rear and the rear tabs are shown; otherwise
        // the rear tabs are hidden.
        if (CamWrapper.m_bSupportCamNum) {
            mBTFrontVideo.setText(getResources().getString(R.string.file_video) + "("
                    + getResources().getString(R.string.ucam_file_front) + ")");
        } else {
            mBTFrontVideo.setText(getResources().getString(R.string.file_video));
        }
        if (CamWrapper.m_bSupportCamNum) {
            mBTFrontPicture.setText(getResources().getString(R.string.file_picture) + "("
                    + getResources().getString(R.string.ucam_file_front) + ")");
        } else {
            mBTFrontPicture.setText(getResources().getString(R.string.file_picture));
        }

        if (CamWrapper.m_bSupportCamNum) {
            mBTRearVideo.setText(getResources().getString(R.string.file_video) + "("
                    + getResources().getString(R.string.ucam_file_rear) + ")");
            mBTRearVideo.setVisibility(View.VISIBLE);
            mBTRearPicture.setText(getResources().getString(R.string.file_picture) + "("
                    + getResources().getString(R.string.ucam_file_rear) + ")");
            mBTRearPicture.setVisibility(View.VISIBLE);
        } else {
            mBTRearVideo.setVisibility(View.GONE);
            mBTRearPicture.setVisibility(View.GONE);
        }
    }

    /**
     * In landscape, back only returns to portrait. While mbSetModeDone is set it does nothing.
     * Otherwise the player is closed before leaving.
     */
    @Override
    public void onBackPressed() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        if (mbSetModeDone)
            return;
        mbExitDownPlay = true;
        mVideoPlayerView.close();
        super.onBackPressed();
    }

    /**
     * The activity handles rotation itself, so layout is resized here rather than by recreation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateOrientation(newConfig.orientation);
    }

    /**
     * Looks up the platform's internal title container id by reflection; any failure is printed
     * and gives null, and callers skip hiding or showing when null comes back.
     */
    private View getTitleContainerView() {
        Integer title_container_id = null;
        try {
            Class<?> c = Class.forName("com.android.internal.R$id");
            Field f = c.getField("title_container");
            Object obj = f.get(null);
            title_container_id = (int) obj;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return title_container_id != null ? findViewById(title_container_id) : null;
    }

    /**
     * Landscape gives the video bar the full height, goes fullscreen and hides the title. Portrait
     * sets the bar to 9/16 of the shorter screen side and restores the title. Any other value
     * changes nothing.
     */
    public void updateOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout videoview = (RelativeLayout) findViewById(R.id.file_video_play_bar);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) (videoview
                    .getLayoutParams());
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoview.setLayoutParams(params);

            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View title_container = getTitleContainerView();
            if (title_container != null) {
                title_container.setVisibility(View.GONE);
            }
            mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int realH = 0;
            int realW = 0;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            realH = dm.heightPixels;
            realW = dm.widthPixels;
            realH = Math.min(realH, realW);

            // Using the shorter side gives the same height whatever the current rotation: on 1080
            // x 2340 the bar is 1080 * 9 / 16 = 607 px.
            int height = realH * 9 / 16;
            RelativeLayout videoview = (RelativeLayout) findViewById(R.id.file_video_play_bar);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) (videoview
                    .getLayoutParams());
            params.height = height;
            videoview.setLayoutParams(params);

            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View title_container = getTitleContainerView();
            if (title_container != null) {
                title_container.setVisibility(View.VISIBLE);
            }
            mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Resets the player view and title, marks the transfer as no longer feeding the player, and if
     * a transfer is running aborts it and deletes its partial cache file. The return value is how
     * long callers wait before sending the next camera command.
     */
    private int stopPlayCurFile() {

        findViewById(R.id.playview_dowanload).setVisibility(View.GONE);
        findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);

        // 10 ms when nothing is downloading; 3000 ms after an abort, so the camera can settle
        // before the next request.
        int delay = 10;

        mbDownPlay = false;
        mVideoPlayerView.preclose();
        if (IsDownloading()) {
            Toast.makeText(GpCamFileDownPlayActivity.this, R.string.video_play_stop,
                    Toast.LENGTH_SHORT).show();
            CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
            CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
            CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
            // Only Init and Downloading move to Stopping; Stopping and Completed are left as they
            // are.
            if (m_i32DownlaodStatus == DownloadFlag_Init) {
                m_i32DownlaodStatus = DownloadFlag_Stopping;
            } else if (m_i32DownlaodStatus == DownloadFlag_Downloading) {
                m_i32DownlaodStatus = DownloadFlag_Stopping;
            }

            // The cached file is kept once the completion packet has arrived (bIsCopingFile),
            // since it is then whole and can be reused.
            if (!bIsCopingFile && !TextUtils.isEmpty(mDownPlayPath)) {
                (new File(mDownPlayPath)).delete();
            }
            delay = 3000;
        }
        return delay;
    }

    /**
     * Shows a row. A cached copy with matching size and time is opened at once; otherwise the
     * stale copy is removed and, after the stop delay, a raw-data transfer is requested into the
     * cache, with playback driven by the progress packets.
     */
    private void playCurFile(final int position) {
        if (position < 0) {
            mbDoneSelect = false;
            return;
        }
        // Tapping the file that is already streaming and playing changes nothing.
        if (mCurPlayId == position && IsDownloading() && mVideoPlayerView.isPlay()) {
            mbDoneSelect = false;
            return;
        }

        mFileAdapter.setSelection(position);
        int delay = stopPlayCurFile();

        final GPCamFileListItem item = mFileAdapter.getItem(position);
        if (item == null) {
            mbDoneSelect = false;
            return;
        }

        ((TextView) findViewById(R.id.app_title)).setText(item.mName);

        // The cache name is the file name without the camera directory, so the same item always
        // maps to the same cache file.
        mDownPlayPath = MainUtils.getCacheVideoPath(this) + File.separator + localFileName(item.mName);
        {

            File file = new File(mDownPlayPath);
            String dateString = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified()));
            // A cached file counts as complete when its size in whole KB equals mSize and its
            // modified time, formatted to seconds, equals mTime. Downloads set the modified time
            // from mTime, so both match only for a finished copy: 5,242,880 bytes gives 5120 KB.
            long lastfilesize = file.length() / 1024;
            if (lastfilesize == item.mSize && dateString.equals(item.mTime)) {
                mCurPlayId = position;
                // The picture tabs make mImagePreView visible, so visibility decides between
                // decoding a bitmap and opening the player.
                if (mImagePreView.getVisibility() == View.VISIBLE) {
                    Bitmap bitmap = BitmapFactory.decodeFile(mDownPlayPath);
                    mImagePreView.setImageBitmap(bitmap);
                } else {
                    mVideoPlayerView.forceopen(mDownPlayPath,
                            "video_hwaccel=" + AppPreference.get().getHwaccel());
                    // A fully cached video is marked for replay and its buffer bar is filled to
                    // 100.
                    if(item.isVideo()) {
                        mVideoPlayerView.SetRePlay(true);
                        mVideoPlayerView.setSecondaryProgress(100);
                    }
                }
                findViewById(R.id.playview_bg).setVisibility(View.GONE);
                mbDoneSelect = false;
            } else {
                file.delete();

                mbDownPlay = true;
                mbExitDownPlay = false;
                findViewById(R.id.playview_bg).setVisibility(View.GONE);
                mVideoPlayerView.CleanCtrlStatus(true);
                // The fields read by the packet handler (current id, size, duration, picture flag,
                // status) are set before the request is sent, so the first progress packet already
                // finds them.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("Hz", "---- start down load");
                        mbPlayJpeg = !item.isVideo();
                        mCurPlayId = position;
                        mCurPlaySize = item.mSize;
                        mCurPlayDuration = item.mDuration;
                        mCurDownSize = 0L;
                        m_bPendingGetThumbnail = true;
                        m_i32DownlaodStatus = DownloadFlag_Init;
                        CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                        CamWrapper.getComWrapperInstance().GPCamSendGetFileRawdata(position);
                        mbDoneSelect = false;
                        if(!mbPlayJpeg) {
                            Toast.makeText(GpCamFileDownPlayActivity.this, R.string.video_play_start, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, delay);

            }
        }
    }

    /**
     * Decodes one camera reply. Type 2 carries mode and list replies: file count, a batch of file
     * entries, a thumbnail path, or raw-data progress and completion. Type 3 carries a 16-bit code
     * in its first two data bytes that ends transfers, reloads the list state or closes the
     * screen.
     */
    private void parsegetFiles(Bundle data) {
        int _iCommandIndex = data.getInt("CmdIndex");
        int _iCommandType = data.getInt("CmdType");
        int _iCommandMode = data.getInt("CmdMode");
        int _iCommandID = data.getInt("CmdID");
        int _iDataSize = data.getInt("DataSize");
        byte[] _Data = data.getByteArray("Data");

        // Mode 0 replies only clear the busy flags that block the open and download actions.
        if (_iCommandType == 2) {
            if (_iCommandMode == 0) {
                if (_iCommandID == 0) {
                    mbSetModeDone = false;
                } else if (_iCommandID == 4) {
                    _bSetRestartStreamingDone = false;
                }
            } else if (_iCommandMode == 3) {
                switch (_iCommandID) {
                    // List header: the total is a little-endian 16-bit value, so bytes 0x2C, 0x01
                    // give 300. All list and timeline state is reset here, since every following
                    // entry batch appends to it.
                    case 2: {
                        int lLowByte = (_Data[0] & 0xff);
                        int lHighByte = (_Data[1] & 0xff);
                        int _i32TotleNum = (lLowByte | (lHighByte << 8));
                        mFileAdapter.clear();
                        mDateList.clear();
                        mDateNumList.clear();
                        mDateNumTmp = 0;
                        mLastDate = null;
                        mbLastIsSsly = false;
                        mTimelineLayout.removeAllViews();
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        mFileCount = _i32TotleNum;
                        // With zero files no entry batch follows, so the empty view is shown and
                        // the loading dialog closed right away.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mFileCount == 0) {
                                    mHandler.removeMessages(HANDEL_LOADDIALOG);
                                    mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);
                                    hideOptDialog();
                                }
                            }
                        });

                    }
                    break;

                    // Entry batch: a 16-bit start index and an 8-bit count. Each index is read
                    // back field by field from the wrapper, and the command index is kept for
                    // later aborts.
                    case 3: {
                        int CurrentFileIndex = (_Data[0] & 0xff)
                                + ((_Data[1] & 0xff) << 8);
                        int CurrentFileCount = (_Data[2] & 0xff);

                        _i32CommandIndex = _iCommandIndex;
                        for (int i = CurrentFileIndex; i < (CurrentFileIndex + CurrentFileCount); i++) {
                            byte[] _CurDate = new byte[6];
                            GPCamFileListItem _CurFile = new GPCamFileListItem();
                            _CurFile.mFileIndex = CamWrapper.getComWrapperInstance().GPCamGetFileIndex(i);
                            _CurFile.mName = CamWrapper.getComWrapperInstance().GPCamGetFileName(i);
                            _CurFile.mSize = CamWrapper.getComWrapperInstance().GPCamGetFileSize(i);
                            _CurFile.mDuration = CamWrapper.getComWrapperInstance().GPCamGetFileDuration(i);
                            CamWrapper.getComWrapperInstance().GPCamGetFileTime(i, _CurDate);

                            // Entries without a name are skipped and do not count toward
                            // mFileCount.
                            if (!TextUtils.isEmpty(_CurFile.mName)) {
                                // Lock and mbSsly come from bit 0 and bit 1 of the file status
                                // with m_bSICASDK, and from the same bits of the sixth date byte
                                // otherwise.
                                if(CamWrapper.m_bSICASDK) {
                                    int fileatt = CamWrapper.getComWrapperInstance().GPCamGetFileStatus(i);
                                    _CurFile.mbLock = (fileatt & 0x01) == 0x01;
                                    _CurFile.mbSsly = (fileatt & 0x02) == 0x02;
                                }
                                // Six date bytes become a timestamp: "20" plus two digits per byte
                                // with separators after each. Bytes 24, 3, 5, 14, 7, 9 give
                                // "2024-03-05 14:07:09"; mShowTime keeps the first 16 characters,
                                // "2024-03-05 14:07".
                                StringBuilder timeSB = new StringBuilder("20");
                                int posi = 0;
                                for (byte ch : _CurDate) {
                                    timeSB.append(String.format("%02d", ch));
                                    if (posi < 2) {
                                        timeSB.append("-");
                                    } else if (posi == 2) {
                                        timeSB.append(" ");
                                    } else if (posi < 5) {
                                        timeSB.append(":");
                                    } else if (posi == 5) {
                                        if(!CamWrapper.m_bSICASDK) {
                                            _CurFile.mbLock = (ch & 0x01) == 0x01;
                                            _CurFile.mbSsly = (ch & 0x02) == 0x02;
                                        }
                                    }
                                    posi++;
                                }
                                _CurFile.mTime = timeSB.toString();
                                _CurFile.mShowTime = timeSB.substring(0, 16);
                                Date curdate = MainUtils.parseServerTime(_CurFile.mTime, null);
                                // Grouping gap: 8 minutes by default, 30 minutes when both this
                                // and the previous file have mbSsly set, and 0 when the flag
                                // changes, so any time difference at a flag change opens a new
                                // group.
                                long curlong = 8 * 60 * 1000;
                                if (mbLastIsSsly && _CurFile.mbSsly == mbLastIsSsly) {
                                    curlong = 30 * 60 * 1000;
                                } else if (_CurFile.mbSsly != mbLastIsSsly) {
                                    curlong = 0;
                                }

                                // A cached thumbnail is reused only if its modified time equals
                                // this file's time, which the thumbnail handler sets; otherwise
                                // the stale image is deleted and ThumbThread will ask again.
                                File savefile = new File(MainUtils.getCacheVideoPath(this)
                                        + File.separator + "Thumbnail" + File.separator + "Thumbnail_" + localFileName(_CurFile.mName));
                                if (savefile.exists()) {
                                    if (savefile.lastModified() == curdate.getTime()) {
                                        _CurFile.mThumPath = savefile.getAbsolutePath();
                                    } else {
                                        savefile.delete();
                                    }
                                }
                                mFileAdapter.addFile(_CurFile);
                                // Files at 10:00, 10:05, 10:07 with no flags and a total of 3: the
                                // first opens a group, the second is within 8 minutes, the third
                                // is last and within the gap, so mDateList gets 10:00 and 10:07
                                // and mDateNumList gets "3". A gap larger than the limit instead
                                // closes the group with its count and opens a new one.
                                if (mLastDate == null) {
                                    mDateList.add(_CurFile.mTime);
                                    mDateNumTmp = 0;
                                } else if (Math.abs(curdate.getTime() - mLastDate.getTime()) > curlong) {
                                    mDateList.add(_CurFile.mTime);
                                    mDateNumList.add(mDateNumTmp + "");
                                    mDateNumTmp = 0;
                                } else if (mFileCount == mFileAdapter.getCount()) {
                                    mDateList.add(_CurFile.mTime);
                                    mDateNumList.add((mDateNumTmp + 1) + "");
                                }
                                mDateNumTmp++;
                                mLastDate = curdate;
                                mbLastIsSsly = _CurFile.mbSsly;
                            }
                        }
                        mFileAdapter.notifyDataSetChanged();
                        Log.d("Hz" , "file name size " + mFileAdapter.getCount());

                        // Once the adapter holds every announced file, the list and timeline are
                        // shown, thumbnail loading starts if it is not already running, and the
                        // loading dialog closes.
                        if (mFileCount == mFileAdapter.getCount()) {
                            mHandler.removeMessages(HANDEL_LOADDIALOG);
                            mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);
                            if (mThumbThread == null) {
                                mThumbThread = new ThumbThread();
                                mThumbThread.startThread();
                            }
                            hideOptDialog();
                        }
                    }
                    break;

                    // Thumbnail reply: the camera has stored an image and sends its list index and
                    // path. While thumbnails are stopped, the command is aborted instead.
                    case 4: {
                        _i32CommandIndex = _iCommandIndex;
                        if (bIsStopUpdateThumbnail) {
                            CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                            return;
                        }

                        // Index and name length are little-endian 16-bit values; the name bytes
                        // follow from offset 4, one char per byte.
                        int _iIndex = (_Data[0] & 0xff) + ((_Data[1] & 0xff) << 8);

                        int _iNameLength = (_Data[2] & 0xff)
                                + ((_Data[3] & 0xff) << 8);

                        char[] charname = new char[_iNameLength];
                        charname[0] = 0;
                        for (int i = 0; i < _iNameLength; i++) {
                            charname[i] = (char) (_Data[4 + i] & 0xff);
                        }

                        String _str = String.valueOf(charname);
                        if (TextUtils.isEmpty(_str)) {
                            return;
                        }
                        int posi = _str.lastIndexOf("/");
                        // file name without the directory and the "Thumbnail_" prefix
                        String _name = _str.substring(posi + 11);

                        GPCamFileListItem _CurFile = mFileAdapter.getItem(_iIndex);
                        // The index is tried first; if that row does not end with the name, every
                        // row is searched by name suffix instead.
                        if (_CurFile != null && _CurFile.mName.endsWith(_name)) {
                            try {
                                File cachefile = new File(_str);
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                java.util.Date curdate = new Date();
                                curdate = formatter.parse(_CurFile.mTime);
                                cachefile.setLastModified(curdate.getTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            _CurFile.mbThumSend = false;
                            _CurFile.mThumPath = _str;
                        } else {
                            for (int i = 0; i < mFileAdapter.getCount(); i++) {
                                GPCamFileListItem curfile = mFileAdapter.getItem(i);
                                if (curfile.mName.endsWith(_name)) {
                                    try {
                                        File cachefile = new File(_str);
                                        SimpleDateFormat formatter = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ss");
                                        java.util.Date curdate = new Date();
                                        curdate = formatter.parse(curfile.mTime);
                                        cachefile.setLastModified(curdate.getTime());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    curfile.mbThumSend = false;
                                    curfile.mThumPath = _str;
                                }
                            }
                        }
                        mFileAdapter.notifyDataSetChanged();
                    }
                    break;

                    // Raw-data packet for the current transfer. After a stop or completion, late
                    // packets are answered with another abort and ignored.
                    case 5: {
                        _i32CommandIndex = _iCommandIndex;
                        if (m_i32DownlaodStatus == DownloadFlag_Stopping
                                || m_i32DownlaodStatus == DownloadFlag_Completed) {
                            CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                            CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                            CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
                            return;
                        }

                        // First byte 1 marks completion with the path of the written file (16-bit
                        // index, 16-bit name length, name from offset 5); any other value is a
                        // progress packet with the progress in the second byte.
                        int _iFullPath = (_Data[0] & 0xff);
                        if (_iFullPath == 1) {
                            int _iIndex = (_Data[1] & 0xff)
                                    + ((_Data[2] & 0xff) << 8);

                            int _iNameLength = (_Data[3] & 0xff)
                                    + ((_Data[4] & 0xff) << 8);

                            char[] charname = new char[_iNameLength];
                            charname[0] = 0;
                            for (int i = 0; i < _iNameLength; i++) {
                                charname[i] = (char) (_Data[5 + i] & 0xff);
                            }

                            String _str = String.valueOf(charname);

                            {
                                File fileTemp = new File(_str);

                                // The finished file gets the item's time as its modified time,
                                // which is what the cache checks in playCurFile and downFile
                                // compare against.
                                GPCamFileListItem _CurFile = mFileAdapter.getItem(_iIndex);
                                if (_CurFile != null) {
                                    try {
                                        SimpleDateFormat formatter = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ss");
                                        java.util.Date curdate = new Date();
                                        curdate = formatter.parse(_CurFile.mTime);
                                        fileTemp.setLastModified(curdate.getTime());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Completion: the file is now kept by the stop paths, the status
                                // is Completed, and ThumbThread may send requests again.
                                bIsCopingFile = true;
                                m_i32DownlaodStatus = DownloadFlag_Completed;
                                m_bPendingGetThumbnail = false;

                                // For a play transfer a picture is shown now; a video already open
                                // is told its cache is complete and started if paused.
                                if (mbDownPlay) {
                                    if (mbPlayJpeg) {
                                        if (mImagePreView.getVisibility() == View.VISIBLE) {
                                            Bitmap bitmap = BitmapFactory
                                                    .decodeFile(mDownPlayPath);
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
                                } else {
                                    // For a save, the cache file is copied into the media folder
                                    // over any file of the same name; success broadcasts the
                                    // update, tells the gallery, closes the progress dialog and
                                    // shows a toast, and failure closes the dialog with a failure
                                    // toast.
                                    final File dstfile = new File(MainUtils.getMediaDataPath(GpCamFileDownPlayActivity.this)
                                            + File.separator + fileTemp.getName());
                                    if (dstfile.exists()) {
                                        dstfile.delete();
                                    }
                                    boolean copyresult = false;
                                    if (fileTemp.exists()) {
                                        copyresult = MainUtils.copyFile(fileTemp.getAbsolutePath(),
                                                dstfile.getAbsolutePath());
                                    }
                                    if (copyresult) {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(
                                                        "com.britelix.carcamera.ucam_emove.UPDATE_PHOTO");
                                                sendBroadcast(intent);
                                                MainUtils.notificationGallery(dstfile,
                                                        GpCamFileDownPlayActivity.this);
                                                if(mDownDialog != null) {
                                                    mDownDialog.dismiss();
                                                    mDownDialog = null;
                                                }
                                                Toast.makeText(GpCamFileDownPlayActivity.this,
                                                        R.string.file_down_successful, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(mDownDialog != null) {
                                                    mDownDialog.dismiss();
                                                    mDownDialog = null;
                                                }
                                                Toast.makeText(GpCamFileDownPlayActivity.this,
                                                        R.string.file_down_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }

                        } else {
                            // Progress packet: the transfer is not finished, so stop paths will
                            // delete the partial cache file.
                            bIsCopingFile = false;
                            float positation = _Data[1] & 0xff;

                            m_i32DownlaodStatus = DownloadFlag_Downloading;
                            if (mbDownPlay) {
                                // Pictures are only shown whole, and a screen that is leaving does
                                // not start the player.
                                if(mbPlayJpeg || mbExitDownPlay) {
                                    return;
                                }

                                // Before the player is open it only shows progress. Once the
                                // player reports a gap above 10 (for files over 90 * 1024 KB) or
                                // 6, it opens the growing cache file in data mode 2; the duration
                                // is added to the options only without m_bH264 and with
                                // m_bSICASDK.
                                if (!mVideoPlayerView.isOpen()) {
                                    mVideoPlayerView.setSecondaryProgress((int) positation);
                                    if (mVideoPlayerView.getSeekBarGap() > (mCurPlaySize > 90 * 1024 ? 10 : 6)) {
                                        if(CamWrapper.m_bH264 || !CamWrapper.m_bSICASDK) {
                                            mVideoPlayerView.downplay(mDownPlayPath,
                                                    "video_hwaccel=" + AppPreference.get().getHwaccel()
                                                            + ";open_datamode=2");
                                        } else {
                                            mVideoPlayerView.downplay(mDownPlayPath,
                                                    "video_hwaccel=" + AppPreference.get().getHwaccel()
                                                            + ";open_datamode=2;duration=" + mCurPlayDuration);
                                        }
                                        // The handler waits 500 ms after opening before replay is
                                        // enabled.
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        mVideoPlayerView.SetRePlay(true);
                                    }
                                } else {
                                    // With the player open, the first time it reports a duration
                                    // above 1000, an estimate of how much of the file that
                                    // duration covers is stored in mCurDownSize; for H264 files
                                    // with mCurPlayDuration above 50 it is scaled from the
                                    // durations, otherwise the full size is used.
                                    int value = (int) positation;
                                    long duration = mVideoPlayerView.getDuration();
                                    boolean bH264 = mVideoPlayerView.isH264();
                                    if (duration > 1000) {
                                        if (mCurDownSize == 0L) {
                                            // Example: size 60000, mCurPlayDuration 120, player
                                            // duration 60000 gives 60000 * 60000 / 120000 = 30000;
                                            // within 4096 of the full size it is rounded up to the
                                            // full size.
                                            if (bH264 && mCurPlayDuration > 50) {
                                                mCurDownSize = mCurPlaySize * duration / (mCurPlayDuration * 1000);
                                                if(mCurDownSize > mCurPlaySize - 4 * 1024) {
                                                    mCurDownSize = mCurPlaySize;
                                                }
                                                Log.e("Hz", "--- " + mCurPlayDuration * 1000 + " " + duration + "  " + mCurPlaySize + "  " +mCurDownSize);
                                            } else {
                                                mCurDownSize = mCurPlaySize;
                                            }
                                        }
                                    }

                                    // Progress is rescaled against that estimate and lowered by 2:
                                    // with the example above, 40 becomes 60000 * 40 / 30000 - 2 =
                                    // 78, capped at 100.
                                    if (mCurDownSize > 0L) {
                                        value = (int) (mCurPlaySize * positation / mCurDownSize) - 2;
                                        if (value > 100) {
                                            value = 100;
                                        }
                                        mVideoPlayerView.setSecondaryProgress(value);
                                    }
                                    // Buffering control: playback pauses with a loading indicator
                                    // when the gap drops below 2 for H264 or 4 otherwise, and
                                    // resumes above 10 or 20 when not reading cache and not paused
                                    // by the user.
                                    int gap = bH264 ? 10 : 20;

                                    int curGap = mVideoPlayerView.getSeekBarGap();
                                    if (curGap < (bH264 ? 2 : 4) && mVideoPlayerView.isPlay()) {
                                        mVideoPlayerView.autopause();
                                        mVideoPlayerView.showLoading();
                                    } else if (curGap > gap
                                            && !mVideoPlayerView.IsReadCache()
                                            && !mVideoPlayerView.isPlay()) {
                                        if (!mVideoPlayerView.isUserPause()) {
                                            mVideoPlayerView.autoplay();
                                        }
                                    }
                                    {
                                        // At 100 the player is told the cache is complete,
                                        // playback resumes unless the user paused, and the rest of
                                        // the transfer is aborted and marked Stopping.
                                        if (value == 100) {
                                            m_bPendingGetThumbnail = false;
                                            mVideoPlayerView.ReadCacheFinish();
                                            if(!mVideoPlayerView.isUserPause()) {
                                                mVideoPlayerView.autoplay();
                                            }

                                            CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                                            CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                                            CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
                                            if (m_i32DownlaodStatus == DownloadFlag_Init) {
                                                m_i32DownlaodStatus = DownloadFlag_Stopping;
                                            } else if (m_i32DownlaodStatus == DownloadFlag_Downloading) {
                                                m_i32DownlaodStatus = DownloadFlag_Stopping;
                                            }
                                            return;
                                        }
                                    }
                                }
                            } else {
                                // For a save, progress only moves the download dialog's bar.
                                if (mDownDialog != null) {
                                    mDownDialogProgress.setProgress((int) positation);
                                }
                            }
                        }
                    }
                    break;
                }
            } else if (_iCommandMode == 255) {
                byte[] _Value = new byte[2];
                System.arraycopy(_Data, 0, _Value, 0, 2);
                CamWrapper.byteToShort(_Value);
            }
        } else if (_iCommandType == 3) {
            // Mode 3 replies close the loading dialog, and id 8 also ends a pending transfer and
            // closes the download dialog.
            switch (_iCommandMode) {
                case 3:
                    hideOptDialog();
                    if (_iCommandID == 8) {
                        m_bPendingGetThumbnail = false;
                        if (mDownDialog != null) {
                            if (mDownDialog.isShowing()) {
                                mDownDialog.dismiss();
                            }
                            mDownDialog = null;
                        }
                    }
                    break;
            }

            // Ids 0 and 4 clear the same busy flags as the mode-0 replies above.
            if (_iCommandID == 0) {
                mbSetModeDone = false;
            } else if (_iCommandID == 4) {
                _bSetRestartStreamingDone = false;
            }
            // The code is little-endian 16-bit; type 3 packets must carry at least two data bytes.
            int lLowByte = (_Data[0] & 0xff);
            int lHighByte = (_Data[1] & 0xff);
            int m_iErrorType = (lLowByte | (lHighByte << 8));
            switch (m_iErrorType) {
                // The counter is never reset outside this case, so every 21st 0xffff code marks
                // the transfer completed and aborts the current command.
                case 0xffff:
                    _i32ErrorCount++;
                    if (_i32ErrorCount > 20) {
                        _i32ErrorCount = 0;
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                    }
                    break;
                // 0xfffe, 0xfffd, 0xfffb and 0xfffa end a transfer for ids 5 and 1: status
                // Completed, thumbnails allowed again, download dialog closed.
                case 0xfffe:
                    if (_iCommandID == 5 || _iCommandID == 1) {
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        m_bPendingGetThumbnail = false;
                        if (mDownDialog != null) {
                            if (mDownDialog.isShowing()) {
                                mDownDialog.dismiss();
                            }
                            mDownDialog = null;
                        }
                    }
                    break;
                case 0xfffd:
                    if (_iCommandID == 5 || _iCommandID == 1) {
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        m_bPendingGetThumbnail = false;
                        if (mDownDialog != null) {
                            if (mDownDialog.isShowing()) {
                                mDownDialog.dismiss();
                            }
                            mDownDialog = null;
                        }
                    }
                    break;
                case 0xfffc:
                    finish();
                    break;
                case 0xfffb:
                    if (_iCommandID == 5 || _iCommandID == 1) {
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        m_bPendingGetThumbnail = false;
                        if (mDownDialog != null) {
                            if (mDownDialog.isShowing()) {
                                mDownDialog.dismiss();
                            }
                            mDownDialog = null;
                        }
                    }
                    // 0xfffb also reruns the list or empty-view step and the timeline.
                    mHandler.removeMessages(HANDEL_LOADDIALOG);
                    mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);
                    break;
                case 0xfffa:
                    if (_iCommandID == 5 || _iCommandID == 1) {
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        m_bPendingGetThumbnail = false;
                        if (mDownDialog != null) {
                            if (mDownDialog.isShowing()) {
                                mDownDialog.dismiss();
                            }
                            mDownDialog = null;
                        }
                    }
                    break;
                // These two codes disconnect the camera before closing; 0xfffc and 0xfff9 only
                // close the screen.
                case 0xffc0:
                case 0xffc1:
                    CamWrapper.getComWrapperInstance().GPCamDisconnect();
                    finish();
                    break;

                case 0xfff9:
                    finish();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Index of the last list, thumbnail or raw-data command seen; every abort in this class uses
     * it.
     */
    private int _i32CommandIndex = 0;
    /**
     * Counts 0xffff codes for the 20-code limit in parsegetFiles.
     */
    private int _i32ErrorCount = 0;

    /**
     * Keeps only the last path element, so "dir/clip.mp4" becomes "clip.mp4"; null stays null.
     */
    private static String localFileName(String name) {
        return name == null ? null : new File(name).getName();
    }

    /**
     * Background poller that asks the camera for missing thumbnails of the rows on screen. Each
     * pass walks visible rows from the last to the first, then sleeps one second; stopThread ends
     * the loop after the current sleep.
     */
    class ThumbThread extends Thread {
        private boolean mbExit = false;
        private boolean mbRunning = false;

        @Override
        public void run() {
            mbRunning = true;
            while (!mbExit) {
                // Going from the last visible row upward means the rows nearest the bottom, which
                // the list scrolls to after loading, are served first.
                for (int i = mFileListView.getLastVisiblePosition(); i >= mFileListView
                        .getFirstVisiblePosition(); i--) {
                    // A pause or a pending file transfer ends the current pass at once; the next
                    // pass a second later checks again.
                    if (!bIsStopUpdateThumbnail) {
                        if (m_bPendingGetThumbnail)
                            break;
                        GPCamFileListItem item = mFileAdapter.getItem(i);
                        // Rows that already have a path or an unanswered request are skipped;
                        // mbThumSend is cleared only by the thumbnail reply, so a request without
                        // a reply is not sent again for that row until the list reloads.
                        if (item != null && TextUtils.isEmpty(item.getThumPath()) && !item.mbThumSend) {
                            if (m_bPendingGetThumbnail)
                                break;
                            item.mbThumSend = true;
                            CamWrapper.getComWrapperInstance().GPCamSendGetFileThumbnail(i);
                            // 100 ms between requests spaces them out on the camera's command
                            // queue.
                            try {
                                sleep(100L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        break;
                    }
                }
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mbRunning = false;
        }

        /**
         * Reports true only after run has begun and before a stop was asked for.
         */
        public boolean isRunning() {
            return mbRunning && !mbExit;
        }

        /**
         * Only sets the flag; the thread is not joined and may still be sleeping for up to a
         * second.
         */
        public void stopThread() {
            mbExit = true;
        }

        /**
         * Clears the flag and starts the thread; a Thread can be started once, so each restart
         * needs a new ThumbThread.
         */
        public void startThread() {
            mbExit = false;
            start();
        }
    }

    /**
     * Copies the reply fields into a Bundle under the keys parsegetFiles reads and queues it, so
     * replies are handled in the order they arrive.
     */
    @Override
    public void onStatus(int iCommandIndex, int icomType, int icomMode, int icomID, int iDataSize,
                         byte[] Data) {

        Message msg = new Message();
        msg.what = HANDEL_GET_FILE;
        Bundle bundle = new Bundle();
        bundle.putInt("CmdIndex", iCommandIndex);
        bundle.putInt("CmdType", icomType);
        bundle.putInt("CmdMode", icomMode);
        bundle.putInt("CmdID", icomID);
        bundle.putInt("DataSize", iDataSize);
        bundle.putByteArray("Data", Data);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private ThumbThread mThumbThread;

    /**
     * The four tabs each stop playback, then after the delay request list type 1 to 4, mark the
     * tab, show the loading dialog and set the image preview visibility that playCurFile uses to
     * tell pictures from videos.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;
            case R.id.file_video1:
                int delay = stopPlayCurFile();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CamWrapper.getComWrapperInstance().GPCamSendGetFileList(1);
                        updateCtrlButton(1);
                        showOptDialog(getResources().getString(R.string.Getting_menu));
                        mImagePreView.setVisibility(View.GONE);
                    }
                }, delay);
                break;
            case R.id.file_pic1:
                delay = stopPlayCurFile();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CamWrapper.getComWrapperInstance().GPCamSendGetFileList(2);
                        updateCtrlButton(2);
                        showOptDialog(getResources().getString(R.string.Getting_menu));
                        mImagePreView.setVisibility(View.VISIBLE);
                    }
                }, delay);
                break;
            case R.id.file_video2:
                delay = stopPlayCurFile();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CamWrapper.getComWrapperInstance().GPCamSendGetFileList(3);
                        updateCtrlButton(3);
                        showOptDialog(getResources().getString(R.string.Getting_menu));
                        mImagePreView.setVisibility(View.GONE);
                    }
                }, delay);
                break;
            case R.id.file_pic2:
                delay = stopPlayCurFile();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CamWrapper.getComWrapperInstance().GPCamSendGetFileList(4);
                        updateCtrlButton(4);
                        showOptDialog(getResources().getString(R.string.Getting_menu));
                        mImagePreView.setVisibility(View.VISIBLE);
                    }
                }, delay);
                break;
            // The download button saves whichever row is shown, using mCurPlayId.
            case R.id.playview_dowanload: {
                int position = mCurPlayId;
                GPCamFileListItem fileinfo = mFileAdapter.getItem(position);
                menudownfile(position, fileinfo);
            }
            break;
        }
    }

    /**
     * Every tab is set selected and the chosen one is then cleared, so the current tab is the only
     * unselected one; an index outside 1 to 4 leaves all four selected.
     */
    public void updateCtrlButton(int index) {
        mBTFrontVideo.setSelected(true);
        mBTFrontPicture.setSelected(true);
        mBTRearVideo.setSelected(true);
        mBTRearPicture.setSelected(true);
        switch (index) {
            case 1:
                mBTFrontVideo.setSelected(false);
                break;
            case 2:
                mBTFrontPicture.setSelected(false);
                break;
            case 3:
                mBTRearVideo.setSelected(false);
                break;
            case 4:
                mBTRearPicture.setSelected(false);
                break;
        }
    }

    /**
     * Opening needs all three busy flags clear; downloading (isDownReady) ignores _bReadPlaying.
     */
    public boolean isVideoReady() {
        return !(mbSetModeDone || _bSetRestartStreamingDone || _bReadPlaying);
    }

    public boolean isDownReady() {
        return !(mbSetModeDone || _bSetRestartStreamingDone);
    }

    /**
     * Init and Completed count as idle, so a transfer that was requested but has sent no progress
     * yet is not treated as downloading.
     */
    private boolean IsDownloading() {
        return (m_i32DownlaodStatus == DownloadFlag_Downloading || m_i32DownlaodStatus == DownloadFlag_Stopping);
    }

    /**
     * Turns the transfer that feeds the player into a save without restarting it: the player is
     * pre-closed, mDownPath is pointed at the same cache file, and with mbDownPlay false later
     * progress moves the dialog and completion copies the file to the media folder.
     */
    public void downPlayFile(final int position, final GPCamFileListItem fileinfo) {
        if(fileinfo != null) {
            // Only acts while a transfer is running and the screen is not finishing; otherwise
            // nothing happens.
            if (IsDownloading() && !isFinishing()) {
                mVideoPlayerView.preclose();
                findViewById(R.id.playview_dowanload).setVisibility(View.GONE);
                findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);

                mDownPath = MainUtils.getCacheVideoPath(this) + File.separator + localFileName(fileinfo.mName);
                mbDownPlay = false;
                showDownDialog();
            }
        }
    }

    /**
     * Builds the progress dialog for a save, with a 0 to 100 bar that progress packets update and
     * a cancel button that aborts the transfer.
     */
    private void showDownDialog() {

        if(mDownDialog != null && mDownDialog.isShowing()) {
            mDownDialog.dismiss();
            mDownDialog = null;
        }

        View msgView = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
        mDownDialogProgress = (ProgressBar) msgView.findViewById(R.id.dialog_progress);
        mDownDialogProgress.setMax(100);
        mDownDialogProgress.setProgress(0);
        TextView msgview = (TextView) msgView.findViewById(R.id.dialog_msg);
        msgview.setText(getResources().getString(R.string.file_downing));

        TextView canceltext = (TextView)msgView.findViewById(R.id.dialog_bt1);
        canceltext.setText(getResources().getString(R.string.prompt_cancel));
        canceltext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
                // Cancelling before any progress arrives only marks Stopping and returns with the
                // dialog still open; after progress has started, the partial cache file is deleted
                // unless completion was reached, and the dialog is closed.
                if (m_i32DownlaodStatus == DownloadFlag_Init) {
                    m_i32DownlaodStatus = DownloadFlag_Stopping;
                    return;
                } else if (m_i32DownlaodStatus == DownloadFlag_Downloading) {
                    m_i32DownlaodStatus = DownloadFlag_Stopping;
                }
                if (!bIsCopingFile && !TextUtils.isEmpty(mDownPath)) {
                    (new File(mDownPath)).delete();
                }

                mDownDialog.dismiss();
                mDownDialog = null;
            }
        });

        // Touching outside does not close it, so only cancel, completion or an error code removes
        // it.
        mDownDialog = new AlertDialog.Builder(this).create();
        mDownDialog.setCanceledOnTouchOutside(false);
        mDownDialog.show();
        mDownDialog.setContentView(msgView);
        WindowManager.LayoutParams params = mDownDialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        params.width = dm.widthPixels * 7 / 8;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mDownDialog.getWindow().setAttributes(params);
    }

    /**
     * Either the progress-bar dialog or a ProgressDialog for a copy from cache; handlers that
     * close it set it back to null.
     */
    private AlertDialog mDownDialog;

    /**
     * Saves a row to the media folder. A complete cached copy is copied on a background thread;
     * otherwise a raw-data transfer is started and the completion packet does the copy.
     */
    public void downFile(final int position, GPCamFileListItem fileinfo) {
        // Refused while a transfer is running or the screen is finishing.
        if (fileinfo != null && !IsDownloading() && !isFinishing()) {
            mDownPath = MainUtils.getCacheVideoPath(this) + File.separator + localFileName(fileinfo.mName);

            File file = new File(mDownPath);
            String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new Date(file.lastModified()));
            long lastfilesize = file.length() / 1024;
            // The same size and time test as in playCurFile decides whether the cache holds the
            // whole file.
            if (lastfilesize == fileinfo.mSize && dateString.equals(fileinfo.mTime)) {
                if(mDownDialog != null) {
                    if(mDownDialog.isShowing()) {
                        mDownDialog.dismiss();
                    }
                    mDownDialog = null;
                }

                // A ProgressDialog is an AlertDialog, so it can be kept in mDownDialog and closed
                // by the same code as the progress-bar dialog.
                if (mDownDialog == null) {
                    mDownDialog = new ProgressDialog(this);
                    ((ProgressDialog) mDownDialog).setMessage(getText(R.string.prompt_loading));
                }
                mDownDialog.setCancelable(false);
                mDownDialog.show();
                // The file copy runs off the handler thread; the result toast and the dialog
                // closing are posted back to mHandler, and the dialog is closed whether the copy
                // worked or not.
                new Thread() {
                    @Override
                    public void run() {
                        File fileTemp = new File(mDownPath);
                        final File dstfile = new File(MainUtils.getMediaDataPath(GpCamFileDownPlayActivity.this)
                                + File.separator + fileTemp.getName());
                        boolean copyresult = false;
                        if (fileTemp.exists()) {
                            copyresult = MainUtils.copyFile(fileTemp.getAbsolutePath(),
                                    dstfile.getAbsolutePath());
                        }
                        if (copyresult) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent("com.britelix.carcamera.ucam_emove.UPDATE_PHOTO");
                                    sendBroadcast(intent);
                                    MainUtils.notificationGallery(dstfile,
                                            GpCamFileDownPlayActivity.this);
                                    Toast.makeText(GpCamFileDownPlayActivity.this,
                                            R.string.file_down_successful, Toast.LENGTH_SHORT).show();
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
                // The dialog is shown before the request, and the status goes to Init so later
                // progress and completion packets are accepted for this transfer.
                showDownDialog();

                m_bPendingGetThumbnail = true;
                m_i32DownlaodStatus = DownloadFlag_Init;
                CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                CamWrapper.getComWrapperInstance().GPCamSendGetFileRawdata(position);
            }

        }
    }

    /**
     * Heartbeat statuses 0 and 1 close the screen; other values are ignored.
     */
    @Override
    public void onHeartStatus(int status) {
        if (status == 1 || status == 0) {
            finish();
        }
    }

    /**
     * Adds one timeline row showing a group's date, time and optional count; tapping it selects
     * and scrolls to the matching file.
     */
    public void addTimeItem(int height, final String time, String num) {

        final View view = LayoutInflater.from(this).inflate(R.layout.device_gpcam_item_timeline,
                mTimelineLayout, false);

        TextView mtv_action_time = (TextView) view.findViewById(R.id.tv_action_time);
        TextView mtv_action_date = (TextView) view.findViewById(R.id.tv_action_date);
        // The timestamp is split at its first space: "2024-03-05 14:07:09" shows time "14:07:09"
        // and date "2024-03-05 " with the space kept.
        if (!TextUtils.isEmpty(time)) {
            mtv_action_time
                    .setText(time.substring(time.indexOf(" ") + 1, time.length()));
            mtv_action_date.setText(time.substring(0, time.indexOf(" ") + 1));
        } else {
            mtv_action_time.setText("");
            mtv_action_date.setText("");
        }

        TextView mtv_action_num = (TextView) view.findViewById(R.id.tv_action_num);
        if (TextUtils.isEmpty(num)) {
            mtv_action_num.setVisibility(View.GONE);
        } else {
            mtv_action_num.setVisibility(View.VISIBLE);
            mtv_action_num.setText(num);
        }

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view2) {
                if (view2 == view) {
                    // The adapter maps the group's start time back to a position, which is used
                    // only when it lies inside the list.
                    int index = mFileAdapter.getPositionFromTime(time);
                    if (index >= 0 && index < mFileAdapter.getCount()) {
                        mFileAdapter.setSelection(index);
                        mFileListView.setSelection(index);
                    }
                }
            }
        });
        mTimelineLayout.addView(view);
        // Height 0 keeps the height from the inflated layout; it is only passed for the last
        // group.
        if (height > 0) {
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) view.getLayoutParams();
            param.height = height;
            view.setLayoutParams(param);
        }
    }

    /**
     * Loading dialog shared by onResume, the tab buttons and the handlers that close it.
     */
    private AlertDialog m_Dialog;

    /**
     * Shows a non-cancelable loading dialog, replacing any that is showing, at 3/4 of the screen
     * width. After 10 s the dialog showing then becomes cancelable, unless m_bDismiss is set, so a
     * camera that never answers does not trap the user.
     */
    public void showOptDialog(String msg) {

        if (m_Dialog != null && m_Dialog.isShowing()) {
            m_Dialog.dismiss();
            m_Dialog = null;
        }

        View msgView = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        TextView msgview = (TextView) msgView.findViewById(R.id.dialog_msg);
        msgview.setText(msg);
        m_Dialog = new AlertDialog.Builder(this).create();
        m_Dialog.setCancelable(false);
        m_Dialog.show();
        m_Dialog.setContentView(msgView);
        WindowManager.LayoutParams params = m_Dialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        params.width = dm.widthPixels * 3 / 4;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        m_Dialog.getWindow().setAttributes(params);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (m_bDismiss)
                    return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (m_Dialog != null && m_Dialog.isShowing()) {
                            m_Dialog.setCancelable(true);
                        }
                    }
                });
            }
        }, 10000);
    }

    /**
     * Closes the loading dialog if it is showing and drops the reference, so calling it again does
     * nothing.
     */
    public void hideOptDialog() {
        if (m_Dialog != null) {
            if (m_Dialog.isShowing()) {
                m_Dialog.dismiss();
            }
            m_Dialog = null;
        }
    }
}
