/*
 * Keeps decoded bitmaps in one process-wide LruCache keyed by string, sized in bytes, evicting the
 * least recently used ones once the total passes an eighth of maxMemory. Null or empty keys are
 * ignored by every method.
 */
package com.britelix.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

/**
 * Process-wide thumbnail cache, bounded by bitmap bytes (1/8 of the heap).
 */
public class ImageMemoryCache {

    private static final ImageMemoryCache sInstance = new ImageMemoryCache();

    private final LruCache<String, Bitmap> mCache;

    private ImageMemoryCache() {
        // Example: a 256 MB heap limit gives a 32 MB budget; min keeps the value inside the int
        // range.
        int maxSize = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        mCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counted in bytes to match the byte-based maxSize.
                return value.getByteCount();
            }
        };
    }

    public static ImageMemoryCache get() {
        return sInstance;
    }

    public Bitmap getBitmapFromMemory(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return mCache.get(key);
    }

    public void addBitmapToMemory(String key, Bitmap bitmap) {
        if (TextUtils.isEmpty(key) || bitmap == null) {
            return;
        }
        mCache.put(key, bitmap);
    }

    public void removeBitmapFromMemory(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        mCache.remove(key);
    }
}
