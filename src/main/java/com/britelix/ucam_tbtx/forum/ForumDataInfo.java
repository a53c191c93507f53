/*
 * Holds one forum post parsed from a service reply, with a static parser that appends posts to a
 * list the caller supplies. Its public fields are read directly by the list adapter, and posts use
 * mViewType 0.
 */
package com.britelix.ucam_tbtx.forum;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** One forum post (mViewType 1 marks the recommend header pseudo-item). */
public class ForumDataInfo {
    /**
     * The parser always leaves this at 0; the value 1 is set elsewhere for the header item.
     */
    public int mViewType = 0;
    public String mID;
    public String mUserID;
    public String mUserName;
    public String mUserImg;
    public String mContent;
    public String mTime;
    /**
     * A value of 1 marks a video post, as isVideo shows; the adapter then shows the play icon.
     */
    public int mType;
    public String mThumbUrl;
    public String mDataUrl;
    public String mShareUrl;
    public int mLikeNum;
    public boolean mbLike;
    public int mCommentNum;
    public int mViewNum;
    public boolean mbFollow;

    public String getThumbUrl() {
        return mThumbUrl;
    }

    public String getDataUrl() {
        return mDataUrl;
    }

    public boolean isVideo() {
        return mType == 1;
    }

    /** Adds the posts found under "0", "1", ... of a reply; adds nothing for null, empty or bad JSON. */
    public static int getDataListFormJson(Context ctx, String json, List<ForumDataInfo> list) {
        if (TextUtils.isEmpty(json)) {
            return 0;
        }
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (JSONException e) {
            return 0;
        }
        int count = 0;
        // Reading stops at the first index that is not an object, but an item without "id" is only
        // skipped. For example, {"0":{id},"1":{},"2":{id}} adds two posts.
        for (int i = 0; obj.optJSONObject("" + i) != null; i++) {
            JSONObject item = obj.optJSONObject("" + i);
            if (!item.has("id")) {
                continue;
            }
            ForumDataInfo info = new ForumDataInfo();
            info.mID = item.optString("id");
            info.mUserID = item.optString("user_id");
            info.mUserName = item.optString("user_name");
            info.mUserImg = item.optString("user_img");
            info.mContent = item.optString("content");
            info.mTime = item.optString("time");
            info.mType = item.optInt("type");
            info.mThumbUrl = item.optString("thumb");
            info.mDataUrl = item.optString("url");
            info.mShareUrl = item.optString("share_url");
            info.mLikeNum = item.optInt("like_num");
            // Only the value 1 counts as true for is_like and is_follow; a missing key reads as 0,
            // so it is false.
            info.mbLike = item.optInt("is_like") == 1;
            info.mCommentNum = item.optInt("comment_num");
            info.mViewNum = item.optInt("view_num");
            info.mbFollow = item.optInt("is_follow") == 1;
            list.add(info);
            count++;
        }
        return count;
    }
}
