/*
 * Shows a camera stream in one of two ways, chosen per forceopen. For MJPEG, a ReaderThread pulls
 * parts over HTTP, and onFrame stores the newest JPEG and posts at most one pending bitmap to the
 * ImageView. For H.264, a MediaPlayer plays into a TextureView. Both paths report through report,
 * which drops events from a reader or player that close has already replaced. getVideoData hands
 * out each new JPEG once, and SaveMp4 samples every 40 ms into a VideoRecorder that StopSaveMp4
 * finishes on its own thread.
 */
package com.britelix.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Live view of the camera. MJPEG over HTTP (multipart/x-mixed-replace, each part with Content-Length) is read
 * by a thread of its own and drawn frame by frame; an H.264 stream plays through MediaPlayer on a TextureView.
 * Status codes: 1 first frame (or prepared), 0 stream ended, 2 read error after start, 3 open failed,
 * 5 MP4 from StopSaveMp4 written. The listener may be called on the reader thread.
 */
public class ffmpegPlayerView extends FrameLayout {
    /**
     * Connect and read timeouts in ms for the MJPEG connection; a read that stalls longer ends
     * with an IOException and status 2 or 3.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 5000;
    /**
     * 40 ms between saved frames gives 25 per second, the rate VideoRecorder stamps on them, so
     * recorded time tracks real time.
     */
    private static final int SAVE_FRAME_MS = 40;

    public interface OnVidePlayerListener {
        void onStatus(int nStatus, long nValue);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ImageView mImageView;
    private TextureView mTextureView;
    private MediaPlayer mMediaPlayer;
    private volatile OnVidePlayerListener mListener;
    private ReaderThread mReader;
    /**
     * These flags are volatile because the reader thread writes or reads them outside any lock.
     */
    private volatile boolean mPlay = false;
    private volatile boolean mDraw = true;

    /**
     * Guards mFrame, the two sequence counters and mPendingBitmap, which the reader thread, the
     * main thread and getVideoData callers share.
     */
    private final Object mFrameLock = new Object();
    private byte[] mFrame;
    /**
     * mFrameSeq counts frames received, and mFrameTaken holds its value at the last getVideoData
     * copy; equal values mean there is no new frame.
     */
    private long mFrameSeq;
    private long mFrameTaken;
    private Bitmap mPendingBitmap;

    private VideoRecorder mRecorder;
    private volatile boolean mSaveMp4 = false;
    private int mSaveWidth;
    private int mSaveHeight;

