package com.britelix.video;

/**
 * Process-wide video state holder. Created in Application.onCreate, so it starts nothing.
 */
public final class VideoManager {

    private static VideoManager sInstance;

    private VideoManager() {
    }

    /**
     * The instance is made lazily under the class lock, so concurrent first calls still share one
     * instance.
     */
    public static synchronized VideoManager get() {
        if (sInstance == null) {
            sInstance = new VideoManager();
        }
        return sInstance;
    }
}
