/*
 * Tests GpCamFileTimeActivity with the helpers of GpCamFileDownPlayActivityTest. Clips are placed
 * a given number of minutes from the timeline's current time, then the shared CamWrapper is
 * connected to a CameraStandIn server over that SD folder. The centre is read from the TLView of
 * the created but not yet started activity, and the clips and connection are set up before start
 * and resume. tearDown destroys the screen, detaches the callback, disconnects and clears the
 * wrapper, and closes the server.
 */
package com.britelix.ucam_tbtx.device.gpcam;

import static com.britelix.ucam_tbtx.device.gpcam.GpCamFileDownPlayActivityTest.clip;
import static com.britelix.ucam_tbtx.device.gpcam.GpCamFileDownPlayActivityTest.connect;
import static com.britelix.ucam_tbtx.device.gpcam.GpCamFileDownPlayActivityTest.menu;
import static com.britelix.ucam_tbtx.device.gpcam.GpCamFileDownPlayActivityTest.streamSlowly;
import static com.britelix.ucam_tbtx.TestWaits.waitForClockAhead;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.britelix.ucam_tbtx.AppPreference;
import com.britelix.ucam_tbtx.R;
import com.britelix.utils.MainUtils;
import com.britelix.view.TLView;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.camera.CameraStandIn;

/** The timeline screen against the in-process stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class GpCamFileTimeActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraStandIn cam;
    private ActivityController<GpCamFileTimeActivity> controller;

    @After
    public void tearDown() {
        // Every test calls start, so controller and cam are set by the time this runs.
        controller.pause().stop().destroy();
        CamWrapper cw = CamWrapper.getComWrapperInstance();
        cw.setStatusCallback(null);
        cw.GPCamDisconnect();
        cw.clearStatus();
        cam.close();
    }

    /** Starts the screen with clips on the SD card at these minutes from the timeline's centre. */
    private GpCamFileTimeActivity start(File sd, int... minutes) throws Exception {
        AppPreference.initUCamPreference(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(GpCamFileTimeActivity.class).create();
        // Current timeline time rounded down to a whole minute: 10:42:30 becomes 10:42:00.
        long centre = ((TLView) controller.get().findViewById(R.id.TLView)).getCurrentTime() / 60000 * 60000;
        for (int i = 0; i < minutes.length; i++) {
            // Clip i + 1 is named MOVI000 followed by i + 1 and placed minutes[i] minutes from the
            // centre; the names keep this width for up to nine clips.
            clip(sd, "MOVI000" + (i + 1) + ".avi", minutes[i], centre);
        }
        cam = connect(sd, tmp.newFolder("frames"));
        // The screen starts and resumes only after the clips and the connection exist.
        return controller.start().resume().visible().get();
    }

    /** The files around the centre; one of them, cached, still plays after a pause. */
    @Test
    public void showsTheFilesAroundTheCentreAndPlaysOneAfterAPause() throws Exception {
        File sd = tmp.newFolder("sd");
        // Clips sit at -30, +1, +3 and +20 minutes; only those at +1 and +3, MOVI0002 and
        // MOVI0003, are expected in the grid.
        GpCamFileTimeActivity a = start(sd, -30, 1, 3, 20);
        final GridView grid = (GridView) a.findViewById(R.id.file_grid);
        waitForClockAhead(() -> grid.getCount() == 2);
        GPCamFileListAdapter adapter = (GPCamFileListAdapter) grid.getAdapter();
        assertEquals("MOVI0002.avi", adapter.getItem(0).mName);
        assertEquals("MOVI0003.avi", adapter.getItem(1).mName);
        // the screen asks for the file times 100 ms after the range, stopping what plays: let that pass first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        File cached = new File(MainUtils.getCacheVideoPath(a), "MOVI0002.avi");
        Files.copy(new File(sd, "MOVI0002.avi").toPath(), cached.toPath());
        // Same modification time as the clip on the SD card.
        cached.setLastModified(new File(sd, "MOVI0002.avi").lastModified());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Paused and resumed before the tap, so the clip plays after a pause.
        controller.pause().resume();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The download overlay must show once the cached clip plays.
        waitForClockAhead(() -> a.findViewById(R.id.playview_dowanload).getVisibility() == View.VISIBLE);
    }

    /** A clip whose transfer ends before the player knows its length still plays to its end. */
    @Test
    public void streamedClipPlaysToItsEnd() throws Exception {
        File sd = tmp.newFolder("sd");
        GpCamFileTimeActivity a = start(sd, 1);
        streamSlowly(new File(sd, "MOVI0001.avi")); // before the screen asks for the file list
        final GridView grid = (GridView) a.findViewById(R.id.file_grid);
        // One clip, one minute after the centre.
        waitForClockAhead(() -> grid.getCount() == 1);
        // Lets the delayed request for the file times pass before tapping, as in the test above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        final SeekBar seek = (SeekBar) a.findViewById(R.id.video_seekbar);
        // Progress 100 means playback reached the end, though the player prepared 2 s late.
        waitForClockAhead(() -> seek.getProgress() == 100);
    }

    @Test
    public void deleteConfirmedRightBeforeLeavingStillGoesThrough() throws Exception {
        File sd = tmp.newFolder("sd");
        GpCamFileTimeActivity a = start(sd, 1);
        final GridView grid = (GridView) a.findViewById(R.id.file_grid);
        waitForClockAhead(() -> grid.getCount() == 1);
        // Position 2 in the menu dialog is Delete, the same as MENU_DELETE in the file list tests.
        menu(grid, 0, 2, true); // Delete, then OK
        controller.pause();
        waitForClockAhead(() -> !new File(sd, "MOVI0001.avi").exists());
        // Resumed again so tearDown's pause follows a resumed activity.
        controller.resume();
    }

    /** A camera without its SD folder shows "no files". */
    @Test
    public void showsNoFilesWithoutAnSdCard() throws Exception {
        // No minutes are given, so no clip is written and nosd is never created.
        final GpCamFileTimeActivity a = start(new File(tmp.getRoot(), "nosd"));
        waitForClockAhead(() -> a.findViewById(R.id.file_nofile).getVisibility() == View.VISIBLE);
    }
}