    public ffmpegPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initVideoView(boolean b) {
        mImageView = new ImageView(getContext());
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setBackgroundColor(Color.BLACK);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnVidePlayerListener(OnVidePlayerListener l) {
        mListener = l;
    }

    public void onPauseView() {
        mDraw = false;
    }

    public void onResumeView() {
        mDraw = true;
    }

    public boolean isPlay() {
        return mPlay;
    }

    /** Called on the main thread. */
    public synchronized void forceopen(String url, boolean bH264) {
        // Opening a new stream first stops the old one. Switching to MJPEG removes the TextureView
        // so the ImageView underneath shows again.
        close();
        if (bH264) {
            openMediaPlayer(url);
        } else {
            if (mTextureView != null) {
                removeView(mTextureView);
                mTextureView = null;
            }
            mReader = new ReaderThread(url);
            mReader.start();
        }
    }

    /** Quiet stop, from any thread. */
    public synchronized void close() {
        mPlay = false;
        if (mReader != null) {
            // Clearing mReader here makes report ignore anything the old reader still sends.
            mReader.quit();
            mReader = null;
        }
        if (mMediaPlayer != null) {
            final MediaPlayer mp = mMediaPlayer;
            mMediaPlayer = null;
            // Listeners are removed before release, so a late completion or error from this player
            // cannot reach report.
            mp.setOnCompletionListener(null);
            mp.setOnErrorListener(null);
            mp.release();
        }
    }

    private void report(Object owner, int status) {
        // The listener is read before locking and called after the lock is released, so the
        // callback does not run under this object's lock.
        OnVidePlayerListener l = mListener;
        synchronized (this) {
            // The owner must be the current reader or player; anything else comes from a stream
            // that was closed or replaced.
            if (owner != mReader && owner != mMediaPlayer) {
                return; // closed or replaced meanwhile
            }
            // Every status other than the first frame means the stream stopped, so mPlay goes
            // false.
            if (status != 1) {
                mPlay = false;
            }
        }
        if (l != null) {
            l.onStatus(status, 0);
        }
    }

    private void openMediaPlayer(final String url) {
        final MediaPlayer mp = new MediaPlayer();
        mMediaPlayer = mp;
        // The TextureView is created in a task posted to the main thread, so the player may finish
        // preparing before it has a surface.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mTextureView == null) {
                    mTextureView = new TextureView(getContext());
                    addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
                SurfaceTexture st = mTextureView.getSurfaceTexture();
                if (st != null) {
                    setSurface(mp, st);
                } else {
                    // With no surface yet, the player is bound when the texture first becomes
                    // available; setSurface ignores it if this player was closed in the meantime.
                    mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture t, int w, int h) {
                            setSurface(mp, t);
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture t, int w, int h) {
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture t) {
                            // Returning true lets the TextureView release the SurfaceTexture
                            // itself.
                            return true;
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture t) {
                        }
                    });
                }
            }
        });
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                p.start();
                mPlay = true;
                report(p, 1);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                report(p, 0);
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                // An error after playback started reports 2 and an error before it reports 3, the
                // same as the MJPEG reader.
                report(p, mPlay ? 2 : 3);
                return true;
            }
        });
        try {
            mp.setDataSource(url);
            mp.prepareAsync();
        } catch (Exception e) {
            // A synchronous failure passes the same owner check; mp is already mMediaPlayer, so
            // the status is delivered.
            report(mp, 3);
        }
    }

    private synchronized void setSurface(MediaPlayer mp, SurfaceTexture st) {
        if (mp == mMediaPlayer) {
            mp.setSurface(new Surface(st));
        }
    }

    /** Keeps the JPEG as the latest frame and draws it on the main thread. */
    private void onFrame(byte[] jpeg) {
        // The frame is stored before the draw check, so getVideoData and recording keep working
        // while drawing is paused.
        synchronized (mFrameLock) {
            mFrame = jpeg;
            mFrameSeq++;
        }
        if (!mDraw) {
            return;
        }
        Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bmp == null) {
            return;
        }
        boolean post;
        synchronized (mFrameLock) {
            // Only the first bitmap since the last draw posts a task; later ones replace the
            // pending bitmap, so a slow main thread skips frames instead of queuing them.
            post = mPendingBitmap == null;
            mPendingBitmap = bmp;
        }
        if (post) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap b;
                    synchronized (mFrameLock) {
                        b = mPendingBitmap;
                        mPendingBitmap = null;
                    }
                    // mDraw is checked again because onPauseView may have run between decode and
                    // draw.
                    if (mDraw && mImageView != null && b != null) {
                        mImageView.setImageBitmap(b);
                    }
                }
            });
        }
    }

    /** MJPEG only: copies a frame newer than the last one handed out; returns its length or 0. */
    public int getVideoData(byte[] buf, int[] wht) {
        synchronized (mFrameLock) {
            // Returns 0 when there is no frame, no new frame since the last call, or buf is too
            // small. In the last case the frame stays unread, and a later call with a larger
            // buffer can take it.
            if (mFrame == null || mFrameSeq == mFrameTaken || mFrame.length > buf.length) {
                return 0;
            }
            System.arraycopy(mFrame, 0, buf, 0, mFrame.length);
            int[] size = jpegSize(mFrame);
            wht[0] = size[0];
            wht[1] = size[1];
            // wht[2] is always set to 0 here.
            wht[2] = 0;
            mFrameTaken = mFrameSeq;
            return mFrame.length;
        }
    }

    /** Width and height from the JPEG's SOF marker; 0, 0 when not found. */
    static int[] jpegSize(byte[] b) {
        // Starts after the two-byte SOI and walks the JPEG segments; each step expects a 0xFF
        // marker byte and stops on anything else.
        int i = 2;
        // The i + 8 bound keeps every index read in this loop inside the array.
        while (i + 8 < b.length) {
            if ((b[i] & 0xFF) != 0xFF) {
                break;
            }
            int marker = b[i + 1] & 0xFF;
            // Repeated 0xFF bytes are fill before a marker and are skipped one at a time.
            if (marker == 0xFF) {
                i++;
                continue;
            }
            // C0 to CF are start-of-frame markers, except C4 (Huffman tables), C8 (reserved) and
            // CC (arithmetic conditioning). In an SOF segment, the bytes at i+5..i+6 hold the
            // height and those at i+7..i+8 the width, both big-endian.
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                int h = ((b[i + 5] & 0xFF) << 8) | (b[i + 6] & 0xFF);
                int w = ((b[i + 7] & 0xFF) << 8) | (b[i + 8] & 0xFF);
                return new int[]{w, h};
            }
            // Other segments are skipped by their big-endian length, which counts its own two
            // bytes but not the marker; a length of 16 moves i forward by 18.
            i += 2 + (((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF));
        }
        return new int[]{0, 0};
    }

    public void SaveMp4(String path, int vBitrate, int width, int height, int aBitrate, int sampleRate, int channels, boolean withAudio) {
        VideoRecorder rec = new VideoRecorder();
        // withAudio false passes sample rate 0, so the recorder makes no audio track. If begin
        // fails, nothing is recorded and no status is sent.
        if (!rec.saveMp4Begin(path, vBitrate, width, height, aBitrate, withAudio ? sampleRate : 0, channels)) {
            return;
        }
        mRecorder = rec;
        mSaveWidth = width;
        mSaveHeight = height;
        mSaveMp4 = true;
        // The first sample is taken on the main thread, where TextureView.getBitmap must be
        // called.
        mHandler.post(mSaveFrame);
    }

    private final Runnable mSaveFrame = new Runnable() {
        @Override
        public void run() {
            VideoRecorder rec = mRecorder;
            if (rec == null) {
                return;
            }
            byte[] jpeg = null;
            // For H.264, the TextureView's current picture is scaled to the record size and
            // compressed at quality 80. Otherwise the newest MJPEG frame is used as received, so
            // the same frame repeats when no new one arrived within 40 ms.
            Bitmap bmp = mTextureView != null && mTextureView.isAvailable() ? mTextureView.getBitmap(mSaveWidth, mSaveHeight) : null;
            if (bmp != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                jpeg = out.toByteArray();
            } else {
                synchronized (mFrameLock) {
                    jpeg = mFrame;
                }
            }
            if (jpeg != null) {
                rec.saveMp4Frame(jpeg, jpeg.length, VideoRecorder.TYPE_JPEG, mSaveWidth, mSaveHeight);
            }
            // The task reschedules itself, so sampling continues until StopSaveMp4 removes the
            // callback or clears mRecorder.
            mHandler.postDelayed(this, SAVE_FRAME_MS);
        }
    };

    public void SaveMp4Audio(byte[] pcm, int len) {
        VideoRecorder rec = mRecorder;
        if (rec != null) {
            // Audio goes straight to the recorder on the caller's thread; the recorder's lock
            // orders it with the video frames.
            rec.saveMp4Frame(pcm, len, VideoRecorder.TYPE_PCM, 0, 0);
        }
    }

    public void StopSaveMp4(int n) {
        final VideoRecorder rec = mRecorder;
        mRecorder = null;
        // Clearing mRecorder and the pending sample stops new frames; saveMp4Finish drops any that
        // still reach the recorder.
        mHandler.removeCallbacks(mSaveFrame);
        if (rec == null) {
            return;
        }
        // Finishing writes the file, so it runs off the caller's thread. IsSaveMp4 stays true
        // until the file is complete, and status 5 follows.
        new Thread() {
            @Override
            public void run() {
                rec.saveMp4Finish(false);
                mSaveMp4 = false;
                OnVidePlayerListener l = mListener;
                if (l != null) {
                    l.onStatus(5, 0);
                }
            }
        }.start();
    }

    public boolean IsSaveMp4() {
        return mSaveMp4;
    }

    /** Reads the MJPEG stream part by part until quit() or the end. */
    private class ReaderThread extends Thread {
        private final String mUrl;
        private volatile boolean mExit = false;
        private volatile HttpURLConnection mConn;

        ReaderThread(String url) {
            mUrl = url;
        }

        /**
         * Disconnecting from another thread unblocks a read stuck in the stream, so the loop sees
         * mExit promptly.
         */
        void quit() {
            mExit = true;
            HttpURLConnection conn = mConn;
            if (conn != null) {
                conn.disconnect();
            }
        }

        @Override
        public void run() {
            boolean started = false;
            int status;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
                mConn = conn;
                // quit may run before mConn is set and so miss the disconnect; this check catches
                // that case, and finally disconnects.
                if (mExit) {
                    return;
                }
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    status = 3;
                } else {
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    status = 0;
                    // status stays 0 if the stream simply ends. The first frame marks the stream
                    // as started, so a later IOException reports 2 rather than 3.
                    while (!mExit) {
                        byte[] jpeg = readPart(in);
                        if (jpeg == null) {
                            break;
                        }
                        onFrame(jpeg);
                        if (!started) {
                            started = true;
                            mPlay = true;
                            report(this, 1);
                        }
                    }
                }
            } catch (IOException e) {
                status = started ? 2 : 3;
            } finally {
                HttpURLConnection conn = mConn;
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // After quit nothing is reported, so close stays quiet.
            if (!mExit) {
                report(this, status);
            }
        }

        /** One part's body; null at the end of the stream. */
        private byte[] readPart(InputStream in) throws IOException {
            // len stays -1 unless a Content-Length header appears. Blank lines before any header,
            // such as the CRLF after the previous body, are skipped, and the blank line after the
            // headers ends them. For example, "--boundary", "Content-Type: image/jpeg",
            // "Content-Length: 1234" and "" lead to reading exactly 1234 bytes.
            int len = -1;
            boolean header = false;
            while (true) {
                String line = readLine(in);
                if (line == null) {
                    return null;
                }
                if (line.length() == 0) {
                    if (header) {
                        break;
                    }
                    continue;
                }
                header = true;
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    len = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            if (len < 0) {
                return scanJpeg(in);
            }
            byte[] data = new byte[len];
            int off = 0;
            // read may return fewer bytes than asked, so the loop runs until the whole body is in.
            // An end of stream inside a body is an error, not a clean end.
            while (off < len) {
                int n = in.read(data, off, len - off);
                if (n < 0) {
                    throw new IOException("stream cut in a frame");
                }
                off += n;
            }
            return data;
        }

        /** A part without Content-Length: the bytes from SOI to EOI. */
        private byte[] scanJpeg(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            boolean soi = false;
            int prev = -1;
            int c;
            while ((c = in.read()) >= 0) {
                // The 0xFF of the start marker was already consumed as prev, so it is written
                // explicitly before the D8; bytes before the start marker are discarded.
                if (!soi && prev == 0xFF && c == 0xD8) {
                    soi = true;
                    out.write(0xFF);
                }
                if (soi) {
                    out.write(c);
                    // The body ends at the first FF D9 after the start. An end of stream before
                    // that returns null, which the reader treats as the end of the stream.
                    if (prev == 0xFF && c == 0xD9) {
                        return out.toByteArray();
                    }
                }
                prev = c;
            }
            return null;
        }

        private String readLine(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                if (c == '\n') {
                    int n = sb.length();
                    // Lines end at LF and a trailing CR is dropped, so CRLF and LF both work; each
                    // byte becomes one char.
                    return n > 0 && sb.charAt(n - 1) == '\r' ? sb.substring(0, n - 1) : sb.toString();
                }
                sb.append((char) c);
            }
            // A last line without LF is still returned; null comes back only when nothing was read
            // at all.
            return sb.length() > 0 ? sb.toString() : null;
        }
    }
}
