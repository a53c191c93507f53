/*
 * A FrameLayout that shows a pull-to-refresh list of recommended forum posts and handles taps on
 * each row's controls. Network calls run on HttpUtils.sThreadPool or a new thread, and their
 * results are handed back to the UI thread through mHandler. createFrame must run first, after the
 * layout's children exist, because it looks them up and sets mActivity and the adapter that the
 * other methods use. getHotData fills mHotDataList, and getData loads pages of posts, falling back
 * to a cached copy of page 1. Pages 1, 6, 11 and so on clear the list and add a header entry plus
 * one random hot post.
 */
package com.britelix.ucam_tbtx.forum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnDismissListener;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_tbtx.AppPreference;
import com.britelix.ucam_tbtx.AppWebViewActivity;
import com.britelix.ucam_tbtx.R;
import com.britelix.ucam_tbtx.photo.ImageBrowseActivity;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.view.MaterialRefresh.MaterialRefreshLayout;
import com.britelix.view.MaterialRefresh.MaterialRefreshListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter sends row-control clicks to onClick, and the refresh layout calls the listener
 * methods for pull-down refresh (page 1) and load-more (next page).
 */
public class ForumRecommendView extends FrameLayout implements OnClickListener, MaterialRefreshListener {
	/**
	 * One-based page most recently requested. Load-more increments it before the request, a result
	 * with code 0 steps it back, and it never goes below 1.
	 */
	private int m_CurPage = 1;
	private MaterialRefreshLayout mMaterialRefreshLayout;
	private ListView mListView;
	private ForumDataListAdapter mForumListAdapter;
	private ShareDialog mShareDialog;
	private Activity mActivity;
	/**
	 * Set by updateData, checked by resumeFrame, and cleared whenever a getData result is applied,
	 * whichever page that was.
	 */
	private boolean mbUpdateData = false;
	/**
	 * Written only by getHotData's UI-thread runnable, which replaces the whole content. getData
	 * reads it on a list reset to pick one hot post, so it is empty until the first hot fetch
	 * finishes.
	 */
	final List<ForumDataInfo> mHotDataList = new ArrayList<ForumDataInfo>();

	/**
	 * Item ids passed to Menu.add in showPopupMenu and matched again in its click listener.
	 */
	private static final int MENU_DOWN = 1;
	private static final int MENU_COMMEND = 3;
	private static final int MENU_TOPPOST = 4;
	private AlertDialog mProgressDialog;

	/**
	 * Only marks the data as stale; the reload happens on the next resumeFrame.
	 */
	public void updateData() {
		mbUpdateData = true;
	}

	public ForumRecommendView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ForumRecommendView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Every later call depends on mActivity and the adapter set here, so this must run once the
	 * layout has been inflated into this view.
	 */
	@SuppressLint("InflateParams")
	public void createFrame(Activity activity) {
		mActivity = activity;

		mMaterialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.recommend_refresh);
		mMaterialRefreshLayout.setMaterialRefreshListener(this);
		mMaterialRefreshLayout.setIsOverLay(true);
		mListView = (ListView) findViewById(R.id.recommend_listview);
		mForumListAdapter = new ForumDataListAdapter(mActivity);
		mForumListAdapter.setOnClickListener(this);
		mListView.setAdapter(mForumListAdapter);
		mForumListAdapter.setupForumRecommendHeadView();
		// When scrolling stops and the playing row is outside the visible range, playback is
		// stopped. For example, with rows 3 to 8 visible and row 10 playing, row 10 is stopped; a
		// paused row is stopped the same way.
		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					int fv = view.getFirstVisiblePosition();
					int lv = view.getLastVisiblePosition();
					long pos = mForumListAdapter.getPlayPosition();
					if (pos < fv
							|| pos > lv) {
						if (mForumListAdapter.isPlay() || mForumListAdapter.isPause()) {
							mForumListAdapter.stopPlay();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		// Nothing loads until both a user token and a user id exist. Delaying the posts request by
		// 500 ms gives the hot-post request a head start, but if it has not finished, page 1 is
		// built without a hot post.
		if (!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())) {
			getHotData();
			mHandler.postDelayed(new Runnable() {
				public void run() {
					getData(m_CurPage);
				}
			}, 500);
		}
	}

