/*
 * Backs the forum list. mList holds the posts, and once setupForumRecommendHeadView is called,
 * items with mViewType 1 render as the recommend header. Row widgets carry their position as a tag
 * and share one click listener set from outside. A single VideoPlayerView, created on first use,
 * moves between the playing row's frame and a full-screen container given to setVideoLayout;
 * mPlayPosition and mbFullScreen decide where getView puts it. Icons and thumbnails come from a
 * memory cache or a disk file named from the URL hash, fetched by one background thread that
 * drains mThumQueue and posts a refresh to the main thread after each image.
 */
package com.britelix.ucam_tbtx.forum;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_tbtx.AppPreference;
import com.britelix.ucam_tbtx.R;
import com.britelix.ucam_tbtx.photo.ImageBrowseActivity;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;
import com.britelix.video.VideoPlayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Forum post rows, the optional recommend header row, one inline video player and an image loader. */
public class ForumDataListAdapter extends BaseAdapter {
    /**
     * These widgets get the row position as a tag and the shared listener on every bind.
     */
    private static final int[] ROW_CLICK_IDS = {R.id.user_icon, R.id.user_opt_ll, R.id.user_extend_down,
            R.id.user_forum_ll, R.id.user_like_ll, R.id.user_post_ll, R.id.user_share};
    /**
     * The header's widgets get the listener once, when the header is inflated.
     */
    private static final int[] HEAD_CLICK_IDS = {R.id.forum_head_wzcx, R.id.forum_head_gfsc, R.id.forum_head_flhd,
            R.id.forum_head_ydsp, R.id.forum_head_yjfw, R.id.forum_head_jxpc};

    private final Activity mActivity;
    private final String mCachePath;
    private final List<ForumDataInfo> mList = new ArrayList<ForumDataInfo>();
    /**
     * Bound to the main looper, so the loader thread can post list refreshes to the UI.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private View.OnClickListener mOnClickListener;
    private boolean mbHeadView = false;

    private VideoPlayerView mPlayer;
    /**
     * Position of the row that owns the player, or -1 when nothing is playing.
     */
    private int mPlayPosition = -1;
    /**
     * When true, the player sits in the container given to setVideoLayout, and getView leaves
     * every row frame hidden.
     */
    private boolean mbFullScreen = false;

    /** {url, local file} pairs waiting for the loader, and the files that failed. */
    private final LinkedList<String[]> mThumQueue = new LinkedList<String[]>();
    /**
     * Files that failed to decode are not queued again until stopThumThread clears this set.
     */
    private final Set<String> mThumFailed = new HashSet<String>();
    /**
     * The loader that is currently registered; setting it to null makes a running loader stop at
     * its next check.
     */
    private Thread mThumThread;

    public ForumDataListAdapter(Activity activity) {
        mActivity = activity;
        mCachePath = MainUtils.getCachePath(activity);
    }

    public void setOnClickListener(View.OnClickListener l) {
        mOnClickListener = l;
    }

