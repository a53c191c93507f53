/*
 * Lists the camera's settings from Menu.json and lets the user change them one choice at a time
 * while the camera is connected. On resume, when CamWrapper reports status 2, the activity asks
 * the camera for its parameter file and re-reads Menu.json once the matching status reply arrives;
 * in any other state it reads the cached file at once. Picking an option sends a set-parameter
 * command and records the row and option index, and the matching reply writes that choice into the
 * in-memory JSON and the file. Camera replies reach onStatus and are replayed on the main thread
 * through mHandler. The two fixed action rows sit after the settings rows.
 */
package com.britelix.ucam_tbtx.device.gpcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_tbtx.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;

import generalplus.com.GPCamLib.CamWrapper;
import generalplus.com.GPCamLib.CamWrapper.CamWrapperStatusCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Camera settings from the camera's Menu.json ({"settings":[{"id","name","value","options"}]}, value indexes
 * options), then two fixed rows: ADAS calibration (back to the preview, which shows the calibration line) and
 * firmware upgrade. Without a connection the cached Menu.json is shown read-only.
 */
public class GPCamSettingsActivity extends Activity implements View.OnClickListener, CamWrapperStatusCallback {
    private ListView mListView;
    private SettingsAdapter mAdapter;
    private AlertDialog mProgressDialog;
    /**
     * Created while the activity is built on the main thread, so its posts run on the UI thread;
     * onStatus relies on this to touch views.
     */
    private final Handler mHandler = new Handler();
    private String mMenuPath;
    private JSONObject mMenu;
    /**
     * Starts empty rather than null, so the adapter count (settings + 2) and the bounds in
     * onRowClick work before any menu is read. loadMenu resets it to empty on bad JSON.
     */
    private JSONArray mSettings = new JSONArray();
    /**
     * Row index of a set-parameter request still waiting for its reply, or -1 when none is
     * waiting; mPendingValue holds the option index that was sent with it.
     */
    private int mPendingRow = -1;
    private int mPendingValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A custom title has to be requested before setContentView adds content; setFeatureInt
        // below then fills it with the shared title layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_gpcam_settings);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.app_title)).setText(R.string.gpcam_settings);

