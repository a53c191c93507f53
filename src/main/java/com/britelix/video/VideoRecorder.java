/*
 * Muxes already-compressed JPEG frames and raw PCM samples into an MP4 with jcodec, without
 * re-encoding anything. saveMp4Begin opens the file and adds the tracks, and saveMp4Frame appends
 * data from any thread under the object lock. saveMp4Finish detaches the muxer so later frames are
 * dropped, then finishes and closes the file. Frame and finish calls made before a successful
 * begin, or after finish, do nothing.
 */
package com.britelix.video;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Writes JPEG frames (one track, 25 fps) and 16-bit little-endian PCM (a second track) into an MP4 file.
 * No encoding happens, so the bitrates given are unused.
 */
public class VideoRecorder {
    /** saveMp4Frame type of one JPEG video frame. */
    public static final int TYPE_JPEG = 2000000;
    /** saveMp4Frame type of a block of PCM samples. */
    public static final int TYPE_PCM = 3000001;
    /**
     * Each JPEG frame gets timestamp frameNo at timescale 25 with duration 1, so frame 50 sits at
     * 2 s no matter when it arrived.
     */
    private static final int FPS = 25;

    public interface OnProcessListener {
        /** 0: finishing starts (nValue = frame count), 1: progress, 2: done. */
        void onProccess(int nType, int nValue);
    }

    private FileChannelWrapper mChannel;
    private MP4Muxer mMuxer;
    private MuxerTrack mVideoTrack;
    private PCMMP4MuxerTrack mAudioTrack;
    private int mFrameNo;
    private OnProcessListener mListener;

    /**
     * Only the size and, when positive, the sample rate are used. A sample rate of 0 leaves the
     * file without an audio track.
     */
    public synchronized boolean saveMp4Begin(String path, int vBitrate, int width, int height, int aBitrate, int sampleRate, int channels) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        try {
            mChannel = NIOUtils.writableChannel(new File(path));
            mMuxer = MP4Muxer.createMP4MuxerToChannel(mChannel);
            mVideoTrack = mMuxer.addVideoTrack(Codec.JPEG, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.RGB));
            if (sampleRate > 0) {
                // Samples are 16-bit, signed and little-endian (bigEndian false), with the
                // caller's channel count.
                mAudioTrack = mMuxer.addPCMAudioTrack(new AudioFormat(sampleRate, 16, channels, true, false));
            }
            mFrameNo = 0;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            closeChannel();
            return false;
        }
    }

    public void setProcessListener(OnProcessListener l) {
        mListener = l;
    }

    /** Called by the audio and the video thread at once. */
    public synchronized void saveMp4Frame(byte[] data, int len, int type, int width, int height) {
        if (mMuxer == null || data == null || len <= 0) {
            return;
        }
        // The data is copied up to len, so the caller may reuse its buffer once this returns.
        ByteBuffer buf = ByteBuffer.wrap(Arrays.copyOf(data, len));
        try {
            if (type == TYPE_PCM) {
                if (mAudioTrack != null) {
                    mAudioTrack.addSamples(buf);
                }
            } else if (type == TYPE_JPEG) {
                // Every frame is marked a key frame, since each JPEG decodes on its own.
                mVideoTrack.addFrame(Packet.createPacket(buf, mFrameNo, FPS, 1, mFrameNo, Packet.FrameType.KEY, null));
                mFrameNo++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The file is complete when this returns; discard closes it without callbacks (the caller deletes it). */
    public void saveMp4Finish(boolean discard) {
        MP4Muxer muxer;
        int total;
        // Taking the muxer and the count under the lock makes later saveMp4Frame calls see null
        // and return, so nothing is added while finish writes.
        synchronized (this) {
            muxer = mMuxer;
            mMuxer = null;
            total = mFrameNo;
        }
        if (muxer == null) {
            return;
        }
        OnProcessListener l = discard ? null : mListener;
        if (l != null) {
            l.onProccess(0, total);
        }
        if (!discard) {
            try {
                // finish writes the file's track headers and index; discard skips this and only
                // closes the channel.
                muxer.finish();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        closeChannel();
        if (l != null) {
            l.onProccess(2, total);
        }
    }

    private void closeChannel() {
        if (mChannel != null) {
            try {
                mChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mChannel = null;
        }
    }
}
