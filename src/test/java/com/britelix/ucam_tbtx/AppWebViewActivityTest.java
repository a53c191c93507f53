/*
 * Opens AppWebViewActivity with different "viewtype" extras: 0 makes it finish, 5 sets the title
 * and page, and with the server down it shows a toast and finishes. Each test starts a WebStandIn
 * server on a free port. It also points the JVM's HTTP proxy properties at that server, so the
 * activity's web requests reach it. tearDown stops the server and clears the properties.
 */
package com.britelix.ucam_tbtx;

import static com.britelix.ucam_tbtx.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.web.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppWebViewActivityTest {

    private WebStandIn web;

    @Before
    public void setUp() throws Exception {
        AppPreference.initUCamPreference(RuntimeEnvironment.getApplication());
        // Port 0 asks for any free port, which port() reports back.
        web = WebStandIn.start(new File("stubs/standin/web/data"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web.port()));
    }

    @After
    public void tearDown() {
        web.stop();
        // The proxy properties are JVM-wide, so clearing them keeps later tests from inheriting
        // them.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private AppWebViewActivity open(int viewtype) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppWebViewActivity.class).putExtra("viewtype", viewtype);
        ActivityController<AppWebViewActivity> c = Robolectric.buildActivity(AppWebViewActivity.class, intent);
        // setup() drives the activity through create, start and resume, so its views and first
        // load are in place.
        return c.setup().get();
    }

    @Test
    public void viewtypeZeroFinishes() {
        assertTrue(open(0).isFinishing());
    }

    @Test
    public void viewtypeChoosesTitleAndPage() throws Exception {
        final AppWebViewActivity a = open(5);
        assertEquals(a.getString(R.string.prompt_yingshizhengce), ((TextView) a.findViewById(R.id.app_title)).getText().toString());
        final WebView wv = (WebView) a.findViewById(R.id.suport_webview);
        // The page load can come after asynchronous work, so the test polls until a URL has been
        // recorded before comparing it.
        waitFor(() -> shadowOf(wv).getLastLoadedUrl() != null);
        assertEquals("http://api.vendor.example/ucam/ddyszc.html?productid=100003&bg=w", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void offlineToastsAndFinishes() throws Exception {
        // Stopping the server before opening makes the activity's network attempt fail.
        web.stop();
        final AppWebViewActivity a = open(1);
        waitFor(a::isFinishing);
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.user_not_connected_net), ShadowToast.getTextOfLatestToast());
    }
}
