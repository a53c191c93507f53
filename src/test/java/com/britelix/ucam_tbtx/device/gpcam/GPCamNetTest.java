/*
 * Starts a CameraStandIn that announces itself with a given mac, runs GPCamNet's datagram server
 * twice in a row, and waits until CamWrapper's device list maps that mac to 127.0.0.1. It then
 * stops the server and retries binding a new socket to port 8080 until one succeeds, which shows
 * the listener has released the port. The finally block stops the server again and closes the
 * camera, so an assertion failure leaves neither running. The Config swaps in a plain Application,
 * so the app's own application class is not created for this test.
 */
package com.britelix.ucam_tbtx.device.gpcam;

import static com.britelix.ucam_tbtx.TestWaits.waitFor;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.DatagramSocket;
import java.net.SocketException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import generalplus.com.GPCamLib.CamWrapper;
import standin.camera.CameraStandIn;

/** GPCamNet's UDP listener (port 8080) puts the announcing stand-in camera into the device list; stop frees the port. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GPCamNetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void addsAnnouncingCameraToDeviceList() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        CameraStandIn cam = CameraStandIn.start("--sd", tmp.newFolder("sd").getPath(), "--frames",
                tmp.newFolder("frames").getPath(), "--port", "0", "--http-port", "0", "--announce", "mac=0a:0b:0c:0d:0e:0f");
        GPCamNet net = new GPCamNet(ctx);
        try {
            net.startDatagramServer();
            // The second start must not stop the announced camera from reaching the device list.
            net.startDatagramServer(); // the Wi-Fi broadcast right behind the watchdog's start
            waitFor(() -> "127.0.0.1".equals(CamWrapper.getComWrapperInstance().getDeviceList().get("0a:0b:0c:0d:0e:0f")));
            net.stopDatagramServer();
            // Each attempt binds port 8080 and closes it again right away; a SocketException means
            // the port is still held, so waitFor retries until it times out.
            waitFor(() -> { // no listener is left on the port
                try (DatagramSocket free = new DatagramSocket(8080)) {
                    return true;
                } catch (SocketException e) {
                    return false;
                }
            });
        } finally {
            // Runs again here so the server is also stopped when an assertion above fails before
            // the first stop.
            net.stopDatagramServer();
            cam.close();
        }
    }
}