        // Both the cached read in loadMenu and the write-back after a successful change use this
        // one path.
        mMenuPath = MainUtils.getCacheVideoPath(this) + File.separator + "Menu.json";
        mListView = (ListView) findViewById(R.id.settings_list);
        mAdapter = new SettingsAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClick(position);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.get().finishActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume and cleared in onPause, so camera replies only reach this screen
        // while it is in front.
        CamWrapper.getComWrapperInstance().setStatusCallback(this);
        // Status 2 is the only state this class treats as connected, here and in onRowClick. In
        // any other state the cached menu is shown, and the settings rows refuse to open.
        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
            showLoadingDialog(getString(R.string.Getting_menu));
            CamWrapper.getComWrapperInstance().GPCamSendGetParameterFile();
        } else {
            loadMenu();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before the pause completes. Once it is cleared, the reply that would have hidden
        // the loading dialog no longer arrives, so the dialog is hidden here as well.
        CamWrapper.getComWrapperInstance().setStatusCallback(null);
        super.onPause();
        hideLoadingDialog();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.app_back) {
            onBackPressed();
        }
    }

    private void loadMenu() {
        // A parse failure, or a reply without a "settings" array, leaves an empty list, so only
        // the two fixed rows are shown.
        try {
            mMenu = new JSONObject(MainUtils.getJsonText(mMenuPath));
            mSettings = mMenu.getJSONArray("settings");
        } catch (JSONException e) {
            mMenu = null;
            mSettings = new JSONArray();
        }
        mAdapter.notifyDataSetChanged();
    }

    private void onRowClick(final int position) {
        // Positions match the adapter: 0..n-1 are settings, n is the ADAS row and n+1 is the
        // firmware row. For example, with 5 settings, position 5 sets the preview flag and
        // finishes, and position 6 opens the upgrade screen.
        if (position == mSettings.length()) {
            GPCamPreviewActivity.mbGdpyJy = true;
            finish();
            return;
        }
        if (position > mSettings.length()) {
            Intent intent = new Intent();
            intent.setClass(this, GPFWUpgradeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intent);
            return;
        }
        // Only the settings rows need a connection; the two fixed rows above work offline.
        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
            Toast.makeText(this, R.string.ucam_not_connect, Toast.LENGTH_SHORT).show();
            return;
        }
        // A row that is not an object, or that has no "options" array, opens no dialog.
        final JSONObject item = mSettings.optJSONObject(position);
        JSONArray options = item == null ? null : item.optJSONArray("options");
        if (options == null) {
            return;
        }
        String[] names = new String[options.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = options.optString(i);
        }
        new AlertDialog.Builder(this)
                .setTitle(item.optString("name"))
                .setSingleChoiceItems(names, item.optInt("value"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only one pending change is tracked; choosing again before the reply
                        // arrives overwrites the row and value.
                        dialog.dismiss();
                        mPendingRow = position;
                        mPendingValue = which;
                        showLoadingDialog(getString(R.string.prompt_loading));
                        // The command carries the setting's own "id" and the chosen option index,
                        // not the row position.
                        CamWrapper.getComWrapperInstance().GPCamSendSetParameter(item.optInt("id"), which);
                    }
                }).show();
    }

    @Override
    public void onStatus(final int nCmdIndex, final int nCmdType, final int nCmdMode, final int nCmdID, final int nDataLen, final byte[] pbyData) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                parseStatus(nCmdType, nCmdMode, nCmdID, pbyData);
            }
        });
    }

    private void parseStatus(int type, int mode, int id, byte[] data) {
        // Replies of type 2 and mode 4 are handled by id: id 2 re-reads the menu, and id 3
        // confirms the pending change.
        if (type == 2 && mode == 4) {
            hideLoadingDialog();
            if (id == 2) {
                loadMenu();
            } else if (id == 3 && mMenu != null && mPendingRow >= 0) {
                try {
                    // The whole menu is saved after the change, so an offline visit later shows
                    // the new choice.
                    mSettings.getJSONObject(mPendingRow).put("value", mPendingValue);
                    MainUtils.saveJsonText(mMenuPath, mMenu.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cleared so that a later id 3 reply without a new request changes nothing.
                mPendingRow = -1;
                mAdapter.notifyDataSetChanged();
            }
        } else if (type == 3 && data != null && data.length >= 2) {
            hideLoadingDialog();
            // The code is little-endian; for example, data {0xC0, 0xFF} gives 0xC0 + (0xFF << 8) =
            // 0xFFC0.
            int code = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
            // The two codes 0xFFC0 and 0xFFC1 show the not-connected toast; any other code shows
            // the failure toast only for mode 4.
            if (code == 0xFFC0 || code == 0xFFC1) {
                Toast.makeText(this, R.string.ucam_not_connect, Toast.LENGTH_SHORT).show();
            } else if (mode == 4) {
                Toast.makeText(this, R.string.forum_opt_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showLoadingDialog(String text) {
        // Hiding first keeps at most one loading dialog open.
        hideLoadingDialog();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        ((TextView) view.findViewById(R.id.dialog_msg)).setText(text);
        mProgressDialog = new AlertDialog.Builder(this).create();
        // It cannot be cancelled, so only a status reply or onPause closes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        // Set after show(), because AlertDialog installs its own content when it is first shown
        // and would replace a view set earlier.
        mProgressDialog.setContentView(view);
        WindowManager.LayoutParams lp = mProgressDialog.getWindow().getAttributes();
        // The width is three quarters of the screen, for example 810 px on a screen 1080 px wide.
        lp.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mProgressDialog.getWindow().setAttributes(lp);
    }

    private void hideLoadingDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    private class SettingsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Two extra rows follow the settings: the ADAS row and the firmware row.
            return mSettings.length() + 2;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for the two fixed rows.
            return mSettings.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(GPCamSettingsActivity.this).inflate(R.layout.device_gpcam_settings_item, parent, false);
            TextView name = (TextView) view.findViewById(R.id.settings_name);
            TextView value = (TextView) view.findViewById(R.id.settings_value);
            JSONObject item = mSettings.optJSONObject(position);
            if (item != null) {
                name.setText(item.optString("name"));
                JSONArray options = item.optJSONArray("options");
                // An index outside options shows an empty value.
                value.setText(options == null ? "" : options.optString(item.optInt("value")));
            } else {
                // The first position after the settings is the ADAS row, and the last is the
                // firmware row.
                name.setText(position == mSettings.length() ? R.string.gpcam_adas_line : R.string.gpcam_fw_upgrade);
                // Cleared because a recycled view may still show a setting's value.
                value.setText("");
            }
            return view;
        }
    }
}
