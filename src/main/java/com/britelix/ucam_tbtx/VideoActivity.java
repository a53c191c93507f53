/*
 * Plays one video full screen, taking its address from the "url" intent extra. onCreate configures
 * the VideoPlayerView and hooks its status callback so the screen closes when opening fails or
 * playback ends. It then schedules the open, while pause, resume and destroy are forwarded to the
 * player. The font scale is pinned to 1 so the layout keeps its size when system fonts are
 * enlarged.
 */
package com.britelix.ucam_tbtx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.britelix.video.VideoPlayerView;

public class VideoActivity extends Activity {

    private Handler mHandler = new Handler();
    private VideoPlayerView mPlayerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        mPlayerView = (VideoPlayerView) findViewById(R.id.video);
        mPlayerView.initVideoView(false);
        mPlayerView.initCtrlView(true, false, true, false);
        mPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener() {
            @Override
            public void onStatus(int status, long arg) {
                // Status codes other than the two handled here are ignored.
                switch (status) {
                    // open failed
                    case 10001:
                        // This class does not fix which thread the callback runs on. The toast and
                        // finish therefore go through mHandler, which was created on the main
                        // thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(VideoActivity.this, R.string.client_open_video_failed,
                                        Toast.LENGTH_SHORT)
                                        .show();
                                finish();
                            }
                        });
                        break;

                    // playback ended
                    case 10002:
                        finish();
                        break;
                }

            }
        });

        ImageView back = (ImageView) findViewById(R.id.video_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The listener and back button are set up before this check. With no intent or an empty
        // url, the screen shows a toast and finishes without ever opening the player.
        Intent intent = getIntent();
        if (intent == null) {
            Toast.makeText(this, R.string.client_open_video_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final String url = intent.getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, R.string.client_open_video_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Opening is deferred by 100 ms, and nothing is opened if the activity has begun finishing
        // in the meantime.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                // Options are semicolon-separated key=value pairs. If the preference yields 1, the
                // string is "video_hwaccel=1;open_datamode=1".
                mPlayerView.open(url, "video_hwaccel=" + AppPreference.get().getHwaccel()
                        + ";open_datamode=1");
            }
        }, 100);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // Up to API 25 the scale is only clamped from above: 1.3 becomes 1, while 0.85 stays as it
        // is.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && config.fontScale > 1) {
            config.fontScale = 1;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // From API 26 the base context is rebuilt with fontScale 1 in every case, so 0.85 also
        // becomes 1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration config = newBase.getResources().getConfiguration();
            config.fontScale = 1;
            super.attachBaseContext(newBase.createConfigurationContext(config));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mPlayerView is assigned early in onCreate, before any early finish, so close runs even
        // when no video was opened.
        mPlayerView.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPlayerView.onPauseView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPlayerView.onResumeView();
    }
}
