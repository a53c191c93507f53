/*
 * Plays a video file that is still being written and checks how VideoPlayerView waits for and
 * resumes on new data. Robolectric's ShadowMediaPlayer supplies the duration per path, and the
 * main looper clock is advanced by hand so that playback time passes on demand.
 */
package com.britelix.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs every main-looper task due within the next ms milliseconds of simulated time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A file still being written: running out is no end, growth or ReadCacheFinish plays on. */
    @Test
    public void growingFileWaitsForDataThenPlaysOn() throws Exception {
        File file = tmp.newFile("MOVI0001.avi");
        // The stream stays open so the file is still growing when playback starts.
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[1000]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        Activity activity = Robolectric.setupActivity(Activity.class);
        VideoPlayerView view = new VideoPlayerView(activity);
        view.initVideoView(false);
        final List<Integer> status = new ArrayList<Integer>();
        view.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener() {
            @Override
            public void onStatus(int s, long arg) {
                status.add(s);
            }
        });

        view.downplay(file.getPath(), "video_hwaccel=0;open_datamode=2");
        assertTrue(view.isOpen());
        idle(100);
        assertTrue(view.isPlay());
        // After 2600 ms the 2000 ms of known media has run out; the view stays open, reports
        // reading cache and pauses.
        idle(2500);
        assertTrue(view.isOpen());
        assertTrue(view.IsReadCache());
        assertFalse(view.isPlay());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The new 4000 ms duration and the extra bytes must let playback resume within 600 ms.
        out.write(new byte[1000]);
        out.close();
        idle(600);
        assertFalse(view.IsReadCache());
        assertTrue(view.isPlay());

        // Once ReadCacheFinish is called, the end of the data is a real end.
        view.ReadCacheFinish();
        idle(1000);
        assertTrue(view.isPlay());
        idle(1500);
        // About 4200 ms have now played past the 4000 ms duration, so playback has stopped.
        assertFalse(view.isPlay());
        // Only two status codes reach the listener, 10000 then 10002.
        assertEquals(2, status.size());
        assertEquals(10000, (int) status.get(0));
        assertEquals(10002, (int) status.get(1));
    }
}
