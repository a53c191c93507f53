/*
 * Launches the app from WelcomeActivity against a local CameraStandIn and WebStandIn, then renders
 * what a user would see into a PNG. The web server is reached through the HTTP proxy properties,
 * and the camera through the loopback address stored in GPCamPreference. The activity's decor view
 * is drawn first. The latest dialog, which has its own window, is then drawn centred on top. The
 * finally block clears the proxy properties and stops both servers even when a step fails.
 */
package com.britelix.ucam_tbtx;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.britelix.ucam_tbtx.device.gpcam.GPCamPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import standin.camera.CameraStandIn;
import standin.web.WebStandIn;

/**
 * Starts the app from its launcher with the stand-in camera and web server on 127.0.0.1 and saves
 * the first screen as target/screenshots/first-screen.png (README: "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstScreenRun {
    @Test
    public void launcherShowsTheFirstScreen() throws Exception {
        String sd = Files.createTempDirectory("sd").toString();
        String frames = Files.createTempDirectory("frames").toString();
        CameraStandIn camera;
        try {
            // Default ports are tried first; if they are taken, the camera is restarted with port
            // 0 for both of its ports, which lets the system pick free ones.
            camera = CameraStandIn.start("--sd", sd, "--frames", frames);
        } catch (IOException portsTaken) {
            camera = CameraStandIn.start("--sd", sd, "--frames", frames, "--port", "0", "--http-port", "0");
        }
        WebStandIn web = WebStandIn.start(new File("stubs/standin/web/data"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web.port()));
        try {
            AppPreference.initUCamPreference(RuntimeEnvironment.getApplication());
            GPCamPreference.initPreference(RuntimeEnvironment.getApplication());
            // The device code reads the camera address from GPCamPreference, so loopback sends it
            // to the local camera.
            GPCamPreference.get().setServerAddr("127.0.0.1");
            Activity launcher = Robolectric.setupActivity(WelcomeActivity.class);
            View screen = launcher.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            screen.draw(canvas);
            // This requires WelcomeActivity to have shown a dialog on this first start.
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // The offset centres the dialog: for a 480×800 screen and a 400×300 dialog, the canvas
            // shifts by (40, 250).
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            File png = new File("target/screenshots/first-screen.png");
            // Creates target/screenshots if it does not yet exist.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect here.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("First screen saved to " + png.getAbsolutePath());
            assertTrue(png.length() > 0);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            web.stop();
            camera.close();
        }
    }
}
