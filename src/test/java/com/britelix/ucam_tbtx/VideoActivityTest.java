/*
 * Checks that VideoActivity, given a "url" extra, finishes for an empty or unopenable address and
 * plays a known address until its end. Every test goes through start, which builds the activity
 * with the extra, runs it up to resumed and then advances the main looper 200 ms so the activity's
 * posted steps run before the checks.
 */
package com.britelix.ucam_tbtx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.britelix.video.VideoPlayerView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Before
    public void setUp() {
        // Binds AppPreference to this test's application before any activity reads it.
        AppPreference.initUCamPreference(RuntimeEnvironment.getApplication());
    }

    private VideoActivity start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
        intent.putExtra("url", url);
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // 200 ms of looper time lets work the activity posts after setup run before the caller
        // checks isFinishing or the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }

    @Test
    public void finishesOnEmptyUrl() {
        assertTrue(start("").isFinishing());
    }

    @Test
    public void playsTheUrlAndFinishesAtItsEnd() {
        String url = "http://127.0.0.1/guide.mp4";
        // Registers a 3000 ms clip for this address with ShadowMediaPlayer; the second argument is
        // the preparation delay, 0, so preparing completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        VideoActivity activity = start(url);
        VideoPlayerView player = (VideoPlayerView) activity.findViewById(R.id.video);
        assertTrue(player.isPlay());
        assertFalse(activity.isFinishing());
        // Four seconds of looper time runs past the 3000 ms clip's end, so completion has fired
        // and the activity is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishesWhenTheUrlCannotBeOpened() {
        // No media info is registered for this address, so ShadowMediaPlayer cannot open it and
        // the activity is expected to finish.
        assertTrue(start("http://127.0.0.1/missing.mp4").isFinishing());
    }
}
