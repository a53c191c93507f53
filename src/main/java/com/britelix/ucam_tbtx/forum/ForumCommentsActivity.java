/*
 * Shows up to 100 comments of one post through a SimpleAdapter backed by mComments, and posts new
 * comments for the signed-in user. Both requests go through ForumUserPostsActivity.request, whose
 * Reply callback either refills the list or handles the result of the add. A successful add clears
 * the box, reloads the list and sends the forum update broadcast with type 2.
 */
package com.britelix.ucam_tbtx.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_tbtx.AppPreference;
import com.britelix.ucam_tbtx.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** The comments of one post (extra "post_id") and a box to add one. */
public class ForumCommentsActivity extends Activity implements View.OnClickListener {
    private String mPostId;
    /**
     * Each map has the keys user_name, time and content, which the adapter pairs with the row's
     * text views in that order.
     */
    private final List<Map<String, String>> mComments = new ArrayList<Map<String, String>>();
    private SimpleAdapter mAdapter;
    private EditText mInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.forum_comments);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));
        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.app_title)).setText(R.string.forum_comment);

        mPostId = getIntent().getStringExtra("post_id");
        // Finishes before any views are wired, and the return skips the rest of setup.
        if (TextUtils.isEmpty(mPostId)) {
            finish();
            return;
        }
        mAdapter = new SimpleAdapter(this, mComments, R.layout.forum_comment_item,
                new String[] {"user_name", "time", "content"},
                new int[] {R.id.comment_user, R.id.comment_time, R.id.comment_content});
        ((ListView) findViewById(R.id.comments_list)).setAdapter(mAdapter);
        mInput = (EditText) findViewById(R.id.comments_input);
        findViewById(R.id.comments_send).setOnClickListener(this);
        getComments();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.get().finishActivity(this);
    }

    private void getComments() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("post_id", mPostId);
        params.put("page", "1");
        // Only the first page of 100 is requested, so comments beyond 100 are not shown.
        params.put("number", "100");
        ForumUserPostsActivity.request("Ucam.post.comments", params, new ForumUserPostsActivity.Reply() {
            @Override
            public void onReply(JSONObject json) {
                // Cleared so a reload replaces the list instead of adding to it.
                mComments.clear();
                // The reply holds comments under "0", "1" and so on, and reading stops at the
                // first missing index; keys 0, 1 and 3 yield only two comments.
                for (int i = 0; json.optJSONObject("" + i) != null; i++) {
                    JSONObject item = json.optJSONObject("" + i);
                    Map<String, String> c = new HashMap<String, String>();
                    c.put("user_name", item.optString("user_name"));
                    c.put("time", item.optString("time"));
                    c.put("content", item.optString("content"));
                    mComments.add(c);
                }
                mAdapter.notifyDataSetChanged();
                // The empty view is shown only when the reply held no comments.
                findViewById(R.id.comments_empty).setVisibility(mComments.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.app_back:
            onBackPressed();
            break;
        case R.id.comments_send:
            // Trimmed first, so input made only of spaces sends nothing.
            String content = mInput.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                return;
            }
            if (!WiFiManager.isNetworkAvailable(this)) {
                Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                return;
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("post_id", mPostId);
            // The request carries the saved user id and token along with the post and the text.
            params.put("user_id", AppPreference.get().getUserId());
            params.put("usertoken", AppPreference.get().getUserToken());
            params.put("content", content);
            ForumUserPostsActivity.request("Ucam.post.add_comment", params, new ForumUserPostsActivity.Reply() {
                @Override
                public void onReply(JSONObject json) {
                    // Only a code of 1 counts as success; any other reply goes to showMsg.
                    if (json.optInt("code") == 1) {
                        mInput.setText("");
                        getComments();
                        // Sent after the reload is started, for screens that listen for this
                        // action.
                        Intent intent = new Intent("com.britelix.carcamera.ucam_tbtx.UPDATE_FORUMVIEW");
                        intent.putExtra("type", 2);
                        sendBroadcast(intent);
                    } else {
                        ForumUserPostsActivity.showMsg(ForumCommentsActivity.this, json);
                    }
                }
            });
            break;
        default:
            break;
        }
    }
}
