/*
 * Lists forum posts page by page, either one user's posts or the official ones, and handles the
 * taps on each row. getData builds the get_posts parameters and passes them to request, which runs
 * the HTTP call on HttpUtils' thread pool and hands the parsed JSON back on the main thread. The
 * reply fills ForumDataListAdapter, starting over on page 1 and appending on later pages.
 * m_CurPage and mbGetData are shared by pull-to-refresh, load-more and the reply, so only one page
 * load runs at a time. Clicked row views carry the row index in their tag and lead to follow,
 * like, comments, share, or playing or browsing the post's media.
 */
package com.britelix.ucam_tbtx.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_tbtx.AppPreference;
import com.britelix.ucam_tbtx.R;
import com.britelix.ucam_tbtx.photo.ImageBrowseActivity;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.view.MaterialRefresh.MaterialRefreshLayout;
import com.britelix.view.MaterialRefresh.MaterialRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The posts of one user (extra "user_id"); ForumOfficialActivity shows the official posts the same way. */
public class ForumUserPostsActivity extends Activity implements View.OnClickListener, MaterialRefreshListener {
    private MaterialRefreshLayout mRefreshLayout;
    private ListView mListView;
    private ForumDataListAdapter mAdapter;
    private ShareDialog mShareDialog;
    private String mUserId;
    /**
     * Page last asked for, starting at 1; load-more raises it before the request and a failed
     * load-more lowers it again.
     */
    private int m_CurPage = 1;
    /**
     * True while a get_posts request is out; getData drops any call made until the reply clears
     * it, so such a call is ignored rather than queued.
     */
    private boolean mbGetData = false;

    /** Gets the reply of a forum service on the main thread: its JSON, or an empty object when it failed. */
    interface Reply {
        void onReply(JSONObject json);
    }

