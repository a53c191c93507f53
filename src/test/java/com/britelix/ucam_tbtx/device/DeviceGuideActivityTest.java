/*
 * Checks that DeviceGuideActivity fills its tutorial list from WebStandIn, reached through an HTTP
 * proxy set in system properties, and shows the same list once that server is stopped. The first
 * pass waits until the entry's thumbnail file exists, so everything the first load writes is in
 * place before the second pass, which can then only be served from what was stored. Clicking the
 * cached row must start VideoActivity with the entry's video address as the "url" extra.
 */
package com.britelix.ucam_tbtx.device;

import static com.britelix.ucam_tbtx.TestWaits.waitForClockAhead;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.britelix.ucam_tbtx.R;
import com.britelix.ucam_tbtx.VideoActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.web.WebStandIn;

/** The tutorial list from the web stand-in, and from its cache once the server is down. */
@RunWith(RobolectricTestRunner.class)
public class DeviceGuideActivityTest {

    /**
     * Clearing the proxy properties keeps later tests from sending their HTTP traffic to a server
     * that is no longer running.
     */
    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Builds a new activity on every call and waits, with the looper clock running ahead of real
     * time, until the list has at least one row; a list that stays empty fails with "timed out".
     */
    private static ListView shownList() throws Exception {
        DeviceGuideActivity a = Robolectric.setupActivity(DeviceGuideActivity.class);
        final ListView list = (ListView) a.findViewById(R.id.device_first_media_listview);
        waitForClockAhead(() -> list.getCount() > 0);
        return list;
    }

    @Test
    public void listComesFromTheServerThenFromItsCache() throws Exception {
        // The proxy port is read back from web.port(), so it points at whatever port the server
        // took when asked for 0.
        WebStandIn web = WebStandIn.start(new File("stubs/standin/web/data"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web.port()));
        ListView list = shownList();
        assertEquals(1, list.getCount());
        final DeviceMediaListAdapter.DeviceMediaInfo media =
                (DeviceMediaListAdapter.DeviceMediaInfo) list.getItemAtPosition(0);
        assertEquals("Connect to the camera", media.mTitle);
        // Waits for the thumbnail so the first load has finished writing before the server goes
        // away.
        waitForClockAhead(() -> new File(media.getThumbPath()).isFile());

        web.stop();
        list = shownList();
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The list's context is the activity built by the second shownList, so the started intent
        // is read from that activity.
        Intent started = shadowOf((DeviceGuideActivity) list.getContext()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://api.vendor.example/files/guide1.mp4", started.getStringExtra("url"));
    }
}
