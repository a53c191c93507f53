/*
 * Runs a long-lived background service that keeps one GPCamNet helper alive and, through a single
 * Handler, drives three jobs: a GPS push to the camera repeated every two seconds, and on-demand
 * checks for a newer app package and for new camera firmware. onCreate builds the GPCamNet,
 * onStartCommand starts its WiFi receiver, datagram server and location updates and arms the GPS
 * loop, and onDestroy undoes those three and cancels the loop. Bound clients reach the instance
 * through DeviceCoreBinder and call checkUpdateApp or checkUpdateGPCam, which only post messages.
 * The update work runs on new threads and posts any UI back to the Handler.
 */
package com.britelix.ucam_tbtx.device;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.britelix.ucam_tbtx.AppUpdateActivity;
import com.britelix.ucam_tbtx.R;
import com.britelix.ucam_tbtx.device.gpcam.GPCamNet;
import com.britelix.ucam_tbtx.device.gpcam.GPCamPreference;
import com.britelix.ucam_tbtx.device.gpcam.GPFWUpgradeActivity;
import com.britelix.utils.AppUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;
import java.io.IOException;

public class DeviceService extends Service
{
	public static final String DEVICE_UPDATE = "com.britelix.carcamera.ucam_emove.UPDATE_DEVICE";
	private DeviceCoreBinder mBinder = new DeviceCoreBinder();
	private static final int HANDLE_UPDATE_APP = 1;
	private static final int HANDLE_UPDATE_GPCAM = 2;
	private static final int HANDEL_UPDATE_GPS = 3;
	private GPCamNet mGpCamNet;
	/**
	 * Both update cases start their own thread so the file and network work stays off the
	 * Handler's thread, while the GPS case runs inline.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLE_UPDATE_APP:
					new Thread() {
						@Override
						public void run() {
							// Starts from the server info and lets any newer APK already in the
							// update folder override it; e.g. info.vercode 12 with a.apk at 13 and
							// b.apk at 11 gives nNewVerCode 13 and strUpdateFile "a.apk".
							AppUtils.UpdateInfo info = AppUtils.getPhoneAppInfo(DeviceService.this);
							if (info != null) {
								String strUpdateFolder = MainUtils.getUpdatePath(DeviceService.this);
								File fRoot = new File(strUpdateFolder);
								File[] files = fRoot.listFiles();
								int nNewVerCode = info.vercode;
								String strUpdateFile = info.filename;
								if (files != null) {
									for (int i = 0; i < files.length; i++) {
										if (!files[i].isFile())
											continue;
										String strFileName = files[i].getName();
										if (!strFileName.endsWith(".apk")) {
											continue;
										}
										int verCode = AppUtils.getVersionCodeFromApk(DeviceService.this, files[i].getAbsolutePath(), getPackageName());
										// Strict comparison, so on a tie the earlier choice stays:
										// the info file name, or the first file found at that
										// code.
										if (verCode > nNewVerCode)
										{
											nNewVerCode = verCode;
											strUpdateFile = strFileName;
										}
									}
								}

								// Second pass deletes every other .apk so only the chosen file
								// remains; files without that suffix are left alone.
								if (files != null) {
									for (int i = 0; i < files.length; i++) {
										if (!files[i].isFile())
											continue;
										String strFileName = files[i].getName();
										if (!strFileName.endsWith(".apk") || strFileName.equals(strUpdateFile)) {
											continue;
										}
										files[i].delete();
									}
								}

								int nVerCode = AppUtils.getVersionCode(DeviceService.this);
								// Notifies only when the chosen code beats the installed one; the
								// activity needs FLAG_ACTIVITY_NEW_TASK because it is started from
								// a Service, and both branches post back to mHandler instead of
								// touching UI from the worker thread.
								if (nNewVerCode > nVerCode)
								{
									if (info.bforce)
									{
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												//show activity
												Intent intent = new Intent();
												intent.setClass(DeviceService.this, AppUpdateActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(intent);
											}
										});
									}
									else {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(DeviceService.this, R.string.app_has_update, Toast.LENGTH_LONG).show();
											}
										});

									}
								}
							}
						}
					}.start();
					break;
				case HANDLE_UPDATE_GPCAM:
					new Thread() {
						@Override
						public void run() {
							String strJsonFile = MainUtils.getCachePath(DeviceService.this) + "/update_gcam.json";
							String strId = GPCamPreference.get().getGpCamDeviceId();
							String strVer = GPCamPreference.get().getGpCamVersion();
							boolean bUpdate = false;
							GPFWUpgradeActivity.GpCamBinInfo info = GPFWUpgradeActivity.getBinInfo(strJsonFile);
							// First pass uses only the cached JSON: if it names a newer firmware
							// for the stored device id and that bin already matches its MD5,
							// nothing more is done; an MD5 mismatch hands cleanup to
							// deleteGpUpateFile before refetching.
							if (info != null
									&& !TextUtils.isEmpty(strId)
									&& !TextUtils.isEmpty(strVer)
									&& strId.equals(info.deviceid)
									&& GPFWUpgradeActivity.checkNewVersion(strVer, info.newversion)
									&& isInsideFolder(MainUtils.getCachePath(DeviceService.this) + "/gpcamver", info.newversion)){
								// newversion becomes a file name only after isInsideFolder
								// confirmed it resolves under gpcamver, so a name like "../x"
								// never reaches this path.
								String strBinFile = MainUtils.getCachePath(DeviceService.this) + "/gpcamver/" + info.newversion;
								bUpdate = MainUtils.checkMd5(strBinFile, info.md5);
								if (bUpdate){
									return;
								}
								else {
									GPFWUpgradeActivity.deleteGpUpateFile(DeviceService.this);
								}
							}

							// If refreshing the JSON fails the job ends; otherwise the same
							// conditions are checked again on the fresh copy.
							if(!GPFWUpgradeActivity.getupdateJsonText(DeviceService.this, false)) {
								return;
							}

							info = GPFWUpgradeActivity.getBinInfo(strJsonFile);
							if (info != null
									&& !TextUtils.isEmpty(strId)
									&& !TextUtils.isEmpty(strVer)
									&& strId.equals(info.deviceid)
									&& GPFWUpgradeActivity.checkNewVersion(strVer, info.newversion)
									&& isInsideFolder(MainUtils.getCachePath(DeviceService.this) + "/gpcamver", info.newversion)){

								String strBinFile = MainUtils.getCachePath(DeviceService.this) + "/gpcamver/" + info.newversion;
								File file = new File(strBinFile);
								// Downloads only when the bin is absent; an existing or freshly
								// downloaded file that fails the MD5 check goes to
								// deleteGpUpateFile.
								if (!file.exists())
								{
									HttpUtils.downFile(DeviceService.this, info.url, strBinFile);
								}

								bUpdate = MainUtils.checkMd5(strBinFile, info.md5);
								if (!bUpdate){
									GPFWUpgradeActivity.deleteGpUpateFile(DeviceService.this);
								}
							}
						}
					}.start();
					break;
				case HANDEL_UPDATE_GPS:
					// GPS is sent only when the status is 2 and m_nModeStatus is 0; the string
					// becomes bytes in the platform default charset.
					int nDeviceStatus = CamWrapper.getComWrapperInstance().GPCamGetStatus();
					if ((nDeviceStatus == 2)
							&& (CamWrapper.m_nModeStatus == 0)) {
						String strGps = mGpCamNet.getGpsValue();
						byte[] data = strGps.getBytes();
						CamWrapper.getComWrapperInstance().GPCamSendGps(data, data.length);
					}
					// Clearing before rescheduling collapses duplicates, e.g. from repeated
					// onStartCommand calls, into one pending GPS message.
					mHandler.removeMessages(HANDEL_UPDATE_GPS);
					mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_GPS, 2000);
					break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// From Android O on, a minimum-importance channel and notification let the service run in
		// the foreground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel notify_channel = new NotificationChannel("40", AppUtils.getAppName(this), NotificationManager.IMPORTANCE_MIN);
			notificationManager.createNotificationChannel(notify_channel);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "40");
			builder.setAutoCancel(true);
			startForeground(2, builder.build());
		}

		// onStartCommand and onDestroy both rely on this instance existing.
		mGpCamNet = new GPCamNet(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mGpCamNet.unregisterWiFiReceiver();
		mGpCamNet.stopDatagramServer();
		mGpCamNet.removeGpsLocation();
		mHandler.removeMessages(HANDEL_UPDATE_GPS);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mGpCamNet.registerWiFiReceiver();
		mGpCamNet.startDatagramServer();
		mGpCamNet.addGpsLocation();
		mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_GPS, 2000);
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	public void checkUpdateApp() {
		// Clearing first means several calls within the delay produce one check.
		mHandler.removeMessages(HANDLE_UPDATE_APP);
		mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_APP, 10);
	}

	public void checkUpdateGPCam() {
		mHandler.removeMessages(HANDLE_UPDATE_GPCAM);
		mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_GPCAM, 20);
	}

	/**
	 * Compares canonical paths with a trailing separator, so a sibling such as "gpcamver2/x" or
	 * the folder itself fails; an IOException returns false.
	 */
	private static boolean isInsideFolder(String strFolder, String strName) {
		try {
			File folder = new File(strFolder).getCanonicalFile();
			File file = new File(strFolder, strName).getCanonicalFile();
			return file.getPath().startsWith(folder.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Hands same-process clients the service object so they can call its public methods.
	 */
	public class DeviceCoreBinder extends Binder {
		public DeviceService getService(){
			return DeviceService.this;
		}
	}
}
