package com.britelix.ucam_tbtx.device;

import static com.britelix.ucam_tbtx.TestWaits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.britelix.ucam_tbtx.AppUpdateActivity;
import com.britelix.ucam_tbtx.R;
import com.britelix.ucam_tbtx.device.gpcam.GPCamPreference;
import com.britelix.ucam_tbtx.device.gpcam.GPFWUpgradeActivity;
import com.britelix.utils.MainUtils;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.camera.CameraStandIn;
import standin.web.WebStandIn;

/** App and firmware updates through DeviceService and the upgrade screen, and the GPS tick. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] bin = "firmware image 1.0.2".getBytes(StandardCharsets.UTF_8);
    private File data;
    private WebStandIn web;
    private CameraStandIn cam;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("web");
        new File(data, "files").mkdir();
        write("files/fw.bin", bin);
        write("files/ucam-2.apk", "apk".getBytes(StandardCharsets.UTF_8));
        write("gpcam_firmware.json", "[{\"deviceid\":\"STANDIN01\",\"newversion\":\"1.0.2\",\"file\":\"fw.bin\",\"update\":\"1\"}]".getBytes(StandardCharsets.UTF_8));
        GPCamPreference.initPreference(app);
        GPCamPreference.get().setGpCamDeviceId("STANDIN01");
        GPCamPreference.get().setGpCamVersion("1.0.0");
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        CamWrapper.getComWrapperInstance().setStatusCallback(null);
        CamWrapper.getComWrapperInstance().GPCamDisconnect();
        CamWrapper.m_nModeStatus = 0;
        if (web != null) {
            web.stop();
        }
        if (cam != null) {
            cam.close();
        }
    }

    private void write(String name, byte[] bytes) throws Exception {
        Files.write(new File(data, name).toPath(), bytes);
    }

    private void startWeb(String appUpdate) throws Exception {
        if (web != null) {
            web.stop();
        }
        write("app_update.json", appUpdate.getBytes(StandardCharsets.UTF_8));
        web = WebStandIn.start(data, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web.port()));
    }

    private void connectCamera() throws Exception {
        cam = CameraStandIn.start("--sd", tmp.newFolder().getPath(), "--frames", tmp.newFolder().getPath(),
                "--port", "0", "--http-port", "0", "firmware=1.0.0");
        CamWrapper.getComWrapperInstance().GPCamConnectToDevice("127.0.0.1", cam.getPort());
        for (int i = 0; i < 100 && CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, CamWrapper.getComWrapperInstance().GPCamGetStatus());
    }

    /** Runs a DeviceService check: lets its handler start the worker, waits for that thread, then runs what it posted. */
    private static void runCheck(Runnable check) throws Exception {
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        check.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && !t.isDaemon()) {
                t.join(15000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appUpdateCheckToastsOrForcesTheUpdateScreenOnlyForANewerVersion() throws Exception {
        final DeviceService service = Robolectric.buildService(DeviceService.class).create().get();
        File apk = new File(MainUtils.getUpdatePath(app), "ucam-2.apk");
        Runnable check = new Runnable() {
            public void run() {
                service.checkUpdateApp();
            }
        };

        startWeb("{\"vercode\":1,\"file\":\"ucam-2.apk\",\"force\":1}");
        runCheck(check);
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(service).getNextStartedActivity());
        assertFalse(apk.exists());

        startWeb("{\"vercode\":2,\"file\":\"ucam-2.apk\",\"force\":0}");
        runCheck(check);
        assertEquals(app.getString(R.string.app_has_update), ShadowToast.getTextOfLatestToast());
        assertArrayEquals("apk".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(apk.toPath()));
        assertNull(shadowOf(service).getNextStartedActivity());

        startWeb("{\"vercode\":2,\"file\":\"ucam-2.apk\",\"force\":1}");
        runCheck(check);
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(AppUpdateActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void firmwareCheckDownloadsTheBinAndDropsOneWithAWrongMd5() throws Exception {
        final DeviceService service = Robolectric.buildService(DeviceService.class).create().get();
        Runnable check = new Runnable() {
            public void run() {
                service.checkUpdateGPCam();
            }
        };
        startWeb("{}");
        File folder = new File(MainUtils.getCachePath(app), "gpcamver");
        File json = new File(MainUtils.getCachePath(app), "update_gcam.json");
        folder.mkdirs();
        Files.write(new File(folder, "1.0.2").toPath(), "damaged".getBytes(StandardCharsets.UTF_8));

        runCheck(check);
        assertFalse(folder.exists());
        assertFalse(json.exists());

        runCheck(check);
        assertArrayEquals(bin, Files.readAllBytes(new File(folder, "1.0.2").toPath()));
        assertEquals("1.0.2", GPFWUpgradeActivity.getBinInfo(json.getPath()).newversion);
    }

    @Test
    public void checkNewVersionComparesNumericPartsInOrder() {
        assertTrue(GPFWUpgradeActivity.checkNewVersion("1.0.9", "1.0.10"));
        assertTrue(GPFWUpgradeActivity.checkNewVersion("V1.2", "V2.0"));
        assertTrue(GPFWUpgradeActivity.checkNewVersion("1.0", "1.0.1"));
        assertTrue(GPFWUpgradeActivity.checkNewVersion("", "0.1"));
        assertFalse(GPFWUpgradeActivity.checkNewVersion("1.0.10", "1.0.9"));
        assertFalse(GPFWUpgradeActivity.checkNewVersion("1.0.2", "1.0.2"));
        assertFalse(GPFWUpgradeActivity.checkNewVersion("1.0", "1.0.0"));
        assertFalse(GPFWUpgradeActivity.checkNewVersion("1.0.2", ""));
    }

    @Test
    public void firmwareUpgradeReachesTheCamera() throws Exception {
        startWeb("{}");
        connectCamera();
        ActivityController<GPFWUpgradeActivity> controller = Robolectric.buildActivity(GPFWUpgradeActivity.class).setup();
        final GPFWUpgradeActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.fw_upgrade).isEnabled());

        activity.findViewById(R.id.fw_upgrade).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(app.getString(R.string.gpcam_fw_done), ShadowToast.getTextOfLatestToast());

        final List<byte[]> info = new ArrayList<byte[]>();
        CamWrapper.getComWrapperInstance().setStatusCallback((index, type, mode, id, len, bytes) -> {
            if (type == 2 && mode == 0 && id == 6) {
                info.add(bytes);
            }
        });
        CamWrapper.getComWrapperInstance().GPCamSendGetInformation();
        waitFor(() -> info.size() == 1);
        assertTrue(new String(info.get(0), StandardCharsets.ISO_8859_1).contains("STANDIN01\u00001.0.2\u0000"));
    }

    @Test
    public void gpsTickSendsTheTextOnlyWhileConnectedInMode0() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<DeviceService> controller = Robolectric.buildService(DeviceService.class).create().startCommand(0, 1);
        final List<String> replies = new ArrayList<String>();
        CamWrapper.getComWrapperInstance().setStatusCallback((index, type, mode, id, len, bytes) -> {
            if (type == 2 && (mode == 0xFF && id == 0 || mode == 0 && id == 6)) {
                replies.add(mode == 0 ? "info" : "gps");
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        connectCamera();
        CamWrapper.m_nModeStatus = 2;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        CamWrapper.m_nModeStatus = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Replies come in command order, so this one closes the list.
        CamWrapper.getComWrapperInstance().GPCamSendGetInformation();
        waitFor(() -> replies.contains("info"));
        assertEquals("[gps, info]", replies.toString());
        assertEquals("E000.00.00 N000.00.00 000", cam.getLastGps());
        controller.destroy();
    }

    @Test
    public void updateScreenInstallsTheDownloadedApkOrOffersOnlyExit() throws Exception {
        AppUpdateActivity none = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        assertEquals(app.getString(R.string.app_update_failed), ((TextView) none.findViewById(R.id.update_msg)).getText().toString());
        assertEquals(View.GONE, none.findViewById(R.id.update_install).getVisibility());
        none.findViewById(R.id.update_exit).performClick();
        assertTrue(none.isFinishing());

        Files.write(new File(MainUtils.getUpdatePath(app), "ucam-2.apk").toPath(), bin);
        AppUpdateActivity activity = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        activity.findViewById(R.id.update_install).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File copy = new File(tmp.getRoot(), "copy.apk");
        Files.copy(app.getContentResolver().openInputStream(install.getData()), copy.toPath());
        assertArrayEquals(bin, Files.readAllBytes(copy.toPath()));
    }
}
