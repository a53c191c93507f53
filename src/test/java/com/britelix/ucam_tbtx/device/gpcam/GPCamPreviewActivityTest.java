package com.britelix.ucam_tbtx.device.gpcam;

import static com.britelix.ucam_tbtx.TestWaits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.ucam_tbtx.R;
import com.britelix.utils.MainUtils;
import com.britelix.video.ffmpegPlayerView;

import generalplus.com.GPCamLib.CamWrapper;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import standin.camera.CameraStandIn;

/** The live preview against the in-process stand-in camera on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class GPCamPreviewActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Null until connect runs, which is why tearDown checks it; the reconnect test replaces it
     * with a second server started from camArgs.
     */
    private CameraStandIn cam;
    private File sd;
    /**
     * The three JPEGs the camera serves, kept so the player's frame and the recorded clip can be
     * matched byte for byte against them.
     */
    private byte[][] frames = new byte[3][];
    /**
     * Kept after connect so a test can start the camera again with the same SD folder, frames and
     * version code.
     */
    private String[] camArgs;
    private ActivityController<GPCamPreviewActivity> ctrl;
    private GPCamPreviewActivity act;

    @Before
    public void setUp() {
        GPCamPreference.initPreference(RuntimeEnvironment.getApplication());
        GPCamPreference.get().setServerAddr("127.0.0.1");
    }

    @After
    public void tearDown() {
        // Null in a test that failed before building the activity.
        if (ctrl != null) {
            ctrl.pause().stop().destroy();
        }
        // The wrapper is shared by every test, so it is disconnected and its status cleared only
        // after the activity is gone, leaving the next test a fresh connection state.
        CamWrapper.getComWrapperInstance().GPCamDisconnect();
        CamWrapper.getComWrapperInstance().clearStatus();
        if (cam != null) {
            cam.close();
        }
    }

    /**
     * Encodes a 64x48 JPEG filled with one colour; Color(int) reads red from bits 16 to 23, green
     * from 8 to 15 and blue from 0 to 7, so 0xFF is blue, 0xFF00 green and 0xFF0000 red.
     */
    static byte[] jpeg(int rgb) throws Exception {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 64, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Starts the camera (three frames, an SD card, a Menu.json) and opens the preview until it plays. */
    private ffmpegPlayerView connect(String vercode) throws Exception {
        sd = tmp.newFolder("sd");
        File dir = tmp.newFolder("frames");
        for (int i = 0; i < frames.length; i++) {
            // For i = 0, 1 and 2 the shift gives 0xFF, 0xFF00 and 0xFF0000, three different
            // colours, so the three files differ and a match tells which frame arrived.
            frames[i] = jpeg(0xFF << (8 * i));
            Files.write(new File(dir, "f" + i + ".jpg").toPath(), frames[i]);
        }
        // An empty properties file whose path is passed to the camera as --info.
        File info = tmp.newFile("cam.properties");
        // One Resolution setting with value 0 and options 1080P and 720P, written to the temporary
        // root; the settings test expects option 1 to read back as 720P.
        Files.write(new File(tmp.getRoot(), "Menu.json").toPath(), ("{\"settings\":[{\"id\":1,\"name\":\"Resolution\","
                + "\"value\":0,\"options\":[\"1080P\",\"720P\"]}]}").getBytes(StandardCharsets.UTF_8));
        // The last argument carries the caller's vercode; the Files button test passes a non-zero
        // one.
        camArgs = new String[]{"--sd", sd.getPath(), "--frames", dir.getPath(), "--info", info.getPath(), "vercode=" + vercode};
        cam = CameraStandIn.start(camArgs);
        ctrl = Robolectric.buildActivity(GPCamPreviewActivity.class).setup();
        act = ctrl.get();
        return waitForPreview();
    }

    private ffmpegPlayerView waitForPreview() throws Exception {
        final ffmpegPlayerView player = (ffmpegPlayerView) act.findViewById(R.id.video_view);
        // All three must hold together: the player playing, the activity's ready flag, and the
        // connect button hidden; 15 s bounds the wait.
        waitFor(15000, () -> player.isPlay() && act.isVideoReady()
                && act.findViewById(R.id.gpcam_connect_buttom).getVisibility() == View.GONE);
        return player;
    }

    private File waitForAlbumFile(final String ext) throws Exception {
        // The app's album folder, taken from MainUtils so it matches where the activity saves.
        final File album = new File(MainUtils.getMediaDataPath(act));
        // Waits for exactly one file with the extension, so a second copy or a stray file keeps it
        // waiting until the timeout.
        waitFor(15000, () -> album.list((d, n) -> n.endsWith(ext)).length == 1);
        return album.listFiles((d, n) -> n.endsWith(ext))[0];
    }

    /**
     * Plain search for the first offset where part occurs in data, or -1; the bound i +
     * part.length <= data.length stops before a match could run past the end. For data {1,2,3,2,3}
     * and part {2,3} it returns 1.
     */
    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    @Test
    public void previewConnectsAndShowsTheCameraFrames() throws Exception {
        final ffmpegPlayerView player = connect("0");
        // 640 x 480 bytes of room, far more than a 64x48 JPEG of one colour needs.
        final byte[] buf = new byte[640 * 480];
        final int[] wht = new int[3];
        final int[] len = new int[1];
        // The loop goes on while getVideoData returns 0 or less; the one-slot array keeps the
        // returned length for use after the lambda.
        waitFor(5000, () -> (len[0] = player.getVideoData(buf, wht)) > 0);
        byte[] got = Arrays.copyOf(buf, len[0]);
        // The bytes must equal one of the served JPEGs exactly, so the frame reaches the player
        // without being re-encoded.
        assertTrue(Arrays.equals(got, frames[0]) || Arrays.equals(got, frames[1]) || Arrays.equals(got, frames[2]));
        // The first two slots carry the frame's width and height, 64 and 48; the third is expected
        // to be 0.
        assertArrayEquals(new int[]{64, 48, 0}, wht);
        assertEquals("127.0.0.1", GPCamPreference.get().getServerAddr());
    }

    @Test
    public void pausedPreviewLetsTheScreenSleepAndStopsPolling() throws Exception {
        connect("0");
        // Pause alone must release the wake lock that kept the screen on.
        ctrl.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A second camera appears while paused; after 3 s of idled main-looper time the switch
        // button is still hidden, so the device list is not being polled.
        CamWrapper.getComWrapperInstance().addToDeviceList("02:00:00:00:00:02", "127.0.0.2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, act.findViewById(R.id.gpcam_switch_ll).getVisibility());
        // Cleared before resume so the added entry does not show up after resume or in a later
        // test.
        CamWrapper.getComWrapperInstance().clearDeviceList();
        ctrl.resume();
        // Resume takes a wake lock again; getLatestWakeLock returns the newest one created.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void takePhotoCopiesTheCapturedJpegToTheAlbum() throws Exception {
        connect("0");
        act.findViewById(R.id.gpcam_takepicture_ll).performClick();
        File photo = waitForAlbumFile(".jpg");
        // The capture lands on the camera's SD folder under a PICT name; exactly one must exist
        // and the album copy must match it byte for byte.
        File[] pict = sd.listFiles((d, n) -> n.startsWith("PICT"));
        assertEquals(1, pict.length);
        assertArrayEquals(Files.readAllBytes(pict[0].toPath()), Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void recordedClipIsAnMp4OfTheFrames() throws Exception {
        // This source sets the pace of Robolectric's AudioRecord: each read sleeps like a real
        // microphone and reports all n bytes read, or 0 when interrupted.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                // At 88200 bytes a second, a 4410-byte read sleeps 50 ms.
                try {
                    Thread.sleep(n * 1000L / 88200); // a microphone's pace: 44.1 kHz, 16-bit mono
                } catch (InterruptedException e) {
                    return 0;
                }
                return n;
            }
        });
        connect("0");
        act.findViewById(R.id.gpcam_takevideo_ll).performClick();
        // Recording starts after the click in its own time, so the flag is polled.
        waitFor(5000, () -> act.isRecord());
        long end = System.currentTimeMillis() + 5500; // more than 100 frames of 40 ms, the shortest clip kept
        // Used as a timed wait; the 8 s limit leaves room over the 5.5 s target.
        waitFor(8000, () -> System.currentTimeMillis() > end);
        // The record button stays selected for as long as the recording runs.
        assertTrue(act.findViewById(R.id.gpcam_takevideo).isSelected());
        act.findViewById(R.id.gpcam_takevideo_ll).performClick();
        File clip = waitForAlbumFile(".mp4");
        // The file can appear before the writer finishes, so its bytes are read only once
        // recording has ended.
        waitFor(10000, () -> !act.isRecord());
        byte[] mp4 = Files.readAllBytes(clip.toPath());
        // mjpg and sowt are the QuickTime codec tags for Motion JPEG video and little-endian PCM
        // audio; both must appear after offset 0.
        assertTrue(indexOf(mp4, "mjpg".getBytes()) > 0 && indexOf(mp4, "sowt".getBytes()) > 0);
        // At least one served JPEG must be stored unchanged inside the clip.
        assertTrue(indexOf(mp4, frames[0]) > 0 || indexOf(mp4, frames[1]) > 0 || indexOf(mp4, frames[2]) > 0);
    }

    @Test
    public void filesButtonOpensTheBrowserTheFirmwareSelects() throws Exception {
        // With this vercode the Files button opens the timeline browser.
        connect("11670001");
        act.findViewById(R.id.gpcam_file_enter_ll).performClick();
        assertEquals(GpCamFileTimeActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // Setting the static field directly makes the same button open the file list browser,
        // without reconnecting.
        CamWrapper.m_iVercode = 0;
        act.findViewById(R.id.gpcam_file_enter_ll).performClick();
        assertEquals(GpCamFileDownPlayActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsChangeAValueOnTheCamera() throws Exception {
        connect("0");
        // Settings opens by intent; the test builds that activity from the recorded intent itself,
        // pausing the preview first as a real switch of screens would.
        act.findViewById(R.id.gpcam_settings_ll).performClick();
        Intent intent = shadowOf(act).getNextStartedActivity();
        ctrl.pause();
        ActivityController<GPCamSettingsActivity> sc = Robolectric.buildActivity(GPCamSettingsActivity.class, intent).setup();
        final ListView list = (ListView) sc.get().findViewById(R.id.settings_list);
        // Three rows are expected once the settings have loaded.
        waitFor(10000, () -> list.getAdapter().getCount() == 3);
        // Row 0 is Resolution; option 1 of its dialog is 720P, which must come back as the row's
        // value.
        shadowOf(list).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(10000, () -> "720P".equals(value(list, 0)));
        sc.pause().stop().destroy();

        // a fresh screen reads the settings back from the camera
        new File(MainUtils.getCacheVideoPath(act), "Menu.json").delete();
        // The cached Menu.json was deleted just above, so this second screen has no local copy,
        // and reading 720P shows the change was stored on the camera.
        sc = Robolectric.buildActivity(GPCamSettingsActivity.class, intent).setup();
        final ListView list2 = (ListView) sc.get().findViewById(R.id.settings_list);
        waitFor(10000, () -> list2.getAdapter().getCount() == 3 && "720P".equals(value(list2, 0)));

        // the ADAS row returns to the preview, which shows the calibration line and its hint
        shadowOf(list2).performItemClick(1);
        // Tapping row 1 finishes the settings screen at once.
        assertTrue(sc.get().isFinishing());
        ctrl.resume();
        // Idling lets the resumed preview run its posted work before the overlay and the hint
        // dialog are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, act.findViewById(R.id.adas_just).getVisibility());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        sc.pause().stop().destroy();
    }

    /**
     * Binds a fresh row view from the adapter and reads its value text, so the result follows the
     * adapter's data, not a view on screen.
     */
    private static String value(ListView list, int row) {
        View v = list.getAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(R.id.settings_value)).getText().toString();
    }

    @Test
    public void connectButtonReconnectsWhenTheCameraIsBack() throws Exception {
        connect("0");
        // Closing the server drops the connection; the preview must show its connect button within
        // 15 s.
        cam.close();
        waitFor(15000, () -> act.findViewById(R.id.gpcam_connect_buttom).getVisibility() == View.VISIBLE);
        // Idling runs layout, so the button's width is measured before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.findViewById(R.id.gpcam_connect_buttom).getWidth() > 0); // seen without its text outside Chinese
        // A new server with the same arguments plus a click on the button must bring the preview
        // back to playing.
        cam = CameraStandIn.start(camArgs);
        act.findViewById(R.id.gpcam_connect_buttom).performClick();
        waitForPreview();
    }

    /** Connects, lists more cameras beside the connected one and taps Switch. */
    private void switchWith(int others) throws Exception {
        connect("0");
        for (int i = 2; i < 2 + others; i++) {
            CamWrapper.getComWrapperInstance().addToDeviceList("02:00:00:00:00:0" + i, "127.0.0." + i);
        }
        // The test waits for the switch button to show before clicking it.
        waitFor(5000, () -> act.findViewById(R.id.gpcam_switch_ll).getVisibility() == View.VISIBLE);
        act.findViewById(R.id.gpcam_switch_ll).performClick();
    }

    @Test
    public void switchGoesToTheOtherCamerasAddress() throws Exception {
        // With a single other camera, Switch goes straight to it, and its address shows up in
        // CamWrapper.m_StreamingIp.
        switchWith(1);
        waitFor(15000, () -> "127.0.0.2".equals(CamWrapper.m_StreamingIp));
    }

    @Test
    public void cameraPickedFromTheListIsConnectedAtItsAddress() throws Exception {
        switchWith(2);
        // With two others a chooser dialog lists them; populateItems creates the row views so they
        // can be searched by name.
        ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_list);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("02:00:00:00:00:03".equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                // Clicks the row named ...03, which must lead to a connection to 127.0.0.3.
                shadowOf(list).performItemClick(i);
            }
        }
        waitFor(15000, () -> "127.0.0.3".equals(CamWrapper.m_StreamingIp));
    }

    @Test
    public void noCameraShowsTheHotspotHelpAndForgetsTheAddress() throws Exception {
        ctrl = Robolectric.buildActivity(GPCamPreviewActivity.class).setup();
        act = ctrl.get();
        waitFor(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(act.getString(R.string.device_lookwifiap), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        // The failed connection clears the saved address.
        assertEquals("", GPCamPreference.get().getServerAddr());
        assertEquals(View.VISIBLE, act.findViewById(R.id.gpcam_connect_buttom).getVisibility());
    }
}