    public void setupForumRecommendHeadView() {
        mbHeadView = true;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        if (position < 0 || position >= mList.size()) {
            return null;
        }
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep header views and post views apart when the list recycles rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // mViewType 1 renders as the header only after setupForumRecommendHeadView; before that
        // such an item renders as a post.
        return mbHeadView && mList.get(position).mViewType == 1 ? 1 : 0;
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    public void addForum(ForumDataInfo info) {
        mList.add(info);
        notifyDataSetChanged();
    }

    public void addForums(List<ForumDataInfo> list) {
        mList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 1) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.forum_recommend_head, parent, false);
                for (int id : HEAD_CLICK_IDS) {
                    convertView.findViewById(id).setOnClickListener(mOnClickListener);
                }
            }
            ((TextView) convertView.findViewById(R.id.forum_head_wzcx)).setText(
                    AppPreference.get().getShowCommendExtendBar() ? R.string.forum_sms : R.string.forum_yjfw);
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.forum_list_item, parent, false);
        }
        ForumDataInfo info = mList.get(position);
        for (int id : ROW_CLICK_IDS) {
            View v = convertView.findViewById(id);
            // Set again on every bind, because a recycled view still carries its old position.
            v.setTag(Integer.valueOf(position));
            v.setOnClickListener(mOnClickListener);
        }
        // Only the recommend feed, the list with the head row, offers the row menu.
        convertView.findViewById(R.id.user_extend_down).setVisibility(mbHeadView ? View.VISIBLE : View.GONE);
        ((TextView) convertView.findViewById(R.id.user_name)).setText(info.mUserName);
        ((TextView) convertView.findViewById(R.id.user_time)).setText(info.mTime);
        ((TextView) convertView.findViewById(R.id.user_content)).setText(info.mContent);
        ((TextView) convertView.findViewById(R.id.user_view_num)).setText("" + info.mViewNum);
        ((TextView) convertView.findViewById(R.id.user_like_num)).setText("" + info.mLikeNum);
        ((TextView) convertView.findViewById(R.id.user_post_num)).setText("" + info.mCommentNum);
        convertView.findViewById(R.id.user_like_icon).setSelected(info.mbLike);
        ((TextView) convertView.findViewById(R.id.user_opt_text)).setText(
                info.mbFollow ? R.string.forum_followed : R.string.forum_follow);
        convertView.findViewById(R.id.user_forum_play).setVisibility(info.isVideo() ? View.VISIBLE : View.GONE);
        // Icons and thumbnails use separate cache folders and decode limits of 96 and 480.
        loadImage((ImageView) convertView.findViewById(R.id.user_icon), info.mUserImg, "icon", 96,
                R.drawable.ic_user_default);
        loadImage((ImageView) convertView.findViewById(R.id.user_forum_thumb), info.getThumbUrl(), "thumb", 480,
                R.drawable.ic_forum_nothumb);

        ViewGroup frame = (ViewGroup) convertView.findViewById(R.id.user_video_frame);
        // A view can have only one parent, so the player is detached from its old frame before it
        // is added to this row's frame.
        if (position == mPlayPosition && !mbFullScreen) {
            if (mPlayer.getParent() != frame) {
                detachPlayer();
                frame.addView(mPlayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            frame.setVisibility(View.VISIBLE);
        } else {
            // Any other row whose recycled frame still holds the player gives it up here.
            if (mPlayer != null && mPlayer.getParent() == frame) {
                frame.removeView(mPlayer);
            }
            frame.setVisibility(View.GONE);
        }
        return convertView;
    }

    // ---------------------------------------------------------------- inline video

    private void detachPlayer() {
        if (mPlayer != null && mPlayer.getParent() != null) {
            ((ViewGroup) mPlayer.getParent()).removeView(mPlayer);
        }
    }

    /**
     * Created once, on first play, with its status and control listeners; later calls reuse it.
     */
    private VideoPlayerView getPlayer() {
        if (mPlayer == null) {
            mPlayer = new VideoPlayerView(mActivity);
            mPlayer.initVideoView(false);
            mPlayer.initCtrlView(true, true, true, true);
            mPlayer.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener() {
                @Override
                public void onStatus(int status, long arg) {
                    // Status 10001 shows the open-failed toast and stops; status 10002 only stops.
                    if (status == 10001) {
                        Toast.makeText(mActivity, R.string.client_open_video_failed, Toast.LENGTH_SHORT).show();
                        stopPlay();
                    } else if (status == 10002) {
                        stopPlay();
                    }
                }
            });
            mPlayer.setOnCtrlListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int orient = mActivity.getResources().getConfiguration().orientation;
                    if (v.getId() == R.id.video_play) {
                        if (mPlayer.isPlay()) {
                            mPlayer.pause();
                        } else {
                            mPlayer.play();
                        }
                    } else if (v.getId() == R.id.video_maxplay) {
                        // The maximize control flips the requested orientation, landscape to
                        // portrait or portrait to landscape; the cancel control always asks for
                        // portrait.
                        mActivity.setRequestedOrientation(orient == Configuration.ORIENTATION_LANDSCAPE
                                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (v.getId() == R.id.video_maxcanale) {
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            });
        }
        return mPlayer;
    }

    public void startPaly(ListView listView, int position) {
        ForumDataInfo info = (ForumDataInfo) getItem(position);
        // Tapping the row that is already playing, or a position with no item, does nothing.
        if (position == mPlayPosition || info == null) {
            return;
        }
        if (mPlayer != null) {
            // Only one video plays at a time, so the previous one is closed before the new one
            // opens.
            mPlayer.close();
        }
        mPlayPosition = position;
        // Hardware decoding follows the saved preference; the refresh that follows lets getView
        // attach the player to the new row.
        getPlayer().open(info.getDataUrl(), "video_hwaccel=" + AppPreference.get().getHwaccel() + ";open_datamode=1");
        notifyDataSetChanged();
    }

    public long getPlayPosition() {
        return mPlayPosition;
    }

    public boolean isPlay() {
        // mPlayer exists whenever mPlayPosition is 0 or more, because startPaly creates it before
        // setting the position.
        return mPlayPosition >= 0 && mPlayer.isPlay();
    }

    public boolean isPause() {
        return mPlayPosition >= 0 && mPlayer.isOpen() && !mPlayer.isPlay();
    }

    public void pausePlay() {
        if (isPlay()) {
            mPlayer.pause();
        }
    }

    public void stopPlay() {
        if (mPlayer != null) {
            mPlayer.close();
            detachPlayer();
        }
        // After the reset and refresh, every row frame is hidden.
        mPlayPosition = -1;
        notifyDataSetChanged();
    }

    public void setVideoLayout(View container, boolean b) {
        // A list container means the player returns to its row in portrait. Any other container
        // takes the player full screen in landscape, but only while a row is playing.
        if (container instanceof AbsListView) {
            mbFullScreen = false;
            if (mPlayer != null) {
                detachPlayer();
                mPlayer.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
            }
            notifyDataSetChanged();
        } else if (mPlayPosition >= 0) {
            mbFullScreen = true;
            detachPlayer();
            ((ViewGroup) container).addView(mPlayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mPlayer.updateOrientation(Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    public void updatePlayItemView(ListView listView) {
        notifyDataSetChanged();
    }

    // ---------------------------------------------------------------- post state

    public void updateViewPost(final String postId) {
        for (ForumDataInfo info : mList) {
            // Local counts go up at once, then the view is reported on a pool thread, and the
            // reply is ignored.
            if (info.mViewType == 0 && TextUtils.equals(info.mID, postId)) {
                info.mViewNum++;
            }
        }
        notifyDataSetChanged();
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("post_id", postId);
                HttpUtils.submitText("http://api.forum.example/?s=Ucam.post.view", params);
            }
        });
    }

    public void updateFollow(String userId, int code) {
        for (ForumDataInfo info : mList) {
            if (info.mViewType == 0 && TextUtils.equals(info.mUserID, userId)) {
                // A code of 1 marks the user as followed and any other code as not followed; the
                // change applies to every post by that user.
                info.mbFollow = (code == 1);
            }
        }
        notifyDataSetChanged();
    }

    public void chengeLike(String postId) {
        for (ForumDataInfo info : mList) {
            if (info.mViewType == 0 && TextUtils.equals(info.mID, postId)) {
                // Each call toggles the like and moves the count by one; for example, 5 unliked
                // becomes 6 liked.
                info.mbLike = !info.mbLike;
                info.mLikeNum += info.mbLike ? 1 : -1;
            }
        }
        notifyDataSetChanged();
    }

    // ---------------------------------------------------------------- image loader

    /** Shows the cached bitmap of url, else the placeholder and queues url for the loader. */
    private void loadImage(ImageView view, String url, String dir, int maxSize, int defRes) {
        if (TextUtils.isEmpty(url)) {
            view.setImageResource(defRes);
            return;
        }
        // The file name is the hex of the URL's hashCode; a hashCode of -1, for example, gives
        // "ffffffff.jpg".
        String path = mCachePath + "/" + dir + "/" + Integer.toHexString(url.hashCode()) + ".jpg";
        Bitmap bitmap = ImageMemoryCache.get().getBitmapFromMemory(path);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        // The placeholder is set first, so a recycled view does not keep showing the previous
        // row's image.
        view.setImageResource(defRes);
        synchronized (mThumQueue) {
            // A path that already failed, or is already queued, is not added again.
            if (mThumFailed.contains(path)) {
                return;
            }
            for (String[] item : mThumQueue) {
                if (item[1].equals(path)) {
                    return;
                }
            }
            mThumQueue.add(new String[] {url, path, "" + maxSize});
            // A loader thread is started only when none is registered; a running one picks up new
            // items from the queue.
            if (mThumThread == null) {
                mThumThread = new Thread() {
                    @Override
                    public void run() {
                        loadImages(this);
                    }
                };
                mThumThread.start();
            }
        }
    }

    private void loadImages(Thread self) {
        while (true) {
            String[] item;
            synchronized (mThumQueue) {
                // A loader exits when the queue is empty or it has been replaced, and clears
                // mThumThread only if that field still points to itself, so a newer loader stays
                // registered.
                if (mThumThread != self || mThumQueue.isEmpty()) {
                    if (mThumThread == self) {
                        mThumThread = null;
                    }
                    return;
                }
                item = mThumQueue.removeFirst();
            }
            File file = new File(item[1]);
            // The file is downloaded only when it is not already on disk.
            if (!file.exists()) {
                HttpUtils.downFile(mActivity, item[0], item[1]);
            }
            Bitmap bitmap = ImageBrowseActivity.decodeFile(item[1], Integer.parseInt(item[2]));
            if (bitmap == null) {
                synchronized (mThumQueue) {
                    // Recorded so loadImage does not queue this path again.
                    mThumFailed.add(item[1]);
                }
                continue;
            }
            // Cached under the same path key that loadImage looks up.
            ImageMemoryCache.get().addBitmapToMemory(item[1], bitmap);
            // The refresh is posted to the main thread, because the list must be notified on the
            // UI thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    public void stopThumThread() {
        synchronized (mThumQueue) {
            // Clearing the queue and setting the thread to null makes a running loader stop after
            // its current item; clearing the failed set lets those paths be tried again.
            mThumQueue.clear();
            mThumFailed.clear();
            mThumThread = null;
        }
    }
}
