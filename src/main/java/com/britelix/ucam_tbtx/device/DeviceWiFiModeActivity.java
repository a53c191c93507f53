/*
 * Lists nearby Wi-Fi networks whose SSID starts with "DVR_", lets the user pick one and enter a
 * password to join it, then opens GPCamPreviewActivity. Each onResume turns off the hotspot and
 * turns on Wi-Fi. After the first pause it may jump straight to the preview; otherwise it starts a
 * scan. Scanning and joining run on WiFIListThread and ConnectWiFIThread, which post their results
 * through mHandler so the adapter, dialogs and preferences are only touched on the UI thread. Each
 * thread has a running flag that blocks a second start and an exit flag that onPause sets so a
 * late result is dropped; a loading dialog covers the screen from each start until its posted
 * result.
 */
package com.britelix.ucam_tbtx.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_tbtx.AppPreference;
import com.britelix.ucam_tbtx.MainApplication;
import com.britelix.ucam_tbtx.R;
import com.britelix.ucam_tbtx.device.gpcam.GPCamPreference;
import com.britelix.ucam_tbtx.device.gpcam.GPCamPreviewActivity;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import generalplus.com.GPCamLib.CamWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * WIFI模式界面.<br>
 */
public class DeviceWiFiModeActivity extends Activity implements View.OnClickListener {
    /**
     * Request code sent with requestPermissions and matched in onRequestPermissionsResult; other
     * codes are ignored there.
     */
    private static final int PERMISSION_CODES = 1002;
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private ListView mWifiListView;
    private WIFiAdapter mWIFiAdapter;
    /**
     * Settings-tip dialog; showWiFiSettingTip replaces it and onPause dismisses it.
     */
    private AlertDialog mPopDialog = null;
    /**
     * One loading dialog shared by scanning and connecting; showLoadingDialog dismisses any
     * previous one, so at most one is shown.
     */
    private AlertDialog mProgressDialog;
    /**
     * Created with the activity, so it posts to the UI thread's looper; both worker threads
     * deliver results through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Null until the first scan and again after onPause; updateWifiList checks it to avoid
     * parallel scans.
     */
    private WiFIListThread mWiFiListThread;
    private ConnectWiFIThread mConnectWiFIThread;
    /**
     * Stays true until the first onPause, so the first onResume never redirects to the preview.
     */
    private boolean bFirst = true;
    /**
     * Set only when a request is actually sent, so a screen whose permissions are already granted
     * keeps rechecking on each resume.
     */
    private boolean mbPermissionAsked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView. The custom
        // title layout can only be applied after the content view is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_wifimode);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        ActivityManager.get().addActivity(this);

        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));
        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.app_title)).setText(R.string.device_wifi_mode);

        findViewById(R.id.wifi_refresh).setOnClickListener(this);
        findViewById(R.id.device_setwifi).setOnClickListener(this);
        findViewById(R.id.device_enterdevice).setOnClickListener(this);

        mWifiListView = (ListView)findViewById(R.id.wifi_list);
        mWIFiAdapter = new WIFiAdapter(this);
        mWifiListView.setAdapter(mWIFiAdapter);
        // Tapping a row only moves the highlight; the highlighted row is the one that shows the
        // password field and connect button.
        mWifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mWIFiAdapter.setHighLightPosition(position);
            }
        });
    }

    /**
     * On API 25 and below, caps the shared configuration's fontScale at 1.0 in place; smaller
     * scales are kept. For example, 1.3 becomes 1.0 while 0.85 stays 0.85. Higher API levels are
     * handled in attachBaseContext instead.
     */
    @Override
    public Resources getResources() {
        /* 强制本app使用1.0fontScale大小 */
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (config.fontScale > 1.0f) {
                config.fontScale = 1.0f;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
        return res;
    }

    /**
     * On API levels above 25, wraps the base context in one whose fontScale is exactly 1.0, so
     * both larger and smaller system font sizes are overridden. Lower levels pass the context
     * through and rely on getResources.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.fontScale = 1.0f;
            Context cont = newBase.createConfigurationContext(configuration);
            super.attachBaseContext(cont);
        }else{
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the activity that onCreate registered with ActivityManager.
        ActivityManager.get().finishActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        // stopThread only sets a flag that the loops check. A sleep already in progress still
        // finishes; the result it then posts is dropped.
        if(mWiFiListThread != null) {
            mWiFiListThread.stopThread();
            mWiFiListThread = null;
        }

        if(mConnectWiFIThread != null) {
            mConnectWiFIThread.stopThread();
            mConnectWiFIThread = null;
        }

        // From here on, onResume may redirect to the preview.
        bFirst = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The hotspot is closed before Wi-Fi is opened, and both happen before the SSID is read
        // for the redirect check.
        if(WiFiManager.isWiFiApEnabled(this)) {
            WiFiManager.closeWiFiAp(this);
        }
        if(!WiFiManager.isWiFiEnabled(this)) {
            WiFiManager.openWiFi(this);
        }

        String curssid = WiFiManager.getSSID(this);
        // Redirects only on a resume after a pause, when the current SSID starts with "DVR_" or
        // the camera status is 2. For example, if the user returns from system settings after
        // joining "DVR_1234", the preview opens and this screen finishes.
        if(!bFirst && ((!TextUtils.isEmpty(curssid) && curssid.startsWith("DVR_")) || CamWrapper.getComWrapperInstance()
                .GPCamGetStatus() == 2)) {
            try {
                Intent intent = new Intent();
                intent.setClass(this, GPCamPreviewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(intent);
                AppPreference.get().setDeviceSelectFirst(false);
                finish();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        MainApplication app =  (MainApplication)getApplication();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Called on API 21 and above, each time before scanning starts.
            app.SetNetWork(false);
        }

        // Location permissions are requested once per screen on API 23 and above. Without them the
        // scan list may come back empty.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !mbPermissionAsked) {
            requestPermission();
        }

        // openWiFi was just called, but Wi-Fi may not report enabled yet; in that case the tip
        // dialog is shown instead of scanning.
        if(WiFiManager.isWiFiEnabled(this)) {
            updateWifiList();
        } else {
            showWiFiSettingTip();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;
            case R.id.wifi_refresh:
                // Ignored while a scan is already running; see updateWifiList.
                updateWifiList();
                break;
            case R.id.device_setwifi:
                try {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Opens the preview without checking which network is connected, and closes this
            // screen the same way a successful connect does.
            case R.id.device_enterdevice:
                try {
                    Intent intent = new Intent();
                    intent.setClass(this, GPCamPreviewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    startActivity(intent);
                    AppPreference.get().setDeviceSelectFirst(false);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces any tip already showing. Both buttons dismiss the dialog, and the second one also
     * opens the system Wi-Fi settings.
     */
    public void showWiFiSettingTip() {
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }
        View dialoglayout = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
        TextView title = (TextView)dialoglayout.findViewById(R.id.dialog_title);
        TextView msg = (TextView)dialoglayout.findViewById(R.id.dialog_msg);
        TextView btntxt1 = (TextView)dialoglayout.findViewById(R.id.dialog_bt1);
        TextView btntxt2 = (TextView)dialoglayout.findViewById(R.id.dialog_bt2);
        title.setVisibility(View.GONE);
        msg.setText(R.string.device_conn_help);
        btntxt1.setText(R.string.prompt_cancel);
        btntxt2.setText(R.string.device_enter_wifisettings);

        btntxt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopDialog.dismiss();
            }
        });
        btntxt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopDialog.dismiss();
                try {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The content view is set after show because AlertDialog installs its own layout the first
        // time it is shown, which would replace a view set before.
        mPopDialog = new AlertDialog.Builder(this).create();
        mPopDialog.show();
        mPopDialog.setContentView(dialoglayout);
        WindowManager.LayoutParams lp = mPopDialog.getWindow().getAttributes();
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        // Multiplies before dividing, so integer math keeps precision: a 1080-pixel-wide screen
        // gives 7560 / 8 = 945.
        lp.width = outMetrics.widthPixels * 7/8;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(lp);
    }

    /**
     * Not cancelable, so back cannot close it; only hideLoadingDialog or a later call here removes
     * it. Its width is 3/4 of the screen, e.g. 1080 gives 810.
     */
    private void showLoadingDialog(String msg) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        View dialoglayout = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        TextView text = (TextView)dialoglayout.findViewById(R.id.dialog_msg);
        text.setText(msg);
        mProgressDialog = new AlertDialog.Builder(this).create();
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        mProgressDialog.setContentView(dialoglayout);
        WindowManager.LayoutParams lp = mProgressDialog.getWindow().getAttributes();
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        lp.width = outMetrics.widthPixels * 3/4;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mProgressDialog.getWindow().setAttributes(lp);
    }

    /**
     * Does nothing if no loading dialog is showing.
     */
    public void hideLoadingDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Returns early while the previous scan reports running. A new Thread object is made for each
     * scan because a Thread can be started only once.
     */
    public void updateWifiList() {
        if(mWiFiListThread != null && mWiFiListThread.isRunning())
            return;
        showLoadingDialog(getResources().getString(R.string.device_scaning));
        mWiFiListThread = new WiFIListThread();
        mWiFiListThread.startThread();
    }

    /**
     * Empty SSID or password returns silently with no message, so a network with no password
     * cannot be joined through this path. A second request while one is running is also ignored.
     */
    public void connectSSID(String ssid, String pass) {
        if(TextUtils.isEmpty(ssid) || TextUtils.isEmpty(pass)) {
            return;
        }

        if(mConnectWiFIThread != null && mConnectWiFIThread.isRunning())
            return;

        showLoadingDialog(getResources().getString(R.string.client_conn_loading));
        mConnectWiFIThread = new ConnectWiFIThread(ssid, pass);
        mConnectWiFIThread.startThread();
    }

    /**
     * Collects only the permissions not yet granted. If all are granted, nothing is requested and
     * the asked flag stays false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission() {
        List<String> permissionList = new ArrayList<>();
        for(String p : PERMISSIONS) {
            if(ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(p);
            }
        }

        if(permissionList.size() > 0) {
            mbPermissionAsked = true;
            requestPermissions(permissionList.toArray(new String[permissionList.size()]), PERMISSION_CODES);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty result array is skipped; if any single entry is denied, a long toast is shown
        // once.
        if(requestCode == PERMISSION_CODES && grantResults.length > 0) {
            boolean permissionsResult = true;
            for(int i = 0; i < grantResults.length; i++) {
                if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionsResult = false;
                }
            }
            if(!permissionsResult) {
                Toast.makeText(this, "您取消了部分权限， " +
                        "部分功能将无法正常使用， " +
                        "影响app的体验！", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Holds the SSIDs shown in the list. One row at mHighLightPosition is drawn in connect mode.
     * addWifi and clear do not refresh the view, so callers must call notifyDataSetChanged;
     * setHighLightPosition refreshes on its own.
     */
    public class WIFiAdapter extends BaseAdapter {
        private Activity mActivity;
        private LayoutInflater mInflater;
        private List<String> mWifiList;
        private int mHighLightPosition;

        WIFiAdapter(Activity a) {
            mWifiList = new ArrayList<>();
            // Starts at 0 so the first network of a fresh list is already expanded; clear resets
            // it to 0 as well.
            mHighLightPosition = 0;
            mActivity = a;
            mInflater = LayoutInflater.from(mActivity);
        }

        public void addWifi(String wifi) {
            mWifiList.add(wifi);
        }

        public void clear() {
            mWifiList.clear();
            mHighLightPosition = 0;
        }

        /**
         * Clamps into the list range: with 3 items, 5 becomes 2 and -1 becomes 0. On an empty list
         * the result is -1, so no row matches.
         */
        public void setHighLightPosition(int position) {
            mHighLightPosition = position;
            if(mHighLightPosition < 0)
                mHighLightPosition = 0;
            if(mHighLightPosition >= mWifiList.size())
                mHighLightPosition = mWifiList.size() - 1;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mWifiList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for any out-of-range position instead of throwing.
            if(position < 0 || mWifiList.size() == 0 || mWifiList.size() <= position) {
                return null;
            }
            return mWifiList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;

            if(convertView == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.activity_device_wifilistitem, null);
                holder.mConnectFrame = (ViewGroup)view.findViewById(R.id.wifi_connect);
                holder.mSSID1 = (TextView)view.findViewById(R.id.ssidname1);
                holder.mStatusFrame = (ViewGroup)view.findViewById(R.id.wifi_status);
                holder.mSSID2 = (TextView)view.findViewById(R.id.ssidname2);
                holder.mPass = (EditText)view.findViewById(R.id.ssidpass);
                // The listener is attached only when a row is inflated; reused rows keep it and
                // reach their data through the tag.
                view.findViewById(R.id.ssidconnect).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button's tag is the same ViewHolder as its row, set when the row is inflated.
                        // This lets a reused row read its current SSID and password at click time,
                        // not at inflate time.
                        ViewHolder holder = (ViewHolder)v.getTag();
                        connectSSID(holder.mSSID2.getText().toString(), holder.mPass.getEditableText
                                ().toString());
                    }
                });
                // The row and its button share one ViewHolder, which the click listener above
                // relies on.
                view.setTag(holder);
                view.findViewById(R.id.ssidconnect).setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder)view.getTag();
            }

            holder.mStatusFrame.setTag(position);
            // The soft keyboard is hidden each time a row is bound, so changing the highlight,
            // which redraws the list, also closes it.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(holder.mPass.getWindowToken(), 0);

            String wifi = mWifiList.get(position);
            // The highlighted row writes its SSID into mSSID2, the field the connect button reads.
            // Other rows write it into mSSID1 and show the status frame.
            if(position == mHighLightPosition) {
                holder.mConnectFrame.setVisibility(View.VISIBLE);
                holder.mStatusFrame.setVisibility(View.GONE);
                holder.mSSID2.setText(wifi);
            } else {
                holder.mSSID1.setText(wifi);
                holder.mConnectFrame.setVisibility(View.GONE);
                holder.mStatusFrame.setVisibility(View.VISIBLE);
            }

            return view;
        }

        private class ViewHolder {
            ViewGroup mConnectFrame;
            TextView mSSID1;
            ViewGroup mStatusFrame;
            TextView mSSID2;
            EditText mPass;
        }
    }

    /**
     * Waits up to 5 s for Wi-Fi to turn on, starts a scan, waits 500 ms, then polls up to 10 more
     * times at 400 ms while the list is empty. Only "DVR_" SSIDs are kept, and the list is handed
     * to the UI thread.
     */
    class WiFIListThread extends Thread {
        /**
         * True from the start of run until the result has been posted, which may be before that
         * post has run.
         */
        private boolean mbRunning = false;
        private boolean mbExit = false;

        @Override
        public void run() {
            mbRunning = true;
            final List<String> ssidlist = new ArrayList<>();
            List<ScanResult> wifiList;

            if (!WiFiManager.isWiFiEnabled(DeviceWiFiModeActivity.this)) {
                WiFiManager.openWiFi(DeviceWiFiModeActivity.this);
            }
            // 50 polls at 100 ms give a 5 s limit; the scan is started even if Wi-Fi never reports
            // enabled.
            int n = 50;
            while (n > 0 && !mbExit && !WiFiManager.isWiFiEnabled(DeviceWiFiModeActivity.this)) {
                n--;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            WiFiManager.scanWifiList(DeviceWiFiModeActivity.this);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            wifiList = WiFiManager.getWifiList(DeviceWiFiModeActivity.this);
            n = 10;
            // An empty result is retried for up to 10 × 400 ms = 4 s; a non-empty first read skips
            // the loop.
            while(n > 0 && !mbExit && wifiList.size() == 0) {
                n--;
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                wifiList = WiFiManager.getWifiList(DeviceWiFiModeActivity.this);
            }
            for(int i = 0; i < wifiList.size() && !mbExit; i++) {
                ScanResult result = wifiList.get(i);
                // Entries with an empty SSID are skipped before the prefix test.
                if(TextUtils.isEmpty(result.SSID))
                    continue;
                if(result.SSID.startsWith("DVR_"))
                    ssidlist.add(result.SSID);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A scan stopped by onPause leaves the adapter and the loading dialog
                    // untouched.
                    if (mbExit) {
                        return;
                    }
                    // Clearing also resets the highlight to the first row.
                    mWIFiAdapter.clear();
                    for(int i = 0; i < ssidlist.size(); i++)
                        mWIFiAdapter.addWifi(ssidlist.get(i));
                    mWIFiAdapter.notifyDataSetChanged();

                    hideLoadingDialog();
                    // When nothing was found and location is off, the user is asked to turn on
                    // GPS.
                    if(ssidlist.size() == 0 && !MainUtils.isGpsEnabled(DeviceWiFiModeActivity.this)) {
                        Toast.makeText(DeviceWiFiModeActivity.this,
                                getResources().getString(R.string.open_gps), Toast.LENGTH_LONG).show();
                    }
                }
            });
            mbRunning = false;
        }

        public boolean isRunning() {
            return mbRunning;
        }
        /**
         * Only sets the flag; the loops and the posted runnable check it.
         */
        public void stopThread() {
            mbExit = true;
        }
        /**
         * Clears the exit flag before starting, so a thread object is started at most once.
         */
        public void startThread() {
            mbExit = false;
            start();
        }
    }

    /**
     * Joins mSSID with mPass as a WPA network unless it is already the current network, then
     * reports success or failure on the UI thread.
     */
    class ConnectWiFIThread extends Thread {
        private String mSSID;
        private String mPass;
        private boolean mbRunning = false;
        private boolean mbExit = false;

        ConnectWiFIThread(String ssid, String pass) {
            mSSID = ssid;
            mPass = pass;
        }

        @Override
        public void run() {
            mbRunning = true;
            String curssid = WiFiManager.getSSID(DeviceWiFiModeActivity.this);
            // Already on the target network: only a 500 ms pause, with no network added.
            if(mSSID.equals(curssid)) {
                /* 已经连上WiFi */
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                /* 需要连接WiFI */
                WiFiManager.addWiFiNetwork(DeviceWiFiModeActivity.this, mSSID, mPass, WiFiManager.WifiSecurityType.WIFICIPHER_WPA);
                // Because the loop runs while n >= 0, it checks up to 16 times: n goes 15, 14, …
                // 0, which is 16 × 200 ms = 3.2 s at most.
                int n = 15;
                while(n >= 0 && !mbExit && !mSSID.equals(curssid)) {
                    n--;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    curssid = WiFiManager.getSSID(DeviceWiFiModeActivity.this);
                }
                // This 3 s wait runs whether or not polling matched, and the SSID is not read
                // again after it.
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The result is judged by the SSID read last, which must be mSSID itself.
            final String fssid = curssid;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dropped if onPause stopped the thread; the loading dialog is then left to
                    // the activity's own lifecycle.
                    if (mbExit) {
                        return;
                    }
                    if(mSSID.equals(fssid)) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        hideLoadingDialog();
                        // The SSID and password are saved only after that network is confirmed.
                        GPCamPreference.get().setWifiName(mSSID);
                        GPCamPreference.get().setWifiPass(mPass);
                        // Stores the password per SSID as well as the last name and password used.
                        GPCamPreference.get().setGpWiFiPassWord(mSSID, mPass);
                        try {
                            Intent intent = new Intent();
                            intent.setClass(DeviceWiFiModeActivity.this, GPCamPreviewActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                            startActivity(intent);
                            AppPreference.get().setDeviceSelectFirst(false);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // A failed join only hides the loading dialog and shows a toast, so the
                        // user can edit the password and retry.
                        hideLoadingDialog();
                        Toast.makeText(DeviceWiFiModeActivity.this,
                                getResources().getString(R.string.ucam_not_connect), Toast.LENGTH_LONG).show();
                    }
                }
            });
            mbRunning = false;
        }

        public boolean isRunning() {
            return mbRunning;
        }
        /**
         * Only sets the flag; sleeps already under way still run to completion.
         */
        public void stopThread() {
            mbExit = true;
        }
        public void startThread() {
            mbExit = false;
            start();
        }
    }
}
