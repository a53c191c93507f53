/*
 * Shows one photo fragment under a custom title bar, whose back button runs onBackPressed and
 * whose menu button toggles the fragment's edit mode. Font scale is pinned to 1 by the same
 * getResources and attachBaseContext pair as MainTabActivity. In landscape the window goes full
 * screen and the title container, found by reflection, is hidden; portrait undoes both. The
 * activity registers with ActivityManager in onCreate and removes itself in onDestroy.
 */
package com.britelix.ucam_tbtx;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;

import java.lang.reflect.Field;

public class TabPhotoActivity extends FragmentActivity implements View.OnClickListener
{	
	private TabPhotoFragment mPhotoFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The custom title must be requested before super.onCreate and setContentView, and its
		// layout set after setContentView; only then can the title views below be found.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
		ActivityManager.get().addActivity(this);
		MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

		findViewById(R.id.app_back).setOnClickListener(this);
		ImageView menu = (ImageView)findViewById(R.id.app_menu);
		menu.setImageResource(R.drawable.ic_photo_edit);
		menu.setOnClickListener(this);
		TextView title = (TextView)findViewById(R.id.app_title);
		title.setText(R.string.main_tab_photo);
		
		initFragment();
	}
	
	/**
	 * The fragment is declared in the layout; this looks it up for onClick and makes sure it is
	 * shown.
	 */
	private void initFragment() 
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		mPhotoFragment = (TabPhotoFragment)fragmentManager.findFragmentById(R.id.fragement_photo);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.show(mPhotoFragment);
		transaction.commit();
	}

	/**
	 * On API 25 and below, any font scale above 1 is forced to 1 on each call by updating the
	 * returned Resources in place.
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
	 * Above API 25 the context is rebuilt with font scale 1 before it is attached; at or below
	 * that level getResources does the pinning.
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
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.app_back:
			{
				onBackPressed();
			} break;
			
			case R.id.app_menu:
			{
				mPhotoFragment.switchEdit();
			} break;
		}
	}

	/**
	 * Reads the framework's internal title_container id by reflection; any failure is printed and
	 * gives null, which is also returned, so callers check for null.
	 */
	private View getTitleContainerView()
	{
		Object titleContainerId = null;
		try {
			Field field = Class.forName("com.android.internal.R$id").getField("title_container");
			titleContainerId = field.get(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(titleContainerId != null) {
			return findViewById((Integer)titleContainerId);
		} else
			return null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// The full-screen flag and the hidden title container give the content the whole screen in
		// landscape, and portrait reverses both; other orientation values change nothing.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View vt = getTitleContainerView();
			if(vt != null)
				vt.setVisibility(View.GONE);
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View vt = getTitleContainerView();
			if(vt != null)
				vt.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Removes this activity from ActivityManager after super.onDestroy, matching the addActivity
	 * call in onCreate.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ActivityManager.get().finishActivity(this);
	}
}
