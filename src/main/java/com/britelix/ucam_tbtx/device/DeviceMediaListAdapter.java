/*
 * Holds DeviceMediaInfo rows and binds each one to a title and a thumbnail taken from
 * ImageMemoryCache, keyed by a local path derived from the thumbnail URL. On a cache miss the row
 * shows a placeholder, and loadThumb downloads the file on the pool if it is absent and decodes it
 * there. Back on the main thread, it caches the bitmap and calls notifyDataSetChanged so the rows
 * bind again. mLoading is touched only on the main thread, which keeps at most one task in flight
 * per path.
 */
package com.britelix.ucam_tbtx.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_tbtx.R;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of the device tutorial list: thumbnail and title. Missing thumbnails are downloaded into
 * the cache folder on the shared pool, one task per path.
 */
public class DeviceMediaListAdapter extends BaseAdapter {

    public static class DeviceMediaInfo {
        public String mTitle;
        private String mDataUrl;
        private String mThumbUrl;
        private String mThumbPath;

        public void setDataUrl(Context ctx, String url) {
            mDataUrl = url;
        }

        public void setThumbUrl(Context ctx, String url) {
            mThumbUrl = url;
            // The file name is the hex of the URL's hashCode, so a hashCode of -1 gives
            // "ffffffff.jpg".
            mThumbPath = MainUtils.getCachePath(ctx) + File.separator + "thumb" + File.separator
                    + Integer.toHexString(url.hashCode()) + ".jpg";
        }

        public String getDataUrl() {
            return mDataUrl;
        }

        public String getThumbUrl() {
            return mThumbUrl;
        }

        public String getThumbPath() {
            return mThumbPath;
        }
    }

    private final Context mContext;
    private final List<DeviceMediaInfo> mMedias = new ArrayList<DeviceMediaInfo>();
    private final Set<String> mLoading = new HashSet<String>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public DeviceMediaListAdapter(Context ctx) {
        mContext = ctx;
    }

    /**
     * Neither clear nor addMedias calls notifyDataSetChanged, so the caller must do it after
     * changing the list.
     */
    public void clear() {
        mMedias.clear();
    }

    public void addMedias(List<DeviceMediaInfo> list) {
        mMedias.addAll(list);
    }

    @Override
    public int getCount() {
        return mMedias.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null here instead of throwing; getView indexes the list
        // directly.
        if (position >= 0 && position < mMedias.size()) {
            return mMedias.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row view is reused, and only a missing one is inflated.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.device_media_list_item, parent,
                    false);
        }
        DeviceMediaInfo media = mMedias.get(position);
        ((TextView) view.findViewById(R.id.media_title)).setText(media.mTitle);
        ImageView thumb = (ImageView) view.findViewById(R.id.media_thumb);
        Bitmap bitmap = ImageMemoryCache.get().getBitmapFromMemory(media.getThumbPath());
        if (bitmap != null) {
            thumb.setImageBitmap(bitmap);
        } else {
            // The placeholder stays until the background load posts a decoded bitmap.
            thumb.setImageResource(R.drawable.ic_novideo);
            loadThumb(media);
        }
        return view;
    }

    private void loadThumb(final DeviceMediaInfo media) {
        final String path = media.getThumbPath();
        // add returns false while a task for this path is still running, so repeated getView calls
        // start no second download.
        if (!mLoading.add(path)) {
            return;
        }
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // A thumbnail file left from an earlier load is reused without downloading it
                // again.
                if (!new File(path).exists()) {
                    HttpUtils.downFile(mContext, media.getThumbUrl(), path);
                }
                // The result is null if the download failed or the file is not an image.
                final Bitmap bitmap = BitmapFactory.decodeFile(path);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The path is removed even on failure, so a later getView for this row
                        // tries again.
                        mLoading.remove(path);
                        if (bitmap != null) {
                            ImageMemoryCache.get().addBitmapToMemory(path, bitmap);
                            // The list is notified only on success, because rebinding after a
                            // failure would start another attempt at once.
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }
}
