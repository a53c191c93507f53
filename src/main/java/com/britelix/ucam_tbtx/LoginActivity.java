/*
 * Checks the two fields and the network, shows a non-cancellable loading dialog, and posts the
 * user name, password and a fixed product id to the sign-in endpoint on HttpUtils' shared pool.
 * The reply string comes back to the main thread through mHandler, and onLoginReply parses it as
 * JSON. Code 1 stores the token, id, name, avatar fragment and the login time in seconds, then
 * leaves. Any other reply shows the server's msg in a toast, or a generic failure toast when there
 * is no msg.
 */
package com.britelix.ucam_tbtx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in: sends the user name and password to the user server, saves the user it answers with and
 * returns to a fresh MainTabActivity, whose onCreate does a signed-in user's work (LOGIN_ACTION_FINISH,
 * the avatar and the rights).
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    private EditText mName;
    private EditText mPass;
    private AlertDialog mLoadingDialog;
    /**
     * Created during field initialisation on the UI thread, so its posts run on the main looper.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.app_title)).setText(R.string.user_login);

        mName = (EditText) findViewById(R.id.login_name);
        mPass = (EditText) findViewById(R.id.login_pass);
        findViewById(R.id.login_submit).setOnClickListener(this);

        // The camera's "DVR_" Wi-Fi has no internet: send the request over mobile data.
        if (!WiFiManager.isWiFiApEnabled(this)) {
            String ssid = WiFiManager.getSSID(this);
            if (!TextUtils.isEmpty(ssid) && ssid.startsWith("DVR_")) {
                ((MainApplication) getApplication()).SetNetWork(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity if it is destroyed
        // while a request is pending.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        super.onDestroy();
        ActivityManager.get().finishActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;
            case R.id.login_submit:
                login();
                break;
        }
    }

    private void login() {
        // The name is trimmed but the password is not, so spaces in a password are kept.
        String name = mName.getText().toString().trim();
        String pass = mPass.getText().toString();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) {
            Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!WiFiManager.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
            return;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        ((TextView) view.findViewById(R.id.dialog_msg)).setText(R.string.prompt_loading);
        mLoadingDialog = new AlertDialog.Builder(this).create();
        // The user cannot dismiss the dialog while the request runs; only onLoginReply or
        // onDestroy closes it.
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.show();
        // The custom view is set after show because AlertDialog installs its own layout when first
        // shown.
        mLoadingDialog.setContentView(view);

        final Map<String, String> params = new HashMap<>();
        params.put("username", name);
        params.put("password", pass);
        params.put("product_id", "100003");
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The reply may be empty or null on failure, and onLoginReply treats that as a
                // failed sign-in.
                final String json = HttpUtils.submitText("http://api.server.example/?s=Ucam.login.login", params);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoginReply(json);
                    }
                });
            }
        });
    }

    private void onLoginReply(String json) {
        // Skips all UI work if the activity is already finishing when the reply arrives.
        if (isFinishing()) {
            return;
        }
        mLoadingDialog.dismiss();
        String msg = null;
        // Replies of four characters or fewer are failures and are not parsed; for example "null"
        // has length 4 and gets the generic toast.
        if (!TextUtils.isEmpty(json) && json.length() > 4) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // optInt gives 0 when code is missing or not a number, which counts as failure.
                if (jsonObject.optInt("code") == 1) {
                    AppPreference.get().setUserToken(jsonObject.optString("token"));
                    AppPreference.get().setUserId(jsonObject.optString("user_id"));
                    AppPreference.get().setUserName(jsonObject.optString("username"));
                    AppPreference.get().setUserImg(jsonObject.optString("user_img"));
                    // Stored in seconds to match AppPreference.getLoginTime.
                    AppPreference.get().setLoginTime(System.currentTimeMillis() / 1000);
                    // If MainTabActivity is already in the task, CLEAR_TOP also finishes the
                    // activities above it.
                    startActivity(new Intent(this, MainTabActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return;
                }
                // optString gives "" when the server sends no msg, which falls through to the
                // generic toast.
                msg = jsonObject.optString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(msg)) {
            Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