	/**
	 * Dismisses the dialogs only; playback and thumbnail work are stopped by pauseFrame.
	 */
	public void destoryFrame() {
		hideProgressDialog();
		if (null != mShareDialog && mShareDialog.isShowing()) {
			mShareDialog.dismiss();
			mShareDialog = null;
		}
	}

	public void pauseFrame() {
		mForumListAdapter.stopPlay();
		mForumListAdapter.stopThumThread();
	}

	/**
	 * Reloads page 1 only if updateData was called since the last applied result and the user is
	 * still logged in.
	 */
	public void resumeFrame() {
		if (!TextUtils.isEmpty(AppPreference.get().getUserToken()) && !TextUtils.isEmpty(AppPreference.get().getUserId())) {
			if (mbUpdateData) {
				m_CurPage = 1;
				getData(m_CurPage);
			}
		}
	}

	/**
	 * Created on the thread that builds the view, so posted runnables run on the UI thread; only
	 * post and postDelayed are used, so handleMessage adds nothing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/** 切换列表和全屏视频 */
	public void updateOrientation(int orientation) {
		// Landscape hides the list and moves the video into the full-screen container; portrait
		// moves it back into the list. Any other orientation value changes nothing.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			findViewById(R.id.recommend_refresh).setVisibility(View.GONE);
			findViewById(R.id.recommendvideo_ll).setVisibility(View.VISIBLE);
			mForumListAdapter.setVideoLayout(findViewById(R.id.recommendvideo_ll), false);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			findViewById(R.id.recommend_refresh).setVisibility(View.VISIBLE);
			findViewById(R.id.recommendvideo_ll).setVisibility(View.GONE);
			mForumListAdapter.setVideoLayout(mListView, false);
		}
	}

	/** 下拉刷新或加载 */
	public boolean mbGetData = false;

	@Override
	public void onFinishRefresh() {

	}

	@Override
	public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
		m_CurPage = 1;
		getData(m_CurPage);
	}

	@Override
	public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
		m_CurPage++;
		getData(m_CurPage);
	}

	@Override
	public void onFinishRefreshLoadMore() {
		// Targets the row just below the last visible one, so rows added by load-more scroll into
		// view, and clamps to the last row. For example, if the last visible row is 9, it scrolls
		// to 10 when count is 25, and to 7 when count is only 8.
		final int position = mListView.getLastVisiblePosition() + 1;
		mListView.post(new Runnable() {
			@Override
			public void run() {
				if (position > mForumListAdapter.getCount()) {
					mListView.smoothScrollToPosition(mForumListAdapter.getCount() - 1);
				} else {
					mListView.smoothScrollToPosition(position);
				}
			}
		});
	}

	/**
	 * The range is checked against the adapter count at call time, and the selection is applied
	 * 100 ms later through mHandler.
	 */
	public void setPosition(int position) {
		if (position >= 0 && position < mForumListAdapter.getCount()) {
			final int p = position;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.setSelection(p);
				}
			}, 100);
		}
	}

	/** UI事件响应 */
	@Override
	public void onClick(View view) {
		// Each row control carries its adapter index as an Integer tag. A missing tag or a null
		// item ends the click silently, and without a network only a toast is shown.
		ForumDataInfo info = null;
		switch (view.getId()) {
		case R.id.user_extend_down:
			if (!WiFiManager.isNetworkAvailable(mActivity)) {
				Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Object tag = view.getTag();
			if (tag == null) {
				return;
			}
			int index = (Integer) tag;

			info = (ForumDataInfo) mForumListAdapter.getItem(index);
			if (info == null) {
				return;
			}
			// The index is passed on so the menu can decide which cancel items apply to this row.
			showPopupMenu(view, info, index);
			return;
		case R.id.user_icon:
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Object tag3 = view.getTag();
			if (tag3 == null) {
				return;
			}
			int index3 = (Integer) tag3;
			info = (ForumDataInfo) mForumListAdapter.getItem(index3);
			if (info == null) {
				return;
			}

			Intent intent = new Intent();
			intent.setClass(mActivity, ForumUserPostsActivity.class);
			// The user posts screen receives the post author's id.
			intent.putExtra("user_id", info.mUserID);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			mActivity.startActivity(intent);
			break;
		case R.id.user_opt_ll:
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Object tag2 = view.getTag();
			if (tag2 == null) {
				return;
			}
			int index2 = (Integer) tag2;
			info = (ForumDataInfo) mForumListAdapter.getItem(index2);
			if (info == null) {
				return;
			}
			// Follows the post author asynchronously; the row is updated only when the server
			// returns a positive code.
			setAttention(info.mUserID);
			break;
		case R.id.user_like_ll:
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Object tag3_ = view.getTag();
			if (tag3_ == null) {
				return;
			}
			int index3_ = (Integer) tag3_;
			info = (ForumDataInfo) mForumListAdapter.getItem(index3_);
			if (info == null) {
				return;
			}
			// The like request is asynchronous, so the row is redrawn here before the response
			// arrives; chengeLike changes the state later, and only on success.
			setLike(info.mID);
			mForumListAdapter.updatePlayItemView(mListView);
			break;

		case R.id.user_post_ll:
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Object tag4 = view.getTag();
			if (tag4 == null) {
				return;
			}
			int index4 = (Integer) tag4;
			info = (ForumDataInfo) mForumListAdapter.getItem(index4);
			if (info == null) {
				return;
			}
			// 评论
			mListView.setSelection(index4);
			Intent intent2 = new Intent();
			intent2.setClass(mActivity, ForumCommentsActivity.class);
			intent2.putExtra("post_id", info.mID);
			intent2.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			mActivity.startActivity(intent2);
			break;
		case R.id.user_share:
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Object tag5 = view.getTag();
			if (tag5 == null) {
				return;
			}
			int index5 = (Integer) tag5;
			info = (ForumDataInfo) mForumListAdapter.getItem(index5);
			if (info == null) {
				return;
			}
			// 分享
			mForumListAdapter.pausePlay();
			if (mShareDialog != null && mShareDialog.isShowing()) {
				mShareDialog.dismiss();
				mShareDialog = null;
			}
			mShareDialog = new ShareDialog(mActivity);
			mShareDialog.setCancelable(false);
			mShareDialog.initUrlDialog(info.mShareUrl, info.getThumbUrl(), !info.isVideo(), info.mUserName, info.mContent);
			mShareDialog.show();
			break;

		case R.id.user_forum_ll:
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Object tag6 = view.getTag();
			if (tag6 == null) {
				return;
			}
			int index6 = (Integer) tag6;
			info = (ForumDataInfo) mForumListAdapter.getItem(index6);
			if (info == null) {
				return;
			}
			// 查看视频或图片
			if (info.isVideo()) {
				mForumListAdapter.startPaly(mListView, index6);
			} else {
				Intent intent3 = new Intent();
				intent3.setClass(getContext(), ImageBrowseActivity.class);
				intent3.putExtra("url", info.getDataUrl());
				intent3.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				getContext().startActivity(intent3);
			}

			mForumListAdapter.updateViewPost(info.mID);
			break;
		case R.id.forum_head_wzcx:
			// The preference picks viewtype 6, otherwise viewtype 10, which forum_head_yjfw also
			// uses.
			if (AppPreference.get().getShowCommendExtendBar()) {
				if (!WiFiManager.isNetworkAvailable(getContext())) {
					Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent mintent2 = new Intent();
				mintent2.setClass(mActivity, AppWebViewActivity.class);
				mintent2.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				mintent2.putExtra("viewtype", 6);
				mActivity.startActivity(mintent2);
			} else {
				if (!WiFiManager.isNetworkAvailable(getContext())) {
					Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent mintent3 = new Intent();
				mintent3.setClass(mActivity, AppWebViewActivity.class);
				mintent3.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				mintent3.putExtra("viewtype", 10);
				mActivity.startActivity(mintent3);
			}
			break;
		// The header shortcuts each open a web view with a fixed viewtype (7, 9, 10 or 8);
		// forum_head_ydsp opens ForumOfficialActivity instead.
		case R.id.forum_head_gfsc:
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent mintent1 = new Intent();
			mintent1.setClass(mActivity, AppWebViewActivity.class);
			mintent1.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			mintent1.putExtra("viewtype", 7);
			mActivity.startActivity(mintent1);
			break;
		case R.id.forum_head_flhd:
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent mintent = new Intent();
			mintent.setClass(mActivity, AppWebViewActivity.class);
			mintent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			mintent.putExtra("viewtype", 9);
			mActivity.startActivity(mintent);
			break;
		case R.id.forum_head_ydsp:
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent mintent5 = new Intent();
			mintent5.setClass(mActivity, ForumOfficialActivity.class);
			mintent5.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			mActivity.startActivity(mintent5);
			break;
		case R.id.forum_head_yjfw:
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent mintent6 = new Intent();
			mintent6.setClass(mActivity, AppWebViewActivity.class);
			mintent6.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			mintent6.putExtra("viewtype", 10);
			mActivity.startActivity(mintent6);
			break;
		case R.id.forum_head_jxpc:
			if (!WiFiManager.isNetworkAvailable(getContext())) {
				Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent mintent4 = new Intent();
			mintent4.setClass(mActivity, AppWebViewActivity.class);
			mintent4.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			mintent4.putExtra("viewtype", 8);
			mActivity.startActivity(mintent4);
			break;
		}
	}

	/** 下载、取消推荐和取消置顶 */
	private void showPopupMenu(View view, final ForumDataInfo info, int index) {
		PopupMenu popup = new PopupMenu(mActivity, view);
		Menu menu = popup.getMenu();
		menu.add(0, MENU_DOWN, 0, R.string.file_down);
		if (AppPreference.get().getCommendpost()) {
			if (index > 1) {
				menu.add(0, MENU_COMMEND, 0, R.string.forum_main_quxiaotuijian);
			}
		}
		if (AppPreference.get().getToppost()) {
			if (index == 1) {
				menu.add(0, MENU_TOPPOST, 0, R.string.forum_main_quxiaozhiding);
			}
		}
		popup.show();
		popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case MENU_DOWN:
					downFile(info);
					break;
				case MENU_COMMEND:
					commendcanclePostData(info.mID);
					break;
				case MENU_TOPPOST:
					TopcanclePostData(info.mID);
					break;

				}
				return true;
			}
		});
		popup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {

			}
		});
	}

	/**
	 * Runs on its own thread; only the dialog, toasts and broadcast are posted to the UI thread.
	 */
	private void downFile(final ForumDataInfo info) {
		new Thread() {
			public void run() {
				String filepath = info.getDataUrl();
				if (TextUtils.isEmpty(filepath)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mActivity, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showProgressDialog();
					}
				});

				// The name is the text after the last slash, so "media/clip.mp4" gives "clip.mp4".
				// With no slash, or only a leading one as in "/clip.mp4", the name falls back to
				// "down" followed by the URL's hash code.
				String fileName = "down" + filepath.hashCode();
				int index = filepath.lastIndexOf("/");
				if (index > 0) {
					fileName = filepath.substring(index + 1);
				}

				final String path = MainUtils.getMediaDataPath(mActivity) + File.separator + fileName;
				File file = new File(path);
				// Any earlier file with the same name is removed before downloading, so a repeated
				// download overwrites it.
				if (file.exists()) {
					file.delete();
				}

				final boolean bret = HttpUtils.downFile(mActivity, filepath, path);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bret) {
							// Only a successful download is registered with the gallery, but the
							// photo-update broadcast is sent either way.
							MainUtils.notificationGallery(new File(path), mActivity);
						}
						Intent findIntent = new Intent("com.britelix.carcamera.ucam_emove.UPDATE_PHOTO");
						mActivity.sendBroadcast(findIntent);
						hideProgressDialog();
						if (bret) {
							Toast.makeText(mActivity, R.string.file_down_successful, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mActivity, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Sends a cancel-recommend request for the post. Whatever the outcome, it shows a toast and
	 * reloads page 1.
	 */
	private void commendcanclePostData(final String postid) {
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {

				Map<String, String> params = new HashMap<String, String>();
				params.put("username", AppPreference.get().getUserName());
				params.put("usertoken", AppPreference.get().getUserToken());
				params.put("type", "cancel");
				params.put("post_id", postid);
				params.put("device_id", AppPreference.get().getDeviceId());
				params.put("product_id", "100003");

				String data = HttpUtils.submitText("http://api.forum.example/?s=Ucam.post.commend", params);
				int errcode = 0;
				// The failure text stays unless the server's "msg" is read. If "msg" is missing,
				// getString throws and the failure text is kept.
				String msg = getResources().getString(R.string.forum_opt_failed);
				// Responses of four characters or fewer are treated like no response.
				if (!TextUtils.isEmpty(data) && data.length() > 4) {
					try {
						JSONObject json = new JSONObject(data);
						errcode = json.optInt("code");
						msg = json.getString("msg");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				final String fmsg = msg;

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mActivity, fmsg, Toast.LENGTH_SHORT).show();
						m_CurPage = 1;
						getData(m_CurPage);

					}
				});
			}

		});
	}

	/**
	 * Same request shape as cancel-recommend, but for the top-post action. Afterwards the hot list
	 * is refetched instead of the posts, because the top entry comes from mHotDataList.
	 */
	private void TopcanclePostData(final String postid) {
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {

				Map<String, String> params = new HashMap<String, String>();
				params.put("username", AppPreference.get().getUserName());
				params.put("usertoken", AppPreference.get().getUserToken());
				params.put("type", "cancel");
				params.put("post_id", postid);
				params.put("device_id", AppPreference.get().getDeviceId());
				params.put("product_id", "100003");

				String data = HttpUtils.submitText("http://api.forum.example/?s=Ucam.post.topPost", params);
				int errcode = 0;
				String msg = getResources().getString(R.string.forum_opt_failed);
				if (!TextUtils.isEmpty(data) && data.length() > 4) {
					try {
						JSONObject json = new JSONObject(data);
						errcode = json.optInt("code");
						msg = json.getString("msg");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				final String fmsg = msg;

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mActivity, fmsg, Toast.LENGTH_SHORT).show();
						getHotData();
					}
				});
			}

		});
	}
	
	/** 显示进度 */
	private void showProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		LayoutInflater mLayoutInflater = LayoutInflater.from(mActivity);
		@SuppressLint("InflateParams")
		View mLoadView = mLayoutInflater.inflate(R.layout.dialog_loading, null);
		TextView mTextView = (TextView) mLoadView.findViewById(R.id.dialog_msg);
		mTextView.setText(getResources().getString(R.string.prompt_loading));
		mProgressDialog = new AlertDialog.Builder(mActivity).create();
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// For an AlertDialog, the custom content is set after show(), because the dialog installs
		// its own layout when it is created.
		mProgressDialog.setContentView(mLoadView);
		WindowManager.LayoutParams params = mProgressDialog.getWindow().getAttributes();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Width is three quarters of the screen; a 1080 px wide display gives 810 px.
		params.width = dm.widthPixels * 3 / 4;
		params.height = LayoutParams.WRAP_CONTENT;
		mProgressDialog.getWindow().setAttributes(params);
	}

	/** 关闭进度 */
	private void hideProgressDialog() {
		if (mProgressDialog == null) {
			return;
		}
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Requests 20 recommended posts for the given page. errcode stays 0 when the response is
	 * empty, short or not valid JSON, and code 1 is the only value treated as success.
	 */
	public void getData(final int page) {
		if (mbGetData) {
			return;
		}
		mbGetData = true;
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("page", "" + page);
				params.put("number", "20");
				params.put("type", "commend");
				params.put("user_id", AppPreference.get().getUserId());
				params.put("product_id", "100003");
				params.put("device_id", AppPreference.get().getDeviceId());
				String data = HttpUtils.submitText("http://api.forum.example/?s=Ucam.post.get_posts", params);
				int errcode = 0;
				String msg = "";
				if (!TextUtils.isEmpty(data) && data.length() > 4) {
					try {
						JSONObject json = new JSONObject(data);
						errcode = json.optInt("code");
						msg = json.optString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				final List<ForumDataInfo> list = new ArrayList<ForumDataInfo>();
				// A successful page 1 overwrites the cache file; a failed page 1 is parsed from
				// that cache, so the last good first page still shows. Later pages add rows only
				// on success.
				if (page == 1) {
					//第1页时也就是刷新或进入page, 使用缓存
					String file = MainUtils.getCachePath(mActivity) + "/post_commend.json";
					if (errcode == 1) {
						MainUtils.saveJsonText(file, data);
						ForumDataInfo.getDataListFormJson(mActivity, data, list);
					} else {
						String jsontext = MainUtils.getJsonText(file);
						ForumDataInfo.getDataListFormJson(mActivity, jsontext, list);
					}
				} else {
					if (errcode == 1) {
						ForumDataInfo.getDataListFormJson(mActivity, data, list);
					}
				}

				final int fcode = errcode;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Pages 1, 6, 11 and so on clear the adapter, so it holds at most five
						// pages of posts plus the header and hot entries. Loading page 6 after
						// page 5 therefore starts a fresh list.
						if (page % 5 == 1) {
							mForumListAdapter.clear();
							
							ForumDataInfo mHead = new ForumDataInfo();
							mHead.mViewType = 1;
							mForumListAdapter.addForum(mHead);
							
							if (mHotDataList.size() > 0) {
								Random rd = new Random();
								int index = rd.nextInt(mHotDataList.size());
								mForumListAdapter.addForum(mHotDataList.get(index));
							}
						}
						if (list != null && list.size() > 0) {
							mForumListAdapter.addForums(list);
							// The top row is selected only after a reset; an empty result shows a
							// toast only when loading beyond page 1.
							if (page % 5 == 1) {
								setPosition(0);
							}
						} else {
							if (page > 1) {
								Toast.makeText(mActivity, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
							}
						}
						// Code 0 steps the page back so the next load-more asks for the same page
						// again; other non-success codes leave it unchanged.
						if (fcode == 0) {
							m_CurPage--;
							if (m_CurPage < 1) {
								m_CurPage = 1;
							}
						}
						// Load-more is turned on once there are more than two rows, that is beyond
						// the header and hot entries; nothing here turns it off.
						if (mForumListAdapter.getCount() > 2) {
							mMaterialRefreshLayout.setLoadMore(true);
						}

						if (mForumListAdapter.getCount() > 0) {
							findViewById(R.id.recommend_no_video).setVisibility(View.GONE);
						} else {
							findViewById(R.id.recommend_no_video).setVisibility(View.VISIBLE);
						}

						// Both indicators are stopped whatever triggered the call, and the flags
						// are cleared last so a new request can start.
						mMaterialRefreshLayout.finishRefreshLoadMore();
						mMaterialRefreshLayout.finishRefresh();
						findViewById(R.id.userview_logining).setVisibility(View.GONE);
						mbUpdateData = false;
						mbGetData = false;
					}
				});

			}
		});
	}

	/**
	 * Set inside the worker task and cleared in the UI-thread runnable; while it is true,
	 * getHotData returns without a request.
	 */
	public boolean mbGetHotData = false;

	/**
	 * Fetches five hot posts with the same cache fallback as page 1. The result replaces
	 * mHotDataList on the UI thread and is used only at the next list reset.
	 */
	public void getHotData() {
		if (mbGetHotData) {
			return;
		}
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetHotData = true;
				Map<String, String> params = new HashMap<String, String>();
				params.put("page", "1");
				params.put("number", "5");
				params.put("product_id", "100003");
				params.put("user_id", AppPreference.get().getUserId());
				String data = HttpUtils.submitText("http://api.forum.example/?s=Ucam.post.post_hot", params);
				int errcode = 0;
				if (!TextUtils.isEmpty(data) && data.length() > 4) {
					try {
						JSONObject json = new JSONObject(data);
						errcode = json.optInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				final List<ForumDataInfo> list = new ArrayList<ForumDataInfo>();
				String file = MainUtils.getCachePath(getContext()) + "/post_hot.json";
				if (errcode == 1) {
					MainUtils.saveJsonText(file, data);
					ForumDataInfo.getDataListFormJson(mActivity, data, list);
				} else {
					String jsontext = MainUtils.getJsonText(file);
					ForumDataInfo.getDataListFormJson(mActivity, jsontext, list);
				}

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mHotDataList.clear();
						mHotDataList.addAll(list);
						mbGetHotData = false;
					}
				});

			}
		});
	}

	/**
	 * Sends a follow request for the given user. When the code is positive, a forum-update
	 * broadcast with type 3 is sent from the worker thread, and the adapter gets that code through
	 * updateFollow.
	 */
	public void setAttention(final String userid) {
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", AppPreference.get().getUserName());
				params.put("usertoken", AppPreference.get().getUserToken());
				params.put("follow_user_id", userid);
				String data = HttpUtils.submitText("http://api.forum.example/?s=Ucam.user.follow", params);
				int errcode = 0;
				String msg = mActivity.getResources().getString(R.string.forum_opt_failed);
				if (!TextUtils.isEmpty(data) && data.length() > 4) {
					try {
						JSONObject json = new JSONObject(data);
						errcode = json.optInt("code");
						msg = json.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (errcode > 0) {
					Intent intent = new Intent("com.britelix.carcamera.ucam_tbtx.UPDATE_FORUMVIEW");
					intent.putExtra("type", 3);
					mActivity.sendBroadcast(intent);
				}
				final int msgcode = errcode;
				final String fmsg = msg;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mActivity, fmsg, Toast.LENGTH_SHORT).show();
						if (msgcode > 0) {
							mForumListAdapter.updateFollow(userid, msgcode);
							mForumListAdapter.updatePlayItemView(mListView);
						}
					}
				});
			}

		});
	}

	/**
	 * Sends a like for the post with the current user id. Only code 1 changes the row and shows
	 * the server message; a failure shows nothing.
	 */
	public void setLike(final String postid) {
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {

				Map<String, String> params = new HashMap<String, String>();
				params.put("post_id", postid);
				params.put("user_id", AppPreference.get().getUserId());
				String data = HttpUtils.submitText("http://api.forum.example/?s=Ucam.user.like", params);
				int errcode = 0;
				String msg = getResources().getString(R.string.forum_opt_failed);
				if (!TextUtils.isEmpty(data) && data.length() > 4) {
					try {
						JSONObject json = new JSONObject(data);
						errcode = json.optInt("code");
						msg = json.getString("msg");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (errcode == 1) {
					final String fmsg = msg;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mForumListAdapter.chengeLike(postid);
							Toast.makeText(getContext(), fmsg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}
}
