/*
 * Hosts three tab fragments declared in the layout and switches between them by hiding all of them
 * and showing one, keeping the bottom bar buttons' selected state in step with mCurTab. On create
 * it binds DeviceService, which posts two delayed update checks once connected. When a token and
 * user id are stored, it also starts background jobs that save the user's picture and copy
 * server-granted post rights into AppPreference. Back presses go first to the current tab
 * fragment, whose false return consumes them, before the two-press exit rule runs, and font scale
 * is pinned to 1 through getResources on older releases and attachBaseContext on newer ones.
 */
package com.britelix.ucam_tbtx;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.britelix.ucam_tbtx.device.DeviceService;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainTabActivity extends FragmentActivity implements View.OnClickListener
{
	/**
	 * Tab ids shared by setSelectTab, getFragment and mCurTab; none equals -1, so the first
	 * selection never matches mCurTab.
	 */
	public static final int TAB_FORUM = 1;
	public static final int TAB_DEVICE = 2;
	public static final int TAB_USER = 3;

	/**
	 * Request code that onRequestPermissionsResult matches to recognise the answer to
	 * requestPermission.
	 */
	private static final int PERMISSION_CODES = 1001;
	/**
	 * Runtime permissions asked for after the user agreement is accepted; requestPermission passes
	 * on only the ones not yet granted.
	 */
	private static final String[] PERMISSIONS = new String[]{
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	private LinearLayout mForumButton;
	private RelativeLayout mDeviceButton;
	private LinearLayout mUserButton;
	
	private TabForumFragment mForumFragment;
	private TabDeviceFragment mDeviceFragment;
	private TabUserFragment mUserFragment;

	/**
	 * -1 means no tab is shown yet, so getFragment returns null and isReadyForChange returns true
	 * on the first setSelectTab.
	 */
	private int mCurTab = -1;
	/**
	 * Time in ms of the last back press that showed the exit prompt; starting at 0 makes the first
	 * press always prompt when logged in.
	 */
	private long mExitFirstTime = 0;

	private DeviceService mDeviceService;
	private Handler mHandler = new Handler();
	/**
	 * Lets onResume ask for permissions only on the first resume after agreement, not on every
	 * return to this activity.
	 */
	private boolean mbFirst = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window feature and format are set before super.onCreate and setContentView, because
		// requestWindowFeature must come before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab);
		ActivityManager.get().addActivity(this);
		MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

		mForumButton = (LinearLayout) findViewById(R.id.tab_forum);
		mForumButton.setOnClickListener(this);
		mDeviceButton = (RelativeLayout) findViewById(R.id.tab_device);
		mDeviceButton.setOnClickListener(this);
		mUserButton = (LinearLayout) findViewById(R.id.tab_user);
		mUserButton.setOnClickListener(this);

		// Binding is asynchronous: mDeviceService stays null until onServiceConnected, and
		// onDestroy unbinds with this same connection object.
		bindService(new Intent(MainTabActivity.this, DeviceService.class), serviceconn, Context.BIND_AUTO_CREATE);

		// A stored token and user id together count as logged in; the broadcast and both
		// background jobs below run only then.
		if(!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId()))
		{
			sendBroadcast(new Intent("com.britelix.carcamera.LOGIN_ACTION_FINISH"));
			//下载用户图片
			HttpUtils.sThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					String image = AppPreference.get().getUserImg();
					// The stored value is markup with an image tag, and the URL is the text
					// between src=" and the next quote, e.g. <img src="a/b.jpg"> gives a/b.jpg;
					// values of 10 characters or fewer are skipped.
					if(!TextUtils.isEmpty(image) && image.length() > 10)
					{
						int scrstart = image.indexOf("src=\"") + 5;
						String imageUrl = image.substring(scrstart, image.indexOf("\"", scrstart));
						Bitmap bitmap = HttpUtils.getBitmap(imageUrl);
						// The downloaded bitmap is written as user_img.jpg inside the folder from
						// MainUtils.getUpdatePath.
						BitmapUtils.saveBitmap(MainUtils.getUpdatePath(MainTabActivity.this) + File.separator +
								"user_img.jpg", bitmap, 50, 50, 40);
					}
				}
			});
			//同步用户权限
			HttpUtils.sThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					Map<String, String> params = new HashMap<>();
					params.put("user_id", AppPreference.get().getUserId());
					params.put("product_id", "100003");
					String json = HttpUtils.submitText("http://api.server.example/?s=Ucam.login.userrights", params);
					// Replies of 4 characters or fewer are ignored, and rights are copied only
					// when code is 1; each right becomes true only if its field equals 1, and a
					// missing field reads as 0 through optInt, so it is stored as false.
					if (!TextUtils.isEmpty(json) && json.length() > 4) {
						try {
							JSONObject jsonObject = new JSONObject(json);
							int nCode = jsonObject.optInt("code");
							if(nCode == 1)
							{
								AppPreference.get().setCommendpost(jsonObject.optInt("commend_post") == 1);
								AppPreference.get().setDeletepost(jsonObject.optInt("del_post") == 1);
								AppPreference.get().setToppost(jsonObject.optInt("top_post") == 1);
								AppPreference.get().setShowCommendExtendBar(jsonObject.optInt("show_recommend_extendbar") == 1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
		
		// The layout starts in portrait form, with the bottom bar shown and 45 dp kept below the
		// content, until onConfigurationChanged reports otherwise.
		updateOrientation(Configuration.ORIENTATION_PORTRAIT);
		
		// Must run before setSelectTab, which reads the fragment fields filled here.
		initFragment();
		// The forum tab opens first only with a network and a stored token; otherwise the device
		// tab is shown.
		if(WiFiManager.isNetworkAvailable(this) && !TextUtils.isEmpty(AppPreference.get().getUserToken()))
			setSelectTab(TAB_FORUM);
		else
			setSelectTab(TAB_DEVICE);
	}

	/**
	 * On API 25 and below, any font scale above 1 is forced back to 1 on every call by updating
	 * the returned Resources in place; scales of 1 or less are kept.
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = res.getConfiguration();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && config.fontScale > 1)
		{
			config.fontScale = 1;
			res.updateConfiguration(config,res.getDisplayMetrics());
		}
		return res;
	}

	/**
	 * Above API 25 the base context is rebuilt with font scale 1 before it is attached, so all
	 * resources from it see the pinned scale; at or below that level getResources does the pinning
	 * instead.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
		{
			Configuration configuration = newBase.getResources().getConfiguration();
			configuration.fontScale = 1;//0.85 小; 1;//标准大小; 1.15;//大; 1.3;//超大
//设置默认字体大小,
			Context context = newBase.createConfigurationContext(configuration);
			super.attachBaseContext(context);
		}
		else
		{
			super.attachBaseContext(newBase);
		}
	}

	@Override
	public void onBackPressed()
	{
		// The shown tab gets the press first; a false return means it handled the press, and
		// nothing else happens.
		Fragment fragment = getFragment(mCurTab);
		if(fragment instanceof TabForumFragment)
		{
			if(!mForumFragment.onBackPressed())
				return;
		}
		else if(fragment instanceof TabDeviceFragment)
		{
			if(!mDeviceFragment.onBackPressed())
				return;
		}
		else if(fragment instanceof TabUserFragment)
		{
			if(!mUserFragment.onBackPressed())
				return;
		}
		// While logged in, leaving takes two presses within 2000 ms: a first press, or one more
		// than 2 s after the last prompt, only shows the prompt and records its time. Without a
		// login one press finishes the activity.
		long curTime = System.currentTimeMillis();
		if(curTime - mExitFirstTime > 2000 && !TextUtils.isEmpty(AppPreference.get().getUserToken())
				&& !TextUtils.isEmpty(AppPreference.get().getUserId()))
		{
			Toast.makeText(MainTabActivity.this, R.string.prompt_exit_twotimes, 
					Toast.LENGTH_SHORT).show();
			mExitFirstTime = curTime;
		}
		else
		{
			finish();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Unbinding and clearing every message on mHandler stops the pending update checks from
		// running after the activity is destroyed.
		unbindService(serviceconn);
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		ActivityManager.get().finishActivity(this);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Runtime permission requests exist from API 23 (M), so older devices skip this; mbFirst
		// is cleared even there, so the check happens once per instance.
		if(AppPreference.get().getUserAgreement() && mbFirst)
		{
			mbFirst = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				requestPermission();
		}
	}
	
	/**
	 * Kept in a field so that bindService and unbindService receive the same connection object.
	 */
	ServiceConnection serviceconn = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mDeviceService = ((DeviceService.DeviceCoreBinder)service).getService();

			// Both checks run on the main thread through mHandler, staggered 3 s and 7 s after the
			// connection.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mDeviceService.checkUpdateGPCam();
				}
			}, 3000);
			
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mDeviceService.checkUpdateApp();
				}
			}, 7000);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.tab_forum:
			{
				//判断是否登陆
				long preTime = System.currentTimeMillis() / 1000;
				// Login time is kept in seconds, like preTime; 2592000 s is 30 days, so a login
				// that old, or a missing token or id, opens LoginActivity instead of switching
				// tabs.
				long loginTime = AppPreference.get().getLoginTime();
				if (TextUtils.isEmpty(AppPreference.get().getUserToken())
						|| TextUtils.isEmpty(AppPreference.get().getUserId())
						|| preTime - loginTime >= 2592000)
				{
					Intent intent = new Intent();
					intent.setClass(this, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					startActivity(intent);
					// Leaves the switch before setSelectTab, so the current tab stays shown behind
					// the login screen.
					break;
				}
				setSelectTab(TAB_FORUM);
			} break;
			
			case R.id.tab_device:
			{
				setSelectTab(TAB_DEVICE);
			} break;
			
			case R.id.tab_user:
			{
				setSelectTab(TAB_USER);
			} break;
		}
	}
	
	/**
	 * The fragments come from the layout and are found by id; every visible one is hidden, so
	 * nothing shows until setSelectTab picks a tab, including fragments restored visible after
	 * recreation.
	 */
	private void initFragment()
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		mForumFragment = (TabForumFragment)fragmentManager.findFragmentById(R.id.fragement_forum);
		mDeviceFragment = (TabDeviceFragment)fragmentManager.findFragmentById(R.id.fragement_device);
		mUserFragment = (TabUserFragment)fragmentManager.findFragmentById(R.id.fragement_user);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if(mForumFragment != null && !mForumFragment.isHidden())
			transaction.hide(mForumFragment);
		if(mDeviceFragment != null && !mDeviceFragment.isHidden())
			transaction.hide(mDeviceFragment);
		if(mUserFragment != null && !mUserFragment.isHidden())
			transaction.hide(mUserFragment);
		transaction.commit();
	}

	/**
	 * Asks the shown tab whether it may be left; with no tab shown it returns true, and all three
	 * fragments here return true.
	 */
	private boolean isReadyForChange()
	{
		Fragment fragment = getFragment(mCurTab);
		if(fragment instanceof TabForumFragment)
			return mForumFragment.isReadyForChange();
		else if(fragment instanceof TabDeviceFragment)
			return mDeviceFragment.isReadyForChange();
		else if(fragment instanceof TabUserFragment)
			return mUserFragment.isReadyForChange();
		return true;
	}
	
	/**
	 * Selecting the current tab, or leaving a tab that refuses, does nothing. Otherwise every tab
	 * is hidden and the chosen one shown in one transaction; an id with no fragment hides
	 * everything and leaves mCurTab and the buttons as they were.
	 */
	private void setSelectTab(int id)
	{
		if(mCurTab == id)
			return;
		if(!isReadyForChange())
			return;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if(mForumFragment != null && !mForumFragment.isHidden())
			transaction.hide(mForumFragment);
		if(mDeviceFragment != null && !mDeviceFragment.isHidden())
			transaction.hide(mDeviceFragment);
		if(mUserFragment != null && !mUserFragment.isHidden())
			transaction.hide(mUserFragment);

		Fragment fragment = getFragment(id);
		if(fragment != null)
		{
			transaction.show(fragment);
			mForumButton.setSelected(false);
			mDeviceButton.setSelected(false);
			mUserButton.setSelected(false);
			switch(id)
			{
				case TAB_FORUM:
				{
					mForumButton.setSelected(true);
				} break;

				case TAB_DEVICE:
				{
					mDeviceButton.setSelected(true);
				} break;

				case TAB_USER:
				{
					mUserButton.setSelected(true);
				} break;
			}
			mCurTab = id;
		}
		transaction.commit();
	}
	
	/**
	 * Maps a tab id to its fragment field; any other id, including -1, gives null.
	 */
	private Fragment getFragment(int id)
	{
		Fragment frg = null;
		switch(id)
		{
			case TAB_FORUM:
			{
				frg = mForumFragment;
			} break;
			
			case TAB_DEVICE:
			{
				frg = mDeviceFragment;
			} break;
			
			case TAB_USER:
			{
				frg = mUserFragment;
			} break;
		}
		return frg;
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateOrientation(newConfig.orientation);
	}
	
	/**
	 * Landscape hides the bottom bar and removes the content's bottom margin; portrait shows the
	 * bar and sets the margin to 45 dp, e.g. density 2.0 gives 90 px. Any other orientation value
	 * leaves the layout unchanged.
	 */
	private void updateOrientation(int orientation) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.tab_bottom_bar).setVisibility(View.GONE);
			View layout = findViewById(R.id.tab_content);
			RelativeLayout.LayoutParams layoutparam =
					(RelativeLayout.LayoutParams)layout.getLayoutParams();
			layoutparam.bottomMargin = 0;
			layout.setLayoutParams(layoutparam);
		} else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			findViewById(R.id.tab_bottom_bar).setVisibility(View.VISIBLE);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			float density = dm.density;
			View layout = findViewById(R.id.tab_content);
			RelativeLayout.LayoutParams layoutparam =
					(RelativeLayout.LayoutParams)layout.getLayoutParams();
			layoutparam.bottomMargin = (int)(45 * density);
			layout.setLayoutParams(layoutparam);
		}
	}

	/**
	 * Checks each entry of PERMISSIONS and requests only the ungranted ones; if all are granted no
	 * dialog appears and onRequestPermissionsResult is not called.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestPermission(){
		//创建一个mPermissionList，逐个判断哪些权限未授予，未授予的权限存储到mPerrrmissionList中
		List<String> mPermissionList = new ArrayList<>();

		for (int i = 0; i < PERMISSIONS.length; i++)
		{
			if (ContextCompat.checkSelfPermission(this,PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED)
				mPermissionList.add(PERMISSIONS[i]);
		}
		//判断是否为空
		if (mPermissionList.size() > 0)
		{//请求权限方法
			//将List转为数组
			String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);
			//这个触发下面onRequestPermissionsResult这个回调
			requestPermissions(permissions, PERMISSION_CODES);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_CODES: {
				// An empty result, as when the request is interrupted, shows nothing; one denied
				// entry is enough to show the warning toast.
				if (grantResults.length > 0) {
					boolean flag = true;
					for (int i = 0; i < grantResults.length; i++) {
						if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
							flag = false;
						}
					}
					if (!flag) {
						Toast.makeText(this, "您取消了部分权限， 部分功能将无法正常使用， 影响app的体验！", Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
	}
}
