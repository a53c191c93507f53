/*
 * Wraps HttpURLConnection for blocking calls: each helper opens through open, so connect and read
 * timeouts are both 10 seconds, treats only 2xx as success, and disconnects in finally. Failures
 * are never thrown to the caller: submitText and getBitmap return null, downFile returns false and
 * deletes its target. sThreadPool gives callers four daemon threads to run these calls away from
 * the UI thread.
 */
package com.britelix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Blocking HTTP helpers for worker threads, plus the shared worker pool. Connections use the
 * JVM's proxy settings (no explicit Proxy).
 */
public class HttpUtils {

    private static final int TIMEOUT_MS = 10000;

    /**
     * Daemon threads do not keep the process alive; tasks beyond four wait in the fixed pool's
     * unbounded queue.
     */
    public static final ExecutorService sThreadPool = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpUtils");
            t.setDaemon(true);
            return t;
        }
    });

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The timeouts bound connecting and each single read wait, not the whole transfer.
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    private static boolean isOk(int code) {
        return code >= 200 && code < 300;
    }

    /** POSTs params form-urlencoded (UTF-8) and returns the body; null on any error or non-2xx. */
    public static String submitText(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            // Example: entries a=1 and b="x y" give "a=1&b=x+y", since URLEncoder writes a space
            // as +; a null value sends "key=". Pair order follows the map's iteration order.
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
            }
            byte[] body = form.toString().getBytes("UTF-8");
            conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length mode sends a Content-Length header and streams the body instead of
            // buffering it.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            if (!isOk(conn.getResponseCode())) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            copy(in, buf);
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return buf.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** GETs and decodes an image; null on failure. */
    public static Bitmap getBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            if (!isOk(conn.getResponseCode())) {
                return null;
            }
            InputStream in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** GETs url into path; true only on a complete 2xx download, else the partial file is removed. */
    public static boolean downFile(Context ctx, String url, String path) {
        File file = new File(path);
        HttpURLConnection conn = null;
        boolean ok = false;
        try {
            conn = open(url);
            if (isOk(conn.getResponseCode())) {
                // getContentLength gives -1 when the server sends no length or it exceeds the int
                // range; such downloads are then accepted at any size.
                long expected = conn.getContentLength();
                InputStream in = conn.getInputStream();
                OutputStream out = MainUtils.newOutputStream(path);
                long n;
                try {
                    n = copy(in, out);
                } finally {
                    out.close();
                    in.close();
                }
                // Example: a header of 1000 bytes with 800 received gives false, and the finally
                // block removes the truncated file.
                ok = expected < 0 || n == expected;
            }
        } catch (Exception e) {
            ok = false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (!ok) {
                file.delete();
            }
        }
        return ok;
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16 * 1024];
        long total = 0;
        int n;
        // Copies until read reports end of stream and returns the byte count, which downFile
        // compares with Content-Length.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }
}
