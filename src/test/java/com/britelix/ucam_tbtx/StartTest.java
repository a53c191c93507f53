/*
 * Drives the launcher, the main tabs, login, logout and the photo album through their real
 * activities under Robolectric. setUp initialises both preference stores, points the camera
 * address at loopback, starts WebStandIn and routes HTTP through it as a proxy. Helpers start the
 * tabs with DeviceService bound and write a signed-in user straight into AppPreference. Tests that
 * wait on network results poll with waitFor. Tests that depend on posted work idle the main looper
 * before asserting.
 */
package com.britelix.ucam_tbtx;

import static com.britelix.ucam_tbtx.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.britelix.ucam_tbtx.device.DeviceService;
import com.britelix.ucam_tbtx.device.gpcam.GPCamPreference;
import com.britelix.ucam_tbtx.photo.ImageBrowseActivity;
import com.britelix.utils.MainUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standin.web.WebStandIn;

/** The launcher, the tabs, sign-in and out, and the album, each through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The web server for the current test; tearDown stops it.
     */
    private WebStandIn mWeb;

    @Before
    public void setUp() throws Exception {
        AppPreference.initUCamPreference(RuntimeEnvironment.getApplication());
        GPCamPreference.initPreference(RuntimeEnvironment.getApplication());
        GPCamPreference.get().setServerAddr("127.0.0.1");
        mWeb = WebStandIn.start(new File("stubs/standin/web/data"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mWeb.port()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mWeb.stop();
    }

    /**
     * Each call consumes one recorded start, so repeated calls walk through the started activities
     * in order; it returns null when none is left.
     */
    private static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static MainTabActivity startTabs() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers DeviceService's binder for its component, so a bindService call from the tabs
        // connects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class),
                Robolectric.setupService(DeviceService.class).onBind(null));
        MainTabActivity tabs = Robolectric.setupActivity(MainTabActivity.class);
        // Running queued main-thread work lets the service connection and the first tab setup
        // finish before tests inspect views.
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    /**
     * Stores the values a successful login would save, so the tabs start signed in without a login
     * round trip. Token and user id come from WebStandIn so the server accepts them. Login time is
     * in seconds, for example 1700000000123 ms becomes 1700000000.
     */
    private static void signIn() {
        AppPreference p = AppPreference.get();
        p.setUserToken(WebStandIn.token("alice"));
        p.setUserId(WebStandIn.userId("alice"));
        p.setUserName("alice");
        p.setUserImg("<img src=\"http://api.forum.example/files/alice.jpg\">");
        p.setLoginTime(System.currentTimeMillis() / 1000);
    }

    @Test
    public void loggedOutTheDeviceTabOpensAndTheForumTabAsksForLogin() {
        // Accepting the agreement up front keeps the start flow on the tabs; with no token stored,
        // the device tab is selected first.
        AppPreference.get().setUserAgreement(true);
        MainTabActivity tabs = startTabs();
        assertTrue(tabs.findViewById(R.id.tab_device).isSelected());
        assertTrue(shadowOf(tabs).getLastRequestedPermission().requestedPermissions.length > 0);
        tabs.findViewById(R.id.tab_forum).performClick();
        // Without a token, the forum tab starts LoginActivity and does not stay selected.
        assertEquals(LoginActivity.class.getName(), nextStarted(tabs));
        assertFalse(tabs.findViewById(R.id.tab_forum).isSelected());
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void loggedInTheForumTabOpensTheUserIsSyncedAndBackExitsOnTheSecondPress() throws Exception {
        signIn();
        MainTabActivity tabs = startTabs();
        assertTrue(tabs.findViewById(R.id.tab_forum).isSelected());
        File avatar = new File(MainUtils.getUpdatePath(tabs), "user_img.jpg");
        // Waits until the signed-in sync has downloaded the avatar and stored the top-post flag
        // from the server.
        waitFor(() -> avatar.exists() && AppPreference.get().getToppost());
        assertTrue(AppPreference.get().getCommendpost());
        tabs.onBackPressed();
        // The first back only shows the "press again" toast; only the second finishes the
        // activity.
        assertEquals(tabs.getString(R.string.prompt_exit_twotimes), ShadowToast.getTextOfLatestToast());
        assertFalse(tabs.isFinishing());
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void logoutOnTheUserTabClearsTheUser() throws Exception {
        signIn();
        MainTabActivity tabs = startTabs();
        File avatar = new File(MainUtils.getUpdatePath(tabs), "user_img.jpg");
        // Waits until the sync has stored the avatar and the extend-bar flag, so logout has values
        // to clear.
        waitFor(() -> avatar.exists() && AppPreference.get().getShowCommendExtendBar());
        tabs.findViewById(R.id.tab_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alice", ((TextView) tabs.findViewById(R.id.user_name)).getText().toString());
        // On the user tab, the login button logs a signed-in user out; afterwards its label
        // reverts to the login text.
        tabs.findViewById(R.id.user_login).performClick();
        assertEquals("", AppPreference.get().getUserToken());
        assertEquals("", AppPreference.get().getUserId());
        assertFalse(avatar.exists());
        assertFalse(AppPreference.get().getCommendpost() || AppPreference.get().getShowCommendExtendBar());
        assertEquals(tabs.getString(R.string.user_login), ((TextView) tabs.findViewById(R.id.user_login)).getText());
    }

    @Test
    public void theAppsNetworkRequestIsReleasedBeforeAnyNetworkAnswers() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Turning the network flag off and removing the request must leave no callback registered
        // with ConnectivityManager.
        app.SetNetWork(false);
        app.RemoveNetWork();
        assertTrue(shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void firstRunAsksForTheAgreementThenGoesStraightToTheTabs() {
        // The first launch, with no stored agreement, shows the agreement dialog; back does not
        // dismiss it, and dialog_bt1 declines, which finishes without starting anything.
        WelcomeActivity declined = Robolectric.setupActivity(WelcomeActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_bt1).performClick();
        assertTrue(declined.isFinishing());
        assertNull(nextStarted(declined));
        assertFalse(AppPreference.get().getUserAgreement());

        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        dialog = ShadowDialog.getLatestDialog();
        // The privacy link opens the web page with viewtype 5 while the dialog stays open.
        dialog.findViewById(R.id.agreement_privacy).performClick();
        Intent page = shadowOf(welcome).getNextStartedActivity();
        assertEquals(AppWebViewActivity.class.getName(), page.getComponent().getClassName());
        // getIntExtra falls back to 0 here, so a missing extra would fail the check.
        assertEquals(5, page.getIntExtra("viewtype", 0));
        assertTrue(dialog.isShowing());
        // dialog_bt2 accepts: the agreement is saved and the tabs start.
        dialog.findViewById(R.id.dialog_bt2).performClick();
        assertTrue(AppPreference.get().getUserAgreement());
        assertEquals(MainTabActivity.class.getName(), nextStarted(welcome));
        assertTrue(welcome.isFinishing());

        // With the agreement saved, a later launch skips the dialog and goes straight to the tabs.
        WelcomeActivity later = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(MainTabActivity.class.getName(), nextStarted(later));
        assertTrue(later.isFinishing());
    }

    @Test
    public void loginSavesTheUserAndReturnsToFreshTabs() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_name)).setText("alice");
        // Submitting with the password still empty shows a toast and sends nothing.
        login.findViewById(R.id.login_submit).performClick();
        assertEquals(login.getString(R.string.login_input_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.login_pass)).setText("secret");
        login.findViewById(R.id.login_submit).performClick();
        // Login goes over the proxied network, so the test waits for the activity to finish before
        // reading the saved values.
        waitFor(login::isFinishing);
        AppPreference p = AppPreference.get();
        assertEquals(WebStandIn.token("alice"), p.getUserToken());
        assertEquals(WebStandIn.userId("alice"), p.getUserId());
        assertEquals("alice", p.getUserName());
        assertTrue(p.getUserImg().contains("src=\"http://api.forum.example/files/alice.jpg\""));
        // Login time is stored in seconds; a difference under 60 allows for a slow test run.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - p.getLoginTime()) < 60);
        Intent tabs = shadowOf(login).getNextStartedActivity(); // their onCreate syncs the signed-in user
        assertEquals(MainTabActivity.class.getName(), tabs.getComponent().getClassName());
        assertTrue((tabs.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void albumShowsNewFilesAndDeletesCheckedOnes() throws Exception {
        TabPhotoActivity album = Robolectric.setupActivity(TabPhotoActivity.class);
        GridView grid = (GridView) album.findViewById(R.id.photo_grid);
        // The album starts empty, so the "no file" view is visible.
        assertEquals(View.VISIBLE, album.findViewById(R.id.photo_nofile).getVisibility());

        File photo = new File(MainUtils.getMediaDataPath(album), "p1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // This broadcast makes the album rescan its folder; idling delivers it and lets the grid
        // update.
        album.sendBroadcast(new Intent("com.britelix.carcamera.ucam_emove.UPDATE_PHOTO"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.GONE, album.findViewById(R.id.photo_nofile).getVisibility());

        // Outside edit mode, tapping item 0 opens ImageBrowseActivity with the file's absolute
        // path as "url".
        grid.performItemClick(null, 0, 0);
        Intent open = shadowOf(album).getNextStartedActivity();
        assertEquals(ImageBrowseActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), open.getStringExtra("url"));

        // app_menu enters edit mode, so the same tap now checks the item instead of opening it.
        // Delete plus dialog_bt2 confirms removal of the file.
        album.findViewById(R.id.app_menu).performClick();
        grid.performItemClick(null, 0, 0);
        album.findViewById(R.id.photo_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bt2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(photo.exists());
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(View.GONE, album.findViewById(R.id.photo_edit_bar).getVisibility());
        // The browser start was consumed earlier, so null proves that the tap in edit mode opened
        // nothing.
        assertNull(nextStarted(album));
    }
}
