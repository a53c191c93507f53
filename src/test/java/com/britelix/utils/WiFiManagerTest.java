/*
 * Checks that WiFiManager reads Wi-Fi state through the system WifiManager, whose Robolectric
 * shadow the tests fill in, and always returns usable values.
 */
package com.britelix.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WiFiManagerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

    @Test
    public void getSSID_isUnquotedAndEmptyWhenUnknown() {
        // With no connection info set, the SSID comes back as an empty string.
        assertEquals("", WiFiManager.getSSID(ctx));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("DVR_1");
        shadowOf(wm).setConnectionInfo(info);
        // The SSID comes back exactly as set, with no surrounding quotes.
        assertEquals("DVR_1", WiFiManager.getSSID(ctx));
    }

    @Test
    public void getWifiList_isNeverNull() {
        // With no scan results, the list is empty rather than null.
        assertEquals(0, WiFiManager.getWifiList(ctx).size());
        ScanResult r = new ScanResult();
        r.SSID = "DVR_2";
        shadowOf(wm).setScanResults(Collections.singletonList(r));
        // Entries come straight from the scan results, in their order.
        assertEquals("DVR_2", WiFiManager.getWifiList(ctx).get(0).SSID);
    }
}
