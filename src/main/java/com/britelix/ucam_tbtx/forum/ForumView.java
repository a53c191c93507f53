/*
 * Wraps the forum's ForumRecommendView and forwards the fragment's pause, resume, orientation and
 * teardown calls to it. createFrame must run first: it binds the child view and registers a
 * receiver for two actions, and either one makes the recommended feed reload through updateData.
 * destoryFrame unregisters that receiver, so each createFrame call needs one matching
 * destoryFrame.
 */
package com.britelix.ucam_tbtx.forum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.britelix.ucam_tbtx.R;

/** The forum tab's frame: hosts the recommended feed and reloads it after sign-in or a change elsewhere. */
public class ForumView extends FrameLayout {
    private Activity mActivity;
    private ForumRecommendView mRecommendView;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mRecommendView.updateData();
        }
    };

    public ForumView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void createFrame(Fragment fragment) {
        // The activity, not the fragment, owns the receiver registration, so destoryFrame
        // unregisters it through the same activity.
        mActivity = fragment.getActivity();
        mRecommendView = (ForumRecommendView) findViewById(R.id.forum_recommend);
        mRecommendView.createFrame(mActivity);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.britelix.carcamera.LOGIN_ACTION_FINISH");
        filter.addAction("com.britelix.carcamera.ucam_tbtx.UPDATE_FORUMVIEW");
        // The exported flag exists from API 33; with RECEIVER_NOT_EXPORTED the receiver only takes
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mActivity.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mActivity.registerReceiver(mReceiver, filter);
        }
    }

    public void destoryFrame() {
        mRecommendView.destoryFrame();
        mActivity.unregisterReceiver(mReceiver);
    }

    public void pauseFrame() {
        mRecommendView.pauseFrame();
    }

    public void resumeFrame() {
        mRecommendView.resumeFrame();
    }

    public void updateOrientation(int orientation) {
        mRecommendView.updateOrientation(orientation);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
