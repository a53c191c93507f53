/*
 * Tests GpCamFileDownPlayActivity against a CameraStandIn server whose SD folder holds two clips
 * written by clip, set an hour before now. setUp starts the server on free ports and connects the
 * shared CamWrapper to it before any activity exists, pointing downloads at the app's cache
 * folder; open then builds the activity and waits for the two rows. The static helpers clip,
 * streamSlowly, connect and menu are also used by the timeline screen's tests. tearDown destroys
 * the activity, then detaches the callback, disconnects and clears the wrapper, and closes the
 * server last.
 */
package com.britelix.ucam_tbtx.device.gpcam;

import static com.britelix.ucam_tbtx.TestWaits.waitForClockAhead;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.britelix.ucam_tbtx.AppPreference;
import com.britelix.ucam_tbtx.R;
import com.britelix.utils.MainUtils;
import com.britelix.view.TimelineLayout;

import generalplus.com.GPCamLib.CamWrapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.camera.CameraStandIn;

/** The file list screen against the in-process stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class GpCamFileDownPlayActivityTest {

    /**
     * Positions of Download, Delete and Lock in a row's context menu, passed as list positions
     * when clicking in the menu dialog.
     */
    private static final int MENU_DOWN = 1, MENU_DELETE = 2, MENU_LOCK = 3;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The process-wide wrapper; its state carries over between tests unless tearDown resets it.
     */
    private final CamWrapper cw = CamWrapper.getComWrapperInstance();
    private CameraStandIn cam;
    private ActivityController<GpCamFileDownPlayActivity> controller;
    private File sd;
    /**
     * A whole minute one hour before the test began; clip times count from it.
     */
    private long t0;

    /** A clip on the SD card: a JPEG (its thumbnail) inside filler, at t0 plus n minutes. */
    static File clip(File dir, String name, int n, long t0) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // 3000 + n bytes, so MOVI0001 is 3001 bytes and MOVI0002 is 3002.
        byte[] b = new byte[3000 + n];
        for (int i = 0; i < b.length; i++) {
            // Filler values run from 1 to 200 and are never 0; for n = 1 the first bytes are 2, 9
            // and 16.
            b[i] = (byte) (1 + (i * 7 + n) % 200);
        }
        System.arraycopy(jpeg.toByteArray(), 0, b, 100, jpeg.size());
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), b);
        // n minutes after t0: for n = 2 that is t0 + 120000 ms.
        f.setLastModified(t0 + n * 60000L);
        return f;
    }

    /** Makes a clip take several transfer chunks and the player prepare only after the transfer. */
    static void streamSlowly(File onSd) throws Exception {
        // Writing the file resets its modification time, so the time is saved here and put back
        // afterwards to keep the clip at its place.
        long time = onSd.lastModified();
        // 200 KiB of zeros replace the clip's content.
        Files.write(onSd.toPath(), new byte[200 * 1024]);
        onSd.setLastModified(time);
        // MediaInfo(5000, 2000) gives a 5000 ms duration and a 2000 ms preparation delay, keyed on
        // the path where the download lands in the cache folder.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MainUtils.getCacheVideoPath(RuntimeEnvironment.getApplication())
                + "/" + onSd.getName()), new ShadowMediaPlayer.MediaInfo(5000, 2000));
    }

    static CameraStandIn connect(File sd, File frames) throws Exception {
        // Port 0 for both servers lets the system pick free ports; getPort reports the one the
        // wrapper connects to.
        CameraStandIn cam = CameraStandIn.start("--sd", sd.getPath(), "--frames", frames.getPath(),
                "--port", "0", "--http-port", "0");
        final CamWrapper cw = CamWrapper.getComWrapperInstance();
        cw.GPCamConnectToDevice("127.0.0.1", cam.getPort());
        // Waits until the wrapper reports status 2 before the download path is set.
        waitForClockAhead(() -> cw.GPCamGetStatus() == 2);
        cw.SetGPCamSetDownloadPath(MainUtils.getCacheVideoPath(RuntimeEnvironment.getApplication()));
        return cam;
    }

    @Before
    public void setUp() throws Exception {
        AppPreference.initUCamPreference(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sd = tmp.newFolder("sd");
        // Rounds now down to a whole minute and goes back an hour: at 12:34:56 this gives
        // 11:34:00, so the clips fall at 11:35 and 11:36.
        t0 = System.currentTimeMillis() / 60000 * 60000 - 3600000;
        clip(sd, "MOVI0001.avi", 1, t0);
        clip(sd, "MOVI0002.avi", 2, t0);
        cam = connect(sd, tmp.newFolder("frames"));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The status callback is cleared before disconnecting, so the next test starts without
        // one.
        cw.setStatusCallback(null);
        cw.GPCamDisconnect();
        cw.clearStatus();
        cam.close();
    }

    private GpCamFileDownPlayActivity open() throws Exception {
        controller = Robolectric.buildActivity(GpCamFileDownPlayActivity.class);
        final GpCamFileDownPlayActivity a = controller.setup().get();
        // Two rows mean the file list from the camera has arrived.
        waitForClockAhead(() -> list(a).getCount() == 2);
        return a;
    }

    private static ListView list(GpCamFileDownPlayActivity a) {
        return (ListView) a.findViewById(R.id.file_listview);
    }

    /** Long-presses a row and picks an item of its context menu, then OK in the asking dialog. */
    static void menu(AbsListView list, int row, int item, boolean ask) {
        // Long-presses the row's view; the context menu then appears as an AlertDialog whose list
        // is clicked at position item.
        list.showContextMenuForChild(list.getChildAt(row));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        if (ask) {
            // dialog_bt2 is the OK button of the confirmation dialog.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bt2).performClick();
        }
    }

    @Test
    public void listFillsFromTheSdFolder() throws Exception {
        GpCamFileDownPlayActivity a = open();
        GPCamFileListAdapter adapter = (GPCamFileListAdapter) list(a).getAdapter();
        // Rows come in name order, MOVI0001 then MOVI0002.
        assertEquals("MOVI0001.avi", adapter.getItem(0).mName);
        assertEquals("MOVI0002.avi", adapter.getItem(1).mName);
        assertTrue(((TimelineLayout) a.findViewById(R.id.timeline_layout)).getChildCount() > 0);
    }

    @Test
    public void downloadLandsInTheAlbumWithTheSdBytes() throws Exception {
        GpCamFileDownPlayActivity a = open();
        menu(list(a), 1, MENU_DOWN, true);
        final File album = new File(MainUtils.getMediaDataPath(app), "MOVI0002.avi");
        // Waits until the album copy reaches the SD file's size, 3002 bytes for MOVI0002, before
        // comparing bytes.
        waitForClockAhead(() -> album.length() == new File(sd, "MOVI0002.avi").length());
        assertArrayEquals(Files.readAllBytes(new File(sd, "MOVI0002.avi").toPath()),
                Files.readAllBytes(album.toPath()));
    }

    @Test
    public void deleteRemovesTheFileOnTheCameraAndLockRenamesIt() throws Exception {
        GpCamFileDownPlayActivity a = open();
        // Lock asks for no confirmation and renames MOVI0002 to LOCK0002 on the camera.
        menu(list(a), 1, MENU_LOCK, false);
        waitForClockAhead(() -> new File(sd, "LOCK0002.avi").isFile());
        menu(list(a), 0, MENU_DELETE, true);
        waitForClockAhead(() -> !new File(sd, "MOVI0001.avi").exists());
        // Only the locked clip remains in the list.
        assertEquals(1, list(a).getCount());
    }

    @Test
    public void deleteConfirmedRightBeforeLeavingStillGoesThrough() throws Exception {
        GpCamFileDownPlayActivity a = open();
        menu(list(a), 0, MENU_DELETE, true);
        // Pausing right after OK must not stop the delete already under way.
        controller.pause();
        waitForClockAhead(() -> !new File(sd, "MOVI0001.avi").exists());
        // Resumed again so tearDown's pause follows a resumed activity.
        controller.resume();
    }

    @Test
    public void aListGivenBeforeTheThumbnailsStartIsTaken() {
        // An adapter built directly, with no activity or camera, takes a list at once.
        GPCamFileListAdapter adapter = new GPCamFileListAdapter(app, 0);
        adapter.addFiles(new ArrayList<GPCamFileListItem>(Arrays.asList(new GPCamFileListItem())));
        assertEquals(1, adapter.getCount());
    }

    /** A clip whose transfer ends before the player knows its length still plays to its end. */
    @Test
    public void streamedClipPlaysToItsEnd() throws Exception {
        streamSlowly(new File(sd, "MOVI0002.avi"));
        GpCamFileDownPlayActivity a = open();
        // Tapping row 1, MOVI0002, starts the slowly streamed playback; progress 100 means it
        // reached the end.
        list(a).performItemClick(list(a).getChildAt(1), 1, 1);
        final SeekBar seek = (SeekBar) a.findViewById(R.id.video_seekbar);
        waitForClockAhead(() -> seek.getProgress() == 100);
    }

    /** The player's events after a pause, and Download over a cached clip. */
    @Test
    public void cachedClipPlaysAfterPauseAndItsOverlayDownloadsIt() throws Exception {
        File cached = new File(MainUtils.getCacheVideoPath(app), "MOVI0001.avi");
        // The cache holds MOVI0001 with the same bytes and time, t0 + 60000, as the copy on the SD
        // card.
        Files.copy(new File(sd, "MOVI0001.avi").toPath(), cached.toPath());
        cached.setLastModified(t0 + 60000L);
        // No preparation delay, so this clip prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        GpCamFileDownPlayActivity a = open();
        // Paused and resumed before playing, so the player is used after a pause.
        controller.pause().resume();
        // Waits until no dialog shows, either because none was made or the last one closed.
        waitForClockAhead(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        list(a).performItemClick(list(a).getChildAt(0), 0, 0);
        // 200 ms of looper time lets the player prepare and the overlay appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View download = a.findViewById(R.id.playview_dowanload);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        // OK in the confirmation; the album copy must then reach the cached file's length.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bt2).performClick();
        final File album = new File(MainUtils.getMediaDataPath(app), "MOVI0001.avi");
        waitForClockAhead(() -> album.length() == cached.length());
    }
}
