/*
 * Shows one picture from a URL or a file path and closes when tapped. URLs are fetched on
 * HttpUtils' pool with the loading view shown, and the result comes back through runOnUiThread.
 * Paths are decoded at once on the main thread at a size based on the screen's longer side. Each
 * path ends in showBitmap, which toasts and finishes the activity when there is no bitmap.
 */
package com.britelix.ucam_tbtx.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.britelix.ucam_tbtx.R;
import com.britelix.utils.HttpUtils;

/** Shows one image full screen (extra "url": an http URL or a local path); a tap closes it. */
public class ImageBrowseActivity extends Activity {
    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image_browse);
        mImageView = (ImageView) findViewById(R.id.image_browse_view);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final String url = getIntent().getStringExtra("url");
        // A missing or empty extra goes straight to the failure toast and finish.
        if (TextUtils.isEmpty(url)) {
            showBitmap(null);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            findViewById(R.id.image_browse_loading).setVisibility(View.VISIBLE);
            HttpUtils.sThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = HttpUtils.getBitmap(url);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBitmap(bitmap);
                        }
                    });
                }
            });
        } else {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // For example, a 1080 by 1920 screen gives maxSize 1920.
            showBitmap(decodeFile(url, Math.max(dm.widthPixels, dm.heightPixels)));
        }
    }

    private void showBitmap(Bitmap bitmap) {
        findViewById(R.id.image_browse_loading).setVisibility(View.GONE);
        if (bitmap == null) {
            Toast.makeText(this, R.string.image_load_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mImageView.setImageBitmap(bitmap);
    }

    /** Decodes a picture file halved until it fits maxSize pixels; null when unreadable. */
    public static Bitmap decodeFile(String path, int maxSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This pass reads only the size without allocating pixels; an unreadable file leaves the
        // size not positive and returns null.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while one more halving still leaves the longer side at or above
        // maxSize. For 4000 px with maxSize 1920, 4000/2 = 2000 gives sample 2, then 4000/4 = 1000
        // stops, so the picture decodes at 2000 px.
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        // Fresh options clear inJustDecodeBounds, so this second pass returns pixels.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }
}
