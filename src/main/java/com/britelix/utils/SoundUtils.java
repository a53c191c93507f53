package com.britelix.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Short beep for the start and stop of recording, made by a ToneGenerator (no sound file).
 */
public class SoundUtils {

    private static final SoundUtils sInstance = new SoundUtils();

    private ToneGenerator mTone;

    private SoundUtils() {
    }

    /** Nothing to load ahead: the start-up's reloadSound makes the tone generator. */
    public static void initSoundUtils(Context appCtx) {
    }

    /** Never null; plays nothing until the tone generator exists. */
    public static SoundUtils get() {
        return sInstance;
    }

    /**
     * Releases the old generator before making a new one, so only one native generator is held at
     * a time.
     */
    public synchronized void reloadSound() {
        try {
            if (mTone != null) {
                mTone.release();
            }
            // Plays on the music stream at half the maximum volume. If construction throws, mTone
            // stays null and play_d stays silent instead of failing.
            mTone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME / 2);
        } catch (RuntimeException e) {
            mTone = null;
        }
    }

    /**
     * This is synchronized with reloadSound, so it never starts a tone on a generator that is
     * being released. Each call gives one 150 ms beep.
     */
    public synchronized void play_d() {
        try {
            if (mTone != null) {
                mTone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            }
        } catch (RuntimeException e) {
            // no audio now; skip the beep
        }
    }
}