    /**
     * Every service name is appended to the same base URL. The reply is delivered even when the
     * network call or parsing fails, as an empty JSONObject, so callers read code with optInt and
     * get 0 when nothing usable came back.
     */
    static void request(final String service, final Map<String, String> params, final Reply reply) {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String data = HttpUtils.submitText("http://api.forum.example/?s=" + service, params);
                JSONObject json = new JSONObject();
                // Replies of four characters or fewer are treated as no reply and leave the object
                // empty.
                if (!TextUtils.isEmpty(data) && data.length() > 4) {
                    try {
                        json = new JSONObject(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final JSONObject fjson = json;
                // Posting through the main Looper lets the reply touch views and the adapter,
                // which the pool thread must not.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        reply.onReply(fjson);
                    }
                });
            }
        });
    }

    /**
     * Subclasses return true to switch the title, the type parameter and the user_icon behaviour
     * to the official listing.
     */
    protected boolean isOfficial() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
        // the custom title bar to apply.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.forum_post_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));
        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.app_title)).setText(isOfficial() ? R.string.forum_ydsp : R.string.forum_user_posts);

        // Read here but used only when isOfficial is false, as post_user_id.
        mUserId = getIntent().getStringExtra("user_id");
        mRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.posts_refresh);
        mRefreshLayout.setMaterialRefreshListener(this);
        mListView = (ListView) findViewById(R.id.posts_listview);
        mAdapter = new ForumDataListAdapter(this);
        mAdapter.setOnClickListener(this);
        mListView.setAdapter(mAdapter);
        // Loads page 1 at once; later loads come from the refresh layout callbacks.
        getData(m_CurPage);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any playing video and thumbnail work when the screen leaves the foreground.
        mAdapter.stopPlay();
        mAdapter.stopThumThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a share dialog that is still showing so it is not left on the destroyed
        // window.
        if (mShareDialog != null && mShareDialog.isShowing()) {
            mShareDialog.dismiss();
        }
        ActivityManager.get().finishActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the list is hidden and the video moves into posts_video_ll with the window
        // full screen; in portrait the video goes back into the list.
        boolean land = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (land) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mRefreshLayout.setVisibility(land ? View.GONE : View.VISIBLE);
        findViewById(R.id.posts_video_ll).setVisibility(land ? View.VISIBLE : View.GONE);
        mAdapter.setVideoLayout(land ? findViewById(R.id.posts_video_ll) : mListView, false);
    }

    @Override
    public void onBackPressed() {
        // In landscape, Back first asks for portrait and stays on the screen; only a Back in
        // portrait leaves.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
        // Pull-to-refresh always restarts at page 1, so the reply clears the adapter before
        // adding.
        m_CurPage = 1;
        getData(m_CurPage);
    }

    @Override
    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
        // For example, with pages 1 and 2 shown, m_CurPage becomes 3; a reply without code 1 sets
        // it back to 2 and toasts forum_no_data.
        m_CurPage++;
        getData(m_CurPage);
    }

    @Override
    public void onFinishRefresh() {
    }

    @Override
    public void onFinishRefreshLoadMore() {
    }

    /**
     * Asks for 20 posts of the given page; page is final so the reply can tell a refresh (page 1)
     * from a load-more.
     */
    private void getData(final int page) {
        if (mbGetData) {
            return;
        }
        mbGetData = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", "" + page);
        params.put("number", "20");
        params.put("type", isOfficial() ? "official" : "user");
        if (!isOfficial()) {
            params.put("post_user_id", mUserId);
        }
        params.put("user_id", AppPreference.get().getUserId());
        params.put("product_id", "100003");
        params.put("device_id", AppPreference.get().getDeviceId());
        request("Ucam.post.get_posts", params, new Reply() {
            @Override
            public void onReply(JSONObject json) {
                List<ForumDataInfo> list = new ArrayList<ForumDataInfo>();
                // Only code 1 counts as success; a failed page 1 keeps the old list and shows no
                // toast.
                if (json.optInt("code") == 1) {
                    ForumDataInfo.getDataListFormJson(ForumUserPostsActivity.this, json.toString(), list);
                    if (page == 1) {
                        mAdapter.clear();
                    }
                    mAdapter.addForums(list);
                } else if (page > 1) {
                    m_CurPage--;
                    Toast.makeText(ForumUserPostsActivity.this, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
                }
                // For a user's list the title becomes the user name on the first post in the list.
                ForumDataInfo first = (ForumDataInfo) mAdapter.getItem(0);
                if (!isOfficial() && first != null && !TextUtils.isEmpty(first.mUserName)) {
                    ((TextView) findViewById(R.id.app_title)).setText(first.mUserName);
                }
                // Load-more is offered only once the list holds something; an empty list shows
                // posts_no_data instead.
                mRefreshLayout.setLoadMore(mAdapter.getCount() > 0);
                findViewById(R.id.posts_no_data).setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                // Both finish calls run on every reply, since which gesture started the load is
                // not tracked; mbGetData is cleared last so the next load can start.
                mRefreshLayout.finishRefresh();
                mRefreshLayout.finishRefreshLoadMore();
                mbGetData = false;
            }
        });
    }

    /**
     * Rows are told apart by view id, with the row index in the tag. Apart from app_back, views
     * without an Integer tag are ignored, and the network check comes before any row action.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.app_back) {
            onBackPressed();
            return;
        }
        if (!(view.getTag() instanceof Integer)) {
            return;
        }
        if (!WiFiManager.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
            return;
        }
        final int index = (Integer) view.getTag();
        final ForumDataInfo info = (ForumDataInfo) mAdapter.getItem(index);
        if (info == null) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        switch (view.getId()) {
        case R.id.user_icon:
            // On the official list a tap on the author opens that user's own posts; on a user list
            // it does nothing.
            if (isOfficial()) {
                intent.setClass(this, ForumUserPostsActivity.class);
                intent.putExtra("user_id", info.mUserID);
                startActivity(intent);
            }
            break;
        case R.id.user_opt_ll:
            params.put("username", AppPreference.get().getUserName());
            params.put("usertoken", AppPreference.get().getUserToken());
            params.put("follow_user_id", info.mUserID);
            // Any positive code counts as success and is passed to updateFollow; the server's
            // message is toasted in either case.
            request("Ucam.user.follow", params, new Reply() {
                @Override
                public void onReply(JSONObject json) {
                    int code = json.optInt("code");
                    if (code > 0) {
                        mAdapter.updateFollow(info.mUserID, code);
                    }
                    showMsg(ForumUserPostsActivity.this, json);
                }
            });
            break;
        case R.id.user_like_ll:
            params.put("post_id", info.mID);
            params.put("user_id", AppPreference.get().getUserId());
            request("Ucam.user.like", params, new Reply() {
                @Override
                public void onReply(JSONObject json) {
                    // Only code 1 toggles the like in the adapter; showMsg runs for success and
                    // failure alike.
                    if (json.optInt("code") == 1) {
                        mAdapter.chengeLike(info.mID);
                    }
                    showMsg(ForumUserPostsActivity.this, json);
                }
            });
            break;
        case R.id.user_post_ll:
            intent.setClass(this, ForumCommentsActivity.class);
            intent.putExtra("post_id", info.mID);
            startActivity(intent);
            break;
        case R.id.user_share:
            // Playback is paused while sharing, and an older dialog is dismissed before a new one
            // replaces mShareDialog.
            mAdapter.pausePlay();
            if (mShareDialog != null && mShareDialog.isShowing()) {
                mShareDialog.dismiss();
            }
            mShareDialog = new ShareDialog(this);
            mShareDialog.setCancelable(false);
            mShareDialog.initUrlDialog(info.mShareUrl, info.getThumbUrl(), !info.isVideo(), info.mUserName, info.mContent);
            mShareDialog.show();
            break;
        case R.id.user_forum_ll:
            // Videos play inline at that row and other posts open in ImageBrowseActivity; either
            // way updateViewPost is called for the post.
            if (info.isVideo()) {
                mAdapter.startPaly(mListView, index);
            } else {
                intent.setClass(this, ImageBrowseActivity.class);
                intent.putExtra("url", info.getDataUrl());
                startActivity(intent);
            }
            mAdapter.updateViewPost(info.mID);
            break;
        default:
            break;
        }
    }

    /** Toasts the server's message, or forum_opt_failed when there is none. */
    static void showMsg(Context ctx, JSONObject json) {
        String msg = json.optString("msg");
        Toast.makeText(ctx, TextUtils.isEmpty(msg) ? ctx.getString(R.string.forum_opt_failed) : msg,
                Toast.LENGTH_SHORT).show();
    }
}
