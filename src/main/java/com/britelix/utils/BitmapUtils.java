package com.britelix.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap and JPEG file helpers.
 */
public class BitmapUtils {

    /** Writes the first len bytes, which are already a JPEG. */
    public static void savejpgfile(String path, byte[] data, int len) {
        OutputStream out = null;
        try {
            out = MainUtils.newOutputStream(path);
            // min keeps a len above the array length in bounds. len must not be negative, since
            // only IOException is caught.
            out.write(data, 0, Math.min(len, data.length));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            MainUtils.closeQuietly(out);
        }
    }

    /** A copy with rounded corners; null gives null. */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        // ARGB_8888 keeps the pixels outside the rounded rectangle transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // The rounded rectangle drawn first is the mask. SRC_IN then keeps bitmap pixels only
        // inside it. radius is in pixels.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** Scales to width x height and writes a JPEG of the quality; a null bitmap does nothing. */
    public static void saveBitmap(String path, Bitmap bitmap, int width, int height, int quality) {
        if (bitmap == null) {
            return;
        }
        OutputStream out = null;
        try {
            // Scales to exactly width x height without keeping the aspect ratio. Both must be
            // positive, and quality runs 0 to 100.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            out = MainUtils.newOutputStream(path);
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            MainUtils.closeQuietly(out);
        }
    }
}
