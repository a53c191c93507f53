/*
 * Hosts TabForumFragment in a plain Activity and runs it against a WebStandIn server seeded with
 * 21 posts, p01 to p21, by alice for even numbers and bob for odd ones, each pointing at one image
 * file. The JVM's HTTP proxy properties send the app's requests for the forum host to the local
 * server, and the preference store gets a user name, id and token from WebStandIn. Tests act on
 * rows through freshly bound adapter views, then wait on toasts, row text, the server's like count
 * or the cache file. tearDown stops the server and clears the proxy.
 */
package com.britelix.ucam_tbtx.forum;

import static com.britelix.ucam_tbtx.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.britelix.ucam_tbtx.AppPreference;
import com.britelix.ucam_tbtx.R;
import com.britelix.ucam_tbtx.TabForumFragment;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.web.WebStandIn;

/** The forum tab as the app hosts it (TabForumFragment), against the web stand-in: 21 recommended posts. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WebStandIn web;
    private ActivityController<Activity> host;
    /**
     * The recommend list of the current host; replaced when a test reopens the tab.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        File data = tmp.newFolder("web");
        StringBuilder posts = new StringBuilder("[");
        for (int i = 1; i <= 21; i++) {
            // String.format gives ids p01 to p21 and content post 1 to post 21; i % 2 picks alice
            // for even i and bob for odd i.
            posts.append(i > 1 ? "," : "").append(String.format("{\"id\":\"p%02d\",\"user_name\":\"%s\","
                    + "\"content\":\"post %d\",\"time\":\"2024-01-%02d 10:00:00\",\"type\":0,\"commend\":1,"
                    + "\"url\":\"http://api.forum.example/files/pic.jpg\"}", i, i % 2 == 0 ? "alice" : "bob", i, i));
        }
        Files.write(new File(data, "posts.json").toPath(), (posts + "]").getBytes(StandardCharsets.UTF_8));
        new File(data, "files").mkdir();
        // The image comes from the project's data folder; the download test compares sizes against
        // this source file.
        Files.copy(Paths.get("stubs/standin/web/data/files/p1_thumb.jpg"), new File(data, "files/pic.jpg").toPath());
        web = WebStandIn.start(data, 0);
        // Plain HTTP requests go through this proxy, which is the local server on its chosen port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + web.port());
        AppPreference.initUCamPreference(RuntimeEnvironment.getApplication());
        AppPreference.get().setUserName("tester");
        // Id and token come from WebStandIn for the same name, so the server takes this user's
        // actions as tester's.
        AppPreference.get().setUserId(WebStandIn.userId("tester"));
        AppPreference.get().setUserToken(WebStandIn.token("tester"));
        host = openTab();
        list = (ListView) host.get().findViewById(R.id.recommend_listview);
    }

    @After
    public void tearDown() {
        web.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Opens the forum tab and waits for its first result. */
    private ActivityController<Activity> openTab() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        // commitNow attaches the fragment at once, so its views exist on the next line.
        c.get().getFragmentManager().beginTransaction().add(android.R.id.content, new TabForumFragment()).commitNow();
        final View loading = c.get().findViewById(R.id.userview_logining);
        // The loading view is hidden once the first result shows; the feed test's second tab shows
        // this also happens with the server down.
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return loading.getVisibility() == View.GONE;
            }
        });
        return c;
    }

    private ForumDataInfo item(int position) {
        return (ForumDataInfo) list.getAdapter().getItem(position);
    }

    /** Clicks a view of the row at position, as bound by the adapter. */
    private void click(int position, int id) {
        // The view is bound fresh for position, so the click reaches the listener the adapter sets
        // for that row.
        list.getAdapter().getView(position, null, list).findViewById(id).performClick();
    }

    private String rowText(int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static BooleanSupplier toastIs(final String text) {
        return new BooleanSupplier() {
            public boolean getAsBoolean() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /** Drags on the refresh layout from y0 to y1. */
    private void drag(float y0, float y1) {
        View v = host.get().findViewById(R.id.recommend_refresh);
        long t = SystemClock.uptimeMillis();
        // Four points: down at y0, a move a quarter of the way, a move to y1 and up at y1;
        // drag(400, 100) gives 400, 325, 100, 100.
        float[] ys = {y0, y0 + (y1 - y0) / 4, y1, y1};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // All events share one down time, 20 ms apart, at x = 100.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0));
        }
    }

    private int serverLikes(String postId) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        p.put("type", "commend");
        p.put("user_id", AppPreference.get().getUserId());
        // Asks the server for the recommended posts as this user; the reply is an object keyed 0,
        // 1 and so on, and the loop stops at the first missing key.
        JSONObject json = new JSONObject(HttpUtils.submitText("http://api.forum.example/?s=Ucam.post.get_posts", p));
        for (int i = 0; json.has("" + i); i++) {
            if (postId.equals(json.getJSONObject("" + i).getString("id"))) {
                return json.getJSONObject("" + i).getInt("like_num");
            }
        }
        // -1 when no post has that id.
        return -1;
    }

    @Test
    public void feedFillsFromServerThenFromCacheWhenServerDown() {
        // 22 rows: a view type 1 row at 0, a post at 1, then p21 at row 2 down to p02 at row 21;
        // p01 comes only with page two.
        assertEquals(22, list.getAdapter().getCount());
        assertEquals(1, item(0).mViewType);
        assertTrue(item(1).mID.matches("p\\d\\d"));
        assertEquals("p21", item(2).mID);
        assertEquals("post 21", rowText(2, R.id.user_content));
        assertEquals("p02", item(21).mID);

        // With the server stopped, a new tab must show the same 22 rows from its cache.
        web.stop();
        host = openTab();
        list = (ListView) host.get().findViewById(R.id.recommend_listview);
        assertEquals(22, list.getAdapter().getCount());
        assertEquals("p21", item(2).mID);
    }

    @Test
    public void loadMoreAppendsPageTwoAndAnEmptyPageRollsBack() throws Exception {
        // Selecting row 21 scrolls to the end, so the upward drag asks for more.
        list.setSelection(21);
        shadowOf(Looper.getMainLooper()).idle();
        drag(400, 100);
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return list.getAdapter().getCount() == 23;
            }
        });
        // Page two adds the one remaining post, p01, as row 22.
        assertEquals("p01", item(22).mID);

        list.setSelection(22);
        shadowOf(Looper.getMainLooper()).idle();
        drag(400, 100);
        // A third page is empty: it toasts, adds no rows, and m_CurPage, read by reflection, stays
        // at 2.
        waitFor(toastIs("No more posts"));
        assertEquals(23, list.getAdapter().getCount());
        Field page = ForumRecommendView.class.getDeclaredField("m_CurPage");
        page.setAccessible(true);
        assertEquals(2, page.getInt(host.get().findViewById(R.id.forum_recommend)));
    }

    @Test
    public void refreshWhileLoadingMoreKeepsPageTwoOutOfPageOne() throws Exception {
        list.setSelection(21);
        shadowOf(Looper.getMainLooper()).idle();
        drag(400, 100);
        ((ForumRecommendView) host.get().findViewById(R.id.forum_recommend)).onRefresh(null);
        // A refresh right after the load-more must still end with p01 appended, and with page one,
        // which holds p21, in post_commend.json.
        waitFor(() -> list.getAdapter().getCount() == 23);
        assertEquals("p01", item(22).mID);
        assertTrue(MainUtils.getJsonText(MainUtils.getCachePath(host.get()) + "/post_commend.json").contains("p21"));
    }

    @Test
    public void likeTogglesOnTheServerAndInTheRow() throws Exception {
        // Row 2 is p21; the first tap likes it, so the row shows 1 with a selected icon and the
        // server counts 1.
        click(2, R.id.user_like_ll);
        waitFor(toastIs("liked"));
        assertEquals("1", rowText(2, R.id.user_like_num));
        assertTrue(list.getAdapter().getView(2, null, list).findViewById(R.id.user_like_icon).isSelected());
        assertEquals(1, serverLikes("p21"));

        // A second tap cancels the like, back to 0 in the row and on the server.
        click(2, R.id.user_like_ll);
        waitFor(toastIs("like cancelled"));
        assertEquals("0", rowText(2, R.id.user_like_num));
        assertEquals(0, serverLikes("p21"));
    }

    @Test
    public void followToggles() {
        // Rows 2 (p21) and 4 (p19) are bob's and row 3 (p20) is alice's, so following bob changes
        // both of his rows and not hers.
        click(2, R.id.user_opt_ll);
        waitFor(toastIs("followed"));
        assertEquals("Following", rowText(2, R.id.user_opt_text));
        assertEquals("Following", rowText(4, R.id.user_opt_text));
        assertEquals("Follow", rowText(3, R.id.user_opt_text));

        click(2, R.id.user_opt_ll);
        waitFor(toastIs("unfollowed"));
        assertEquals("Follow", rowText(2, R.id.user_opt_text));
    }

    @Test
    public void addedCommentAppearsInTheListAndInTheFeed() {
        // The comment button starts ForumCommentsActivity with the post id; the test builds that
        // activity from the intent.
        click(2, R.id.user_post_ll);
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals("p21", intent.getStringExtra("post_id"));
        final Activity comments = Robolectric.buildActivity(ForumCommentsActivity.class, intent).setup().get();
        final ListView commentList = (ListView) comments.findViewById(R.id.comments_list);
        // The empty view shows once p21's comment list has loaded with no comments.
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return comments.findViewById(R.id.comments_empty).getVisibility() == View.VISIBLE;
            }
        });
        ((TextView) comments.findViewById(R.id.comments_input)).setText("Great shot");
        comments.findViewById(R.id.comments_send).performClick();
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return commentList.getAdapter().getCount() == 1;
            }
        });
        assertEquals("Great shot", ((Map<?, ?>) commentList.getAdapter().getItem(0)).get("content"));

        // Pause and resume of the tab must bring row 2's comment count to 1; the null check covers
        // a moment when the row is missing.
        host.pause().resume();
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return item(2) != null && item(2).mCommentNum == 1;
            }
        });
    }

    @Test
    public void downloadLandsInTheAlbum() throws Exception {
        // The download button opens a PopupMenu; its item 0 starts the download.
        click(2, R.id.user_extend_down);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        waitFor(toastIs("Download complete"));
        File file = new File(MainUtils.getMediaDataPath(host.get()), "pic.jpg");
        assertTrue(file.isFile());
        // The saved file must be as long as the source image, and its path must have been passed
        // to the media scanner.
        assertEquals(Files.size(Paths.get("stubs/standin/web/data/files/p1_thumb.jpg")), file.length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
    }

    @Test
    public void leavingTheTabDuringADownloadClosesItsProgress() throws Exception {
        // A socket on a free port that never answers; as the proxy it leaves the download waiting,
        // and try-with-resources closes it afterwards.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + silent.getLocalPort()); // the file never comes
            click(2, R.id.user_extend_down);
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            // Destroying the host while the progress dialog is up must close it.
            host.pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void authorsListShowsTheirPostsWithoutTheRowMenu() {
        // Row 2's icon opens bob's posts, the 11 odd-numbered ones from p01 to p21.
        click(2, R.id.user_icon);
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        Activity posts = Robolectric.buildActivity(ForumUserPostsActivity.class, intent).setup().get();
        final ListView rows = (ListView) posts.findViewById(R.id.posts_listview);
        waitFor(() -> rows.getAdapter().getCount() > 0);
        assertEquals(11, rows.getAdapter().getCount());
        assertEquals("bob", ((TextView) posts.findViewById(R.id.app_title)).getText().toString());
        // The row's download button is hidden in this list.
        assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.user_extend_down).getVisibility());
    }

    @Test
    public void offlineTapShowsNotConnectedToast() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the tap must toast at once, with no wait, and leave the server's
        // count at 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(2, R.id.user_like_ll);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertEquals(0, serverLikes("p21"));
    }

    @Test
    public void postListToleratesBadInput() {
        List<ForumDataInfo> out = new ArrayList<ForumDataInfo>();
        // Null, empty, malformed JSON and a JSON array each yield 0 posts.
        for (String bad : new String[] {null, "", "{not json", "[1,2]"}) {
            assertEquals(0, ForumDataInfo.getDataListFormJson(null, bad, out));
        }
        // Of the keyed entries only the one with id a is taken: the entry without an id is
        // skipped, and b, under key 3 after the missing key 2, is not taken either.
        assertEquals(1, ForumDataInfo.getDataListFormJson(null,
                "{\"0\":{\"content\":\"no id\"},\"1\":{\"id\":\"a\",\"type\":1,\"is_like\":1},\"3\":{\"id\":\"b\"}}", out));
        assertEquals("a", out.get(0).mID);
        // type 1 marks a video and is_like 1 sets mbLike.
        assertTrue(out.get(0).isVideo() && out.get(0).mbLike);
    }
}
