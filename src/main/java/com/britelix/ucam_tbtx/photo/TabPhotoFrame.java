/*
 * Lists the image and video files of the media folder as a grid, newest first, with thumbnails
 * loaded on a background thread. A tap opens the file; in edit mode a tap checks or unchecks it,
 * and the bar's delete button removes the checked files after a confirmation dialog. createFrame
 * must run first, after the layout is inflated, because it binds the views and registers the
 * receiver that destoryFrame unregisters. reload rebuilds mFiles on the UI thread and starts a
 * loader that fills the shared ImageMemoryCache, which the adapter reads on each redraw. Bumping
 * mLoaderId makes an older loader stop before its next file.
 */
package com.britelix.ucam_tbtx.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_tbtx.R;
import com.britelix.ucam_tbtx.VideoActivity;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The album: the photos and videos in MainUtils.getMediaDataPath, newest first. A tap opens a file;
 * in edit mode taps check files and the bar deletes the checked ones.
 */
public class TabPhotoFrame extends FrameLayout {
    /**
     * Size argument given to ImageBrowseActivity.decodeFile for still images; video thumbnails use
     * the platform MINI_KIND size instead.
     */
    private static final int THUMB_SIZE = 200;

    private Activity mActivity;
    private GridView mGrid;
    private TextView mNoFile;
    private View mEditBar;
    private AlertDialog mDeleteDialog;
    /**
     * Grid positions index mFiles directly, so the adapter and the click listener both rely on
     * mFiles being the list last shown.
     */
    private final PhotoAdapter mAdapter = new PhotoAdapter();
    private final List<File> mFiles = new ArrayList<>();
    /**
     * Checked files in edit mode; HashSet lookups work across reloads because File equality
     * compares paths, so a new File for the same path matches.
     */
    private final Set<File> mChecked = new HashSet<>();
    private boolean mbEdit = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, the UI
     * thread, so the loader can post adapter refreshes through it.
     */
    private final Handler mHandler = new Handler();
    /** Bumped to stop the running thumbnail loader. */
    private volatile int mLoaderId = 0;

    /**
     * Any broadcast matching the filter set in createFrame re-lists the folder and restarts
     * thumbnail loading.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    public TabPhotoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void createFrame(Activity activity) {
        mActivity = activity;
        mGrid = (GridView) findViewById(R.id.photo_grid);
        mNoFile = (TextView) findViewById(R.id.photo_nofile);
        mEditBar = findViewById(R.id.photo_edit_bar);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid for mFiles because getCount returns mFiles.size().
                onFileClick(mFiles.get(position));
            }
        });
        findViewById(R.id.photo_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                askDelete();
            }
        });

        // From API 33 on, RECEIVER_NOT_EXPORTED restricts delivery to broadcasts from this app;
        // earlier versions take no such flag.
        IntentFilter filter = new IntentFilter("com.britelix.carcamera.ucam_emove.UPDATE_PHOTO");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(mReceiver, filter);
        }
    }

    /**
     * Must pair with one createFrame, since unregisterReceiver throws IllegalArgumentException for
     * a receiver that is not registered.
     */
    public void destoryFrame() {
        mLoaderId++;
        getContext().unregisterReceiver(mReceiver);
        if (mDeleteDialog != null) {
            mDeleteDialog.dismiss();
        }
    }

    /**
     * Only stops the loader; the listing stays until resumeFrame calls reload.
     */
    public void pauseFrame() {
        mLoaderId++;
    }

    public void resumeFrame() {
        reload();
    }

    public void updateOrientation(int orientation) {
        // Five columns in landscape; portrait and an undefined orientation both get three.
        mGrid.setNumColumns(orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 3);
    }

    public boolean isEdit() {
        return mbEdit;
    }

