/*
 * Checks AppPreference under Robolectric: the defaults of a fresh store, and values that are set
 * and then read back after initUCamPreference runs again. setUp initialises the store before each
 * test, because get() is used straight away.
 */
package com.britelix.ucam_tbtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferenceTest {

    @Before
    public void setUp() {
        AppPreference.initUCamPreference(RuntimeEnvironment.getApplication());
    }

    @Test
    public void defaults() {
        AppPreference p = AppPreference.get();
        assertTrue(p.getDeviceSelectFirst());
        assertEquals("", p.getUserToken());
        assertEquals("", p.getDeviceId());
        assertEquals(0, p.getLoginTime());
        assertFalse(p.getUserAgreement());
        assertEquals(0, p.getDevceWifiMode());
    }

    @Test
    public void valuesRoundTripAndSurviveReopening() {
        AppPreference p = AppPreference.get();
        p.setDeviceSelectFirst(false);
        p.setUserToken("tok");
        // A null device id is expected to read back as an empty string.
        p.setDeviceId(null);
        p.setLoginTime(1700000000L);
        p.setDevceWifiMode(1);
        // Initialising again before reading shows that the values were persisted, not only held by
        // the earlier instance.
        AppPreference.initUCamPreference(RuntimeEnvironment.getApplication());
        p = AppPreference.get();
        assertFalse(p.getDeviceSelectFirst());
        assertEquals("tok", p.getUserToken());
        assertEquals("", p.getDeviceId());
        assertEquals(1700000000L, p.getLoginTime());
        assertEquals(1, p.getDevceWifiMode());
    }
}
