/*
 * Plays a path or URL through a MediaPlayer on the inflated SurfaceView and keeps the play button,
 * seek bar and time labels in step. forceopen parses the options, starts a 500 ms main-thread tick
 * and prepares the player asynchronously; onPrepared then starts playback unless the user paused.
 * For a growing file, an end or error only calls underrun, which saves the position and drops the
 * player; the tick reopens it and seeks back once the file grows, until ReadCacheFinish. Callbacks
 * ignore players that are no longer current. initVideoView must run first, because the other
 * methods use the views it inflates.
 */
package com.britelix.video;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britelix.ucam_tbtx.R;
import com.britelix.utils.MainUtils;

import java.io.File;

/**
 * Video view on android.media.MediaPlayer with its own control bar. Options are "key=value" pairs
 * separated by ";": open_datamode 2 plays a file that is still being written, duration is in
 * seconds. Listener calls come on the main thread.
 */
public class VideoPlayerView extends FrameLayout implements SurfaceHolder.Callback,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface OnVidePlayerListener {
        void onStatus(int status, long arg);
    }

    /**
     * Status codes passed to onStatus, always with arg 0. Opened is sent on the first prepare
     * after forceopen, failed after an error on a non-growing file, and ended at completion of a
     * non-growing file.
     */
    private static final int STATUS_OPENED = 10000;
    private static final int STATUS_FAILED = 10001;
    private static final int STATUS_ENDED = 10002;
    private static final int TICK_MS = 500;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SurfaceHolder mHolder;
    private View mLoading;
    private ImageView mPlayView;
    private ImageView mMaxPlayView;
    private ImageView mMaxCanaleView;
    private TextView mCurTimeView;
    private TextView mTotalTimeView;
    private SeekBar mSeekBar;
    private boolean mbMaxCanale;
    private OnVidePlayerListener mListener;
    private View.OnClickListener mCtrlListener;

    private MediaPlayer mPlayer;
    private String mPath;
    private long mOptDuration;
    /**
     * Cached isH264 answer, where null means not yet probed. close resets it so the next file is
     * probed again.
     */
    private Boolean mH264;
    private boolean mbOpen;
    private boolean mbPrepared;
    private boolean mbPlaying;
    private boolean mbEnded;
    /**
     * Set by open_datamode=2: the file is still being written, so completion and errors mean the
     * data ran out, not that playback has ended.
     */
    private boolean mbGrowing;
    /**
     * True while waiting for a growing file to get longer. mReadCacheLength holds the file size
     * when playback ran out, and mResumePos the position to seek back to.
     */
    private boolean mbReadCache;
    private long mReadCacheLength;
    private int mResumePos;
    /**
     * mbUserPause records an explicit pause by the user, and mbViewPause a pause made by
     * onPauseView. onResumeView restarts playback only when the second is set and the first is
     * not.
     */
    private boolean mbUserPause;
    private boolean mbViewPause;
    private boolean mbRePlay;

    /**
     * Runs every TICK_MS while open. It reopens a stalled growing file as soon as the file is
     * larger than when it ran out, then refreshes the seek bar and time label. close removes the
     * task, and the mbOpen check stops a run that was already queued.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mbOpen) {
                return;
            }
            if (mbReadCache && new File(mPath).length() > mReadCacheLength) {
                reopen();
            }
            updateProgress();
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    public VideoPlayerView(Context context) {
        super(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initVideoView(boolean b) {
        // A non-null seek bar means the layout is already inflated, so a second call returns
        // without adding the views again.
        if (mSeekBar != null) {
            return;
        }
        LayoutInflater.from(getContext()).inflate(R.layout.video_player_view, this, true);
        ((SurfaceView) findViewById(R.id.video_surface)).getHolder().addCallback(this);
        mLoading = findViewById(R.id.video_loading);
        mPlayView = (ImageView) findViewById(R.id.video_play);
        mMaxPlayView = (ImageView) findViewById(R.id.video_maxplay);
        mMaxCanaleView = (ImageView) findViewById(R.id.video_maxcanale);
        mCurTimeView = (TextView) findViewById(R.id.video_curtime);
        mTotalTimeView = (TextView) findViewById(R.id.video_totaltime);
        mSeekBar = (SeekBar) findViewById(R.id.video_seekbar);
        mPlayView.setOnClickListener(this);
        mMaxPlayView.setOnClickListener(this);
        mMaxCanaleView.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        CleanCtrlStatus(true);
    }

    public void initCtrlView(boolean play, boolean maxplay, boolean seek, boolean maxcanale) {
        mPlayView.setVisibility(play ? VISIBLE : GONE);
        mMaxPlayView.setVisibility(maxplay ? VISIBLE : GONE);
        // The seek row uses INVISIBLE rather than GONE, so hiding it keeps its space in the
        // layout.
        int seekVisibility = seek ? VISIBLE : INVISIBLE;
        mSeekBar.setVisibility(seekVisibility);
        mCurTimeView.setVisibility(seekVisibility);
        mTotalTimeView.setVisibility(seekVisibility);
        mbMaxCanale = maxcanale;
        // Reapplies the landscape-only maximize controls, since mbMaxCanale may have just changed.
        updateOrientation(getResources().getConfiguration().orientation);
    }

    public void setOnVidePlayerListener(OnVidePlayerListener l) {
        mListener = l;
    }

    public void setOnCtrlListener(View.OnClickListener l) {
        mCtrlListener = l;
    }

    public void open(String url, String opts) {
        forceopen(url, opts);
    }

    /** Like forceopen, keeping the downloaded share the caller set on the seek bar. */
    public void downplay(String path, String opts) {
        // The close inside forceopen clears both seek bar progresses, so the secondary value is
        // read before the call and put back after it.
        int secondary = mSeekBar.getSecondaryProgress();
        forceopen(path, opts);
        mSeekBar.setSecondaryProgress(secondary);
    }

    public void forceopen(String path, String opts) {
        close();
        mPath = path;
        mOptDuration = 0;
        // Options are split on ";" and then on the first "=". So "open_datamode=2;duration=90"
        // marks a growing file and sets mOptDuration to 90000 ms. Parts without "=" are skipped,
        // and a bad duration leaves 0.
        for (String opt : opts.split(";")) {
            String[] kv = opt.split("=", 2);
            if (kv.length < 2) {
                continue;
            }
            if (kv[0].equals("open_datamode")) {
                mbGrowing = kv[1].equals("2");
            } else if (kv[0].equals("duration")) {
                try {
                    mOptDuration = Long.parseLong(kv[1]) * 1000;
                } catch (NumberFormatException e) {
                    mOptDuration = 0;
                }
            }
        }
        mbOpen = true;
        // The tick starts before the player is ready; updateProgress does nothing until mbPrepared
        // is set.
        mHandler.postDelayed(mTick, TICK_MS);
        startPlayer();
    }

    private void startPlayer() {
        mbPrepared = false;
        // The new player becomes mPlayer before any callback can fire, so the identity checks in
        // the listeners accept it and reject players released earlier.
        MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(mPath);
            // If there is no surface yet, surfaceCreated attaches the display later.
            if (mHolder != null) {
                player.setDisplay(mHolder);
            }
            player.prepareAsync();
        } catch (Exception e) {
            // A failure in setDataSource or prepareAsync takes the same path as an asynchronous
            // error: a growing file waits, and any other file closes and reports failure.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mbPrepared = false;
        mbPlaying = false;
    }

    private void reopen() {
        releasePlayer();
        startPlayer();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mPlayer) {
            return;
        }
        mbPrepared = true;
        // The total time label is set once the duration is known. getDuration falls back to the
        // duration option when the player reports no duration.
        mTotalTimeView.setText(MainUtils.makeTimeString(getContext(), (int) (getDuration() / 1000)));
        // After an underrun, the reopened player seeks back to where playback stopped, and the
        // opened status is not sent again.
        boolean first = !mbReadCache;
        if (mbReadCache) {
            mp.seekTo(mResumePos);
            mbReadCache = false;
        }
        if (!mbUserPause) {
            startPlayback();
        }
        if (first) {
            report(STATUS_OPENED);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mPlayer) {
            return;
        }
        // For a growing file, reaching the end of the playable data is treated as a stall, not the
        // end.
        if (mbGrowing) {
            underrun();
            return;
        }
        mbPlaying = false;
        mbEnded = true;
        mPlayView.setSelected(false);
        updateProgress();
        report(STATUS_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        if (mp != mPlayer) {
            return true;
        }
        if (mbGrowing) {
            underrun();
            return true;
        }
        close();
        report(STATUS_FAILED);
        return true;
    }

    /** The growing file ran out: keep the position and wait until it has grown. */
    private void underrun() {
        // Only the first underrun of a stall records the position. A later one, after a reopen
        // that failed again, keeps that position instead of overwriting it with 0 from an
        // unprepared player.
        if (!mbReadCache) {
            mResumePos = mbPrepared ? mPlayer.getCurrentPosition() : 0;
        }
        mbReadCache = true;
        // The current file size is the baseline the tick compares against to decide that the file
        // has grown.
        mReadCacheLength = new File(mPath).length();
        releasePlayer();
        mPlayView.setSelected(false);
        showLoading();
    }

    private void report(int status) {
        if (mListener != null) {
            mListener.onStatus(status, 0);
        }
    }

    private void startPlayback() {
        // Starting again after the end restarts from the beginning.
        if (mbEnded) {
            mPlayer.seekTo(0);
            mbEnded = false;
        }
        mPlayer.start();
        mbPlaying = true;
        mPlayView.setSelected(true);
        mLoading.setVisibility(GONE);
    }

    public void close() {
        // The tick is removed first, so it cannot reopen a player while the state is being reset.
        mHandler.removeCallbacks(mTick);
        releasePlayer();
        mbOpen = false;
        mbEnded = false;
        mbGrowing = false;
        mbReadCache = false;
        mbUserPause = false;
        mbViewPause = false;
        mbRePlay = false;
        mResumePos = 0;
        mH264 = null;
        CleanCtrlStatus(true);
    }

    public void preclose() {
        close();
    }

    public void onPauseView() {
        // Only a playing view is marked, so a view that was paused or not yet prepared stays
        // paused on resume.
        if (isPlay()) {
            autopause();
            mbViewPause = true;
        }
    }

    public void onResumeView() {
        if (mbViewPause && !mbUserPause) {
            autoplay();
        }
        mbViewPause = false;
    }

    public void updateOrientation(int configOrientation) {
        boolean landscape = configOrientation == Configuration.ORIENTATION_LANDSCAPE;
        mMaxCanaleView.setVisibility(landscape && mbMaxCanale ? VISIBLE : GONE);
        mMaxPlayView.setSelected(landscape);
    }

    public boolean isOpen() {
        return mbOpen;
    }

    public boolean isPlay() {
        return mbPlaying;
    }

    public void play() {
        mbUserPause = false;
        autoplay();
    }

    public void pause() {
        mbUserPause = true;
        autopause();
    }

    public void autoplay() {
        // Nothing starts before preparation or while a growing file is stalled; in that case the
        // tick's reopen and onPrepared resume playback.
        if (mbPrepared && !mbPlaying && !mbReadCache) {
            startPlayback();
        }
    }

    public void autopause() {
        if (mbPlaying) {
            mPlayer.pause();
            mbPlaying = false;
            mPlayView.setSelected(false);
        }
    }

    public boolean isUserPause() {
        return mbUserPause;
    }

    public void showLoading() {
        mLoading.setVisibility(VISIBLE);
    }

    public boolean IsReadCache() {
        return mbReadCache;
    }

    public void ReadCacheFinish() {
        // Once the file is complete, completion and errors are final again. A stalled player is
        // reopened right away instead of waiting for the tick.
        mbGrowing = false;
        if (mbReadCache) {
            reopen();
        }
    }

    public void SetRePlay(boolean b) {
        mbRePlay = b;
    }

    public boolean isRePlay() {
        return mbRePlay;
    }

    public void setSecondaryProgress(int percent) {
        mSeekBar.setSecondaryProgress(percent);
    }

    public int getSeekBarGap() {
        // Gives the gap between the downloaded share and the played share, in seek-bar percent;
        // when closed, the whole secondary value counts. For example, secondary 80 and progress 25
        // give 55.
        return mSeekBar.getSecondaryProgress() - (mbOpen ? mSeekBar.getProgress() : 0);
    }

    public long getDuration() {
        // The player's own duration wins when it is positive. Otherwise the duration option in ms
        // is used, or 0 when none was given.
        if (mbPrepared && mPlayer.getDuration() > 0) {
            return mPlayer.getDuration();
        }
        return mOptDuration;
    }

    public boolean isH264() {
        // The probe runs once per opened file and only after preparation; until then it returns
        // false without caching. A failed probe caches false.
        if (mH264 == null && mbPrepared) {
            mH264 = false;
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(mPath);
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(
                            extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME))) {
                        mH264 = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                extractor.release();
            }
        }
        return mH264 != null && mH264;
    }

    public void CleanCtrlStatus(boolean b) {
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        mCurTimeView.setText(MainUtils.makeTimeString(getContext(), 0));
        mTotalTimeView.setText(MainUtils.makeTimeString(getContext(), 0));
        mPlayView.setSelected(false);
        mLoading.setVisibility(GONE);
    }

    private void updateProgress() {
        if (!mbPrepared) {
            return;
        }
        long duration = getDuration();
        // After the end, the position is pinned to the duration so the bar shows full. For
        // example, position 30000 ms of 120000 gives progress 25 and a label for 30 s. The 100L
        // keeps the product in long arithmetic.
        int pos = mbEnded ? (int) duration : mPlayer.getCurrentPosition();
        if (duration > 0) {
            mSeekBar.setProgress((int) (pos * 100L / duration));
        }
        mCurTimeView.setText(MainUtils.makeTimeString(getContext(), pos / 1000));
    }

    @Override
    public void onClick(View v) {
        // A control listener, when set, takes every click, including the play button, so the
        // built-in play/pause toggle works only without one.
        if (mCtrlListener != null) {
            mCtrlListener.onClick(v);
        } else if (v == mPlayView) {
            if (isPlay()) {
                pause();
            } else {
                play();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags on a prepared player cause a seek; the setProgress calls from
        // updateProgress arrive with fromUser false.
        if (!fromUser || !mbPrepared) {
            return;
        }
        // A growing file cannot be sought past the share already written, so the thumb is pulled
        // back to the secondary progress.
        if (mbGrowing && progress > seekBar.getSecondaryProgress()) {
            progress = seekBar.getSecondaryProgress();
            seekBar.setProgress(progress);
        }
        mbEnded = false;
        // Converts percent to ms: progress 40 on a 120000 ms file seeks to 48000. Clearing mbEnded
        // stops the next play from rewinding to 0.
        mPlayer.seekTo((int) (getDuration() * progress / 100));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is remembered so that a player created later gets it in startPlayer.
        mHolder = holder;
        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The display is detached so the player no longer refers to the destroyed surface.
        mHolder = null;
        if (mPlayer != null) {
            mPlayer.setDisplay(null);
        }
    }
}