    public void switchEdit() {
        mbEdit = !mbEdit;
        // Leaving edit mode drops every check, so the next edit session starts with nothing
        // checked.
        if (!mbEdit) {
            mChecked.clear();
        }
        mEditBar.setVisibility(mbEdit ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    private static boolean isVideo(File file) {
        String name = file.getName().toLowerCase();
        // Matching is by lower-cased extension only, so "CLIP.MP4" counts as a video.
        return name.endsWith(".mp4") || name.endsWith(".avi") || name.endsWith(".mov");
    }

    private static boolean isImage(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
    }

    private void reload() {
        mFiles.clear();
        // listFiles gives null when the folder cannot be read; the list then stays empty and the
        // no-file text is shown.
        File[] files = new File(MainUtils.getMediaDataPath(getContext())).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && (isImage(file) || isVideo(file))) {
                    mFiles.add(file);
                }
            }
        }
        Collections.sort(mFiles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Arguments are reversed for descending order: a file modified at 2000 ms sorts
                // before one modified at 1000 ms.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        // Drops checks for files that vanished, so a later delete never targets a file that is no
        // longer listed.
        mChecked.retainAll(mFiles);
        mNoFile.setVisibility(mFiles.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
        // The loader gets its own copy, so the background thread never reads mFiles while a later
        // reload clears and refills it.
        loadThumbnails(new ArrayList<>(mFiles));
    }

    private void loadThumbnails(final List<File> files) {
        // Pre-increment gives this loader its generation and at once makes every earlier loader
        // stale.
        final int id = ++mLoaderId;
        new Thread() {
            @Override
            public void run() {
                for (File file : files) {
                    // Checked before each file, so a stale loader still finishes the file it is
                    // decoding but starts no further one.
                    if (id != mLoaderId) {
                        return;
                    }
                    String path = file.getAbsolutePath();
                    // Already cached paths are skipped, so a repeated reload decodes only new or
                    // evicted files.
                    if (ImageMemoryCache.get().getBitmapFromMemory(path) != null) {
                        continue;
                    }
                    Bitmap bitmap = isVideo(file)
                            ? ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
                            : ImageBrowseActivity.decodeFile(path, THUMB_SIZE);
                    if (bitmap != null) {
                        ImageMemoryCache.get().addBitmapToMemory(path, bitmap);
                        // Adapter changes must happen on the UI thread; each decoded thumbnail
                        // posts one refresh, so n decodes give n redraws.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    private void onFileClick(File file) {
        if (mbEdit) {
            // remove returns false when the file was not checked, so one call toggles: checked
            // files are unchecked, others are added.
            if (!mChecked.remove(file)) {
                mChecked.add(file);
            }
            mAdapter.notifyDataSetChanged();
            return;
        }
        // Videos open in VideoActivity, everything else in ImageBrowseActivity; both receive the
        // absolute path under "url".
        Intent intent = new Intent(mActivity, isVideo(file) ? VideoActivity.class : ImageBrowseActivity.class);
        intent.putExtra("url", file.getAbsolutePath());
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        mActivity.startActivity(intent);
    }

    private void askDelete() {
        // With nothing checked the delete button does nothing and no dialog appears.
        if (mChecked.isEmpty()) {
            return;
        }
        View msgView = LayoutInflater.from(mActivity).inflate(R.layout.message_dialog, null);
        ((TextView) msgView.findViewById(R.id.dialog_title)).setText(R.string.file_delete);
        ((TextView) msgView.findViewById(R.id.dialog_msg)).setText(R.string.prompt_delfile);
        TextView canceltext = (TextView) msgView.findViewById(R.id.dialog_bt1);
        TextView oktext = (TextView) msgView.findViewById(R.id.dialog_bt2);
        canceltext.setText(R.string.prompt_cancel);
        oktext.setText(R.string.prompt_ok);
        canceltext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeleteDialog.dismiss();
            }
        });
        oktext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeleteDialog.dismiss();
                for (File file : mChecked) {
                    // The result of delete is ignored; a file that could not be removed simply
                    // shows up again after reload.
                    file.delete();
                    // Evicting the thumbnail keeps a later file at the same path from showing the
                    // old picture.
                    ImageMemoryCache.get().removeBitmapFromMemory(file.getAbsolutePath());
                }
                // switchEdit clears mChecked, so it must come after the loop; in the other order
                // nothing would be deleted.
                switchEdit();
                reload();
            }
        });
        mDeleteDialog = new AlertDialog.Builder(mActivity).create();
        mDeleteDialog.show();
        // Content is set after show() because AlertDialog installs its own layout when first
        // shown, which would replace a view set earlier.
        mDeleteDialog.setContentView(msgView);
    }

    /**
     * Item ids are the positions; views are recycled, so getView sets every child's state on each
     * branch.
     */
    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return mFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.photo_grid_item, parent, false);
            }
            File file = mFiles.get(position);
            ImageView thumb = (ImageView) convertView.findViewById(R.id.photo_item_thumb);
            // A null from the cache, meaning not decoded yet, clears the old bitmap of a recycled
            // view; the loader's posted refresh fills it in later.
            thumb.setImageBitmap(ImageMemoryCache.get().getBitmapFromMemory(file.getAbsolutePath()));
            ImageView video = (ImageView) convertView.findViewById(R.id.photo_item_video);
            if (isVideo(file)) {
                video.setImageResource(R.drawable.ic_thum_item_video);
                video.setVisibility(View.VISIBLE);
            } else {
                video.setVisibility(View.GONE);
            }
            ImageView check = (ImageView) convertView.findViewById(R.id.photo_item_check);
            if (mbEdit) {
                check.setImageResource(mChecked.contains(file) ? R.drawable.ic_check_yes : R.drawable.ic_check_no);
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
