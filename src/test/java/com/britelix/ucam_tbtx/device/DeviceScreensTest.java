/*
 * Drives the device tab (TabDeviceFragment hosted in a plain Activity), the mode choice screen and
 * the Wi-Fi mode screen using Robolectric's Wi-Fi shadows, a CameraStandIn and DeviceService.
 * Which screen Enter opens depends on AppPreference's select-first flag and Wi-Fi mode, on the
 * SSID installed by setSsid, and on whether CamWrapper's device list holds a camera. tearDown
 * destroys the service, closes the camera and clears the device list, because CamWrapper is a
 * single shared instance whose entries would otherwise carry over into the next test.
 */
package com.britelix.ucam_tbtx.device;

import static com.britelix.ucam_tbtx.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.ucam_tbtx.AppPreference;
import com.britelix.ucam_tbtx.R;
import com.britelix.ucam_tbtx.TabDeviceFragment;
import com.britelix.ucam_tbtx.device.gpcam.GPCamPreference;
import com.britelix.ucam_tbtx.device.gpcam.GPCamPreviewActivity;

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
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

import standin.camera.CameraStandIn;

/** The device tab's frame, the mode choice and the Wi-Fi mode screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    /**
     * Supplies the sd and frames folders the camera is started with; they are removed after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept in a field so tearDown can close it even when an assertion fails partway; stays null
     * when a test never starts a camera.
     */
    private CameraStandIn cam;
    private ServiceController<DeviceService> svc;
    /**
     * The shadow of this manager is where the tests set scan results, connection info and an
     * add-network failure.
     */
    private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

    @Before
    public void setUp() {
        // this test's application, whatever the start-up thread has done so far
        AppPreference.initUCamPreference(RuntimeEnvironment.getApplication());
        // The Wi-Fi mode screen saves the joined network's name and key in GPCamPreference, so it
        // must be bound to this application before any screen runs.
        GPCamPreference.initPreference(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (svc != null) {
            svc.destroy();
        }
        if (cam != null) {
            cam.close();
        }
        CamWrapper.getComWrapperInstance().clearDeviceList();
    }

    /**
     * Installs a WifiInfo carrying the given SSID as the connection info, which makes the phone
     * appear to be on that network.
     */
    private void setSsid(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Reading the next started intent removes it from the shadow's queue, so each call sees only
     * what was started since the previous one; returns null when nothing was started.
     */
    private static String started(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Taps Enter on the host and returns the class name of the screen it opened.
     */
    private static String enter(Activity host) {
        host.findViewById(R.id.device_enter).performClick();
        return started(host);
    }

    @Test
    public void deviceFrameShowsTheAnnouncedCameraAndOpensTheScreenForTheMode() throws Exception {
        // With select-first off, the Wi-Fi mode decides the route; mode 1 is the value the select
        // screen stores for its access-point choice, as the end of this test shows.
        AppPreference.get().setDeviceSelectFirst(false);
        AppPreference.get().setDevceType(0);
        AppPreference.get().setDevceWifiMode(1);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow adds the fragment synchronously, so its views can be found on the next line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new TabDeviceFragment()).commitNow();
        final TextView status = (TextView) host.findViewById(R.id.net_status_text);
        assertEquals(host.getString(R.string.device_no_connected), status.getText().toString());

        // the camera joins the phone's hotspot and announces itself; the app's service hears it
        cam = CameraStandIn.start("--sd", tmp.newFolder("sd").getPath(), "--frames", tmp.newFolder("frames").getPath(), "--announce");
        svc = Robolectric.buildService(DeviceService.class).create().startCommand(0, 1);
        final String connected = host.getString(R.string.device_connected);
        // Waits up to 10 s of real time for the service to hear the announcement and the tab to
        // switch to connected; Enter then opens the preview.
        waitFor(10000, () -> connected.equals(status.getText().toString()));
        assertEquals(GPCamPreviewActivity.class.getName(), enter(host));

        // Destroying the service and clearing the list removes the camera, so in mode 1 Enter
        // falls back to the access-point mode screen.
        svc.destroy();
        svc = null;
        CamWrapper.getComWrapperInstance().clearDeviceList();
        assertEquals(DeviceWiFiApModeActivity.class.getName(), enter(host));

        // In mode 0 the route follows the current network: on DVR_1234 Enter opens the preview,
        // and on HomeNet it opens the Wi-Fi mode screen.
        AppPreference.get().setDevceWifiMode(0);
        setSsid("DVR_1234");
        assertEquals(GPCamPreviewActivity.class.getName(), enter(host));
        setSsid("HomeNet");
        assertEquals(DeviceWiFiModeActivity.class.getName(), enter(host));

        AppPreference.get().setDeviceSelectFirst(true);
        // Select-first takes precedence over the mode and opens the choice screen.
        assertEquals(DeviceSelectWiFiModeActivity.class.getName(), enter(host));

        Activity select = Robolectric.buildActivity(DeviceSelectWiFiModeActivity.class).setup().get();
        select.findViewById(R.id.device_select_wifiap).performClick();
        assertEquals(1, AppPreference.get().getDevceWifiMode());
        assertEquals(DeviceWiFiApModeActivity.class.getName(), started(select));
        // The choice screen closes itself once it has started the chosen screen.
        assertTrue(select.isFinishing());
        select = Robolectric.buildActivity(DeviceSelectWiFiModeActivity.class).setup().get();
        select.findViewById(R.id.device_select_wifi).performClick();
        assertEquals(0, AppPreference.get().getDevceWifiMode());
        assertEquals(DeviceWiFiModeActivity.class.getName(), started(select));
    }

    @Test
    public void wifiModeListsOnlyCameraNetworksAndSavesTheJoinedOne() throws Exception {
        // Of three scanned networks, the list is expected to keep only DVR_1234 and DVR_5678, in
        // scan order, and to drop HomeNet.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("DVR_1234", "02:00:00:00:00:01", "[WPA2]", -40, 2412),
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:02", "[WPA2]", -30, 2437),
                ShadowScanResult.newInstance("DVR_5678", "02:00:00:00:00:03", "[WPA2]", -50, 2462)));
        Activity act = Robolectric.buildActivity(DeviceWiFiModeActivity.class).setup().get();
        final ListView list = (ListView) act.findViewById(R.id.wifi_list);
        waitFor(10000, () -> list.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("DVR_1234", "DVR_5678"), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        assertEquals(2, list.getAdapter().getCount());

        // populateItems makes the ListView create its rows, so getChildAt(0) returns a real row.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        ((EditText) row.findViewById(R.id.ssidpass)).setText("Tr1pCam-88");
        row.findViewById(R.id.ssidconnect).performClick();
        // After the tap, running the looper alone saves nothing; the name stays empty until the
        // connection info reports the camera's network.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", GPCamPreference.get().getWifiName());
        setSsid("DVR_1234"); // the phone has joined the camera's network
        waitFor(10000, () -> "DVR_1234".equals(GPCamPreference.get().getWifiName()));
        assertEquals("Tr1pCam-88", GPCamPreference.get().getWifiPass());
        assertEquals("Tr1pCam-88", GPCamPreference.get().getGpWiFiPassWord("DVR_1234")); // the key the preview joins with
        assertEquals(GPCamPreviewActivity.class.getName(), started(act));
        // A successful join also switches select-first off.
        assertFalse(AppPreference.get().getDeviceSelectFirst());
    }

    /** Scans one camera network, types its key and taps Connect. */
    private ActivityController<DeviceWiFiModeActivity> connect(String ssid) {
        // The scan holds only the given network, so row 0 is always that network.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:03", "[WPA2]", -50, 2462)));
        ActivityController<DeviceWiFiModeActivity> ctrl = Robolectric.buildActivity(DeviceWiFiModeActivity.class).setup();
        final ListView list = (ListView) ctrl.get().findViewById(R.id.wifi_list);
        waitFor(10000, () -> list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        ((EditText) list.getChildAt(0).findViewById(R.id.ssidpass)).setText("Tr1pCam-88");
        list.getChildAt(0).findViewById(R.id.ssidconnect).performClick();
        // The controller is returned, not the activity, so a caller can move the screen through
        // its lifecycle after the tap.
        return ctrl;
    }

    @Test
    public void joiningAnotherCameraThatNeverAnswersFails() throws Exception {
        // The phone stays on DVR_1234 and adding a network fails, so the join to DVR_5678 never
        // completes; the screen must show the not-connected toast, save nothing and stay open.
        setSsid("DVR_1234");
        shadowOf(wifi).setAddNetworkFailure();
        final Activity act = connect("DVR_5678").get();
        waitFor(() -> act.getString(R.string.ucam_not_connect).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", GPCamPreference.get().getWifiName());
        assertFalse(act.isFinishing());
    }

    @Test
    public void aJoinThatEndsAfterLeavingTheScreenOpensNothing() throws Exception {
        setSsid("HomeNet");
        ActivityController<DeviceWiFiModeActivity> ctrl = connect("DVR_5678");
        // Pausing right after the tap leaves the screen while the join is still running.
        ctrl.pause();
        final long end = System.currentTimeMillis() + 4500; // the join's polls and its 3 s settle
        // The 8000 ms bound is above the 4500 ms target, so the loop ends on the time check rather
        // than timing out, with looper time advancing alongside real time so the join's delayed
        // steps run.
        waitFor(8000, () -> System.currentTimeMillis() > end);
        assertEquals("", GPCamPreference.get().getWifiName());
        assertFalse(ctrl.get().isFinishing());
    }
}
