/*
 * Static helpers for app folders, files, checksums and small text formats. Every folder getter
 * builds on getRootPath and makeDir, so each call also creates the folder. Writes go through
 * newOutputStream, which creates the parent folder, and closeQuietly; both are package-visible for
 * the other helpers in this package. Errors are mostly swallowed: callers get false, null, an
 * empty string, zero or the epoch instead of an exception.
 */
package com.britelix.utils;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * App folders, file helpers and small formatting helpers.
 * Every folder getter returns a path without a trailing separator and creates the folder.
 */
public class MainUtils {

    /**
     * Used for both writing and reading JSON text, so saved files read back unchanged.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Root of all app folders: app-specific external storage, else internal files. */
    private static String getRootPath(Context ctx) {
        // getExternalFilesDir returns null when shared storage is unavailable; internal files then
        // serve as the root.
        File root = ctx.getExternalFilesDir(null);
        if (root == null) {
            root = ctx.getFilesDir();
        }
        return root.getAbsolutePath();
    }

    /**
     * The mkdirs result is ignored, so the path is returned even when the folder could not be
     * made.
     */
    private static String makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    public static String getDataPath(Context ctx) {
        return makeDir(getRootPath(ctx) + File.separator + "data");
    }

    public static String getCachePath(Context ctx) {
        return makeDir(getRootPath(ctx) + File.separator + "cache");
    }

    /** Camera downloads (menu, time index, thumbnails, raw files). */
    public static String getCacheVideoPath(Context ctx) {
        return makeDir(getRootPath(ctx) + File.separator + "cacheVideo");
    }

    /** The album; kept outside the cache folder, which may be deleted whole. */
    public static String getMediaDataPath(Context ctx) {
        return makeDir(getRootPath(ctx) + File.separator + "media");
    }

    public static String getUpdatePath(Context ctx) {
        return makeDir(getRootPath(ctx) + File.separator + "update");
    }

    public static String getDownLoadPath(Context ctx) {
        return makeDir(getRootPath(ctx) + File.separator + "download");
    }

    /**
     * Children are removed first because File.delete fails on a non-empty folder; for a plain file
     * listFiles gives null and it is deleted directly.
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Example: a folder with files of 10 and 20 bytes and a sub-folder holding a 5-byte file gives
     * 35.
     */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /**
     * Keeps the newest count plain files of the folder (by modification time) and deletes the
     * older ones. Sub-folders are left alone.
     */
    public static void deleteCacheFiles(String dirPath, int count) {
        File[] all = new File(dirPath).listFiles();
        if (all == null) {
            return;
        }
        List<File> files = new ArrayList<File>();
        for (File f : all) {
            if (f.isFile()) {
                files.add(f);
            }
        }
        // Example: five files with count 3 are sorted newest first, then indices 3 and 4 are
        // deleted; a negative count starts at 0 and deletes them all.
        if (files.size() <= count) {
            return;
        }
        // times are read once, so files touched meanwhile cannot upset the sort
        final Map<File, Long> times = new HashMap<File, Long>();
        for (File f : files) {
            times.put(f, f.lastModified());
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b before a yields descending order, newest first.
                return times.get(b).compareTo(times.get(a));
            }
        });
        for (int i = Math.max(count, 0); i < files.size(); i++) {
            files.get(i).delete();
        }
    }

    public static boolean copyFile(String srcPath, String dstPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcPath);
            out = newOutputStream(dstPath);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Closed here so a failing close reports false; nulling it stops the finally block
            // from closing it twice.
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** The whole file, or null when it is missing or unreadable. */
    public static byte[] readFileToByteArray(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The file is read into a single buffer sized from its length at this moment.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    // The file shrank while being read, so only the bytes actually read are
                    // returned.
                    return Arrays.copyOf(data, off);
                }
                off += n;
            }
            return data;
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static void saveJsonText(String path, String text) {
        OutputStream out = null;
        try {
            out = newOutputStream(path);
            // A null text writes an empty file.
            out.write((text == null ? "" : text).getBytes(UTF8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /** The file's text, or "" when it is missing. */
    public static String getJsonText(String path) {
        byte[] data = readFileToByteArray(path);
        return data == null ? "" : new String(data, UTF8);
    }

    /** True when the file's MD5 (hex) equals md5, ignoring case. */
    public static boolean checkMd5(String path, String md5) {
        // An empty expected value, a null path or a missing file counts as a mismatch without
        // reading anything.
        if (TextUtils.isEmpty(md5) || path == null || !new File(path).isFile()) {
            return false;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking to 0..255 gives exactly two lower-case hex digits per byte, 32
                // characters for the 16-byte digest.
                hex.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            // The expected value is trimmed so surrounding whitespace does not cause a mismatch.
            return hex.toString().equalsIgnoreCase(md5.trim());
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Parses the camera's file time with a default (lenient, local time zone) formatter; a null
     * pattern means "yyyy-MM-dd HH:mm:ss". Never null: unparsable text gives the epoch.
     */
    public static Date parseServerTime(String time, String pattern) {
        if (pattern == null) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }
        try {
            // A new formatter each call, since SimpleDateFormat is not thread-safe; it uses the
            // default locale and time zone.
            return new SimpleDateFormat(pattern).parse(time);
        } catch (Exception e) {
            return new Date(0);
        }
    }

    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // The translucent flag is cleared and the draws-bar flag added because setStatusBarColor
        // has no visible effect otherwise.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public static boolean isZh(Context ctx) {
        Locale locale = ctx.getResources().getConfiguration().locale;
        // Matches Chinese of any region or script, since only the language code is compared.
        return locale != null && "zh".equals(locale.getLanguage());
    }

    public static boolean isGpsEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Asks the media scanner to index the file. */
    public static void notificationGallery(File file, Context ctx) {
        // No MIME types and no callback: the scanner infers the type and the result is not
        // observed.
        MediaScannerConnection.scanFile(ctx, new String[]{file.getAbsolutePath()}, null, null);
    }

    /** "mm:ss", or "h:mm:ss" from one hour on. */
    public static String makeTimeString(Context ctx, int seconds) {
        // Example: 3725 seconds gives h 1, m 2, s 5, so "1:02:05"; 125 seconds gives "02:05".
        int h = seconds / 3600;
        int m = (seconds / 60) % 60;
        int s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** True when a GET of the url answers 200. Blocking. */
    public static boolean checkInternet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Only 200 counts; any other status, a timeout or an I/O error gives false.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Longitude for the camera: E/W, then degrees (3 digits).minutes.seconds. */
    public static String changeLon(double lon) {
        return (lon < 0 ? "W" : "E") + toDegreeText(lon);
    }

    /** Latitude for the camera: N/S, then degrees (3 digits).minutes.seconds. */
    public static String changeLat(double lat) {
        return (lat < 0 ? "S" : "N") + toDegreeText(lat);
    }

    private static String toDegreeText(double value) {
        // Rounding to whole arc-seconds first keeps the minute and second fields carry-correct:
        // 12.5 gives 45000, so "012.30.00", and changeLon adds "E".
        long total = Math.round(Math.abs(value) * 3600);
        return String.format(Locale.US, "%03d.%02d.%02d", total / 3600, (total / 60) % 60, total % 60);
    }

    /** Opens path for writing, making its folder first. */
    static OutputStream newOutputStream(String path) throws IOException {
        // getParentFile is null for a bare file name, which is then opened relative to the working
        // directory.
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new FileOutputStream(path);
    }

    /**
     * A null argument is ignored and close errors are dropped, so it can run in finally blocks
     * after a failure.
     */
    static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
