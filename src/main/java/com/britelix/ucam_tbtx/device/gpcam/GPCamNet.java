/*
 * Discovers cameras on the local network by watching Wi-Fi and hotspot state, scanning for access
 * points and running a UDP listener on port 8080. The listener runs on its own HandlerThread and
 * adds each announcing device to the CamWrapper device list. registerWiFiReceiver starts three
 * self-rescheduling messages on mHandler: a Wi-Fi scan every 15 s, an "ip neigh" refresh every 10
 * or 60 s, and a listener check every 30 s. unregisterWiFiReceiver cancels them and ends the shell
 * session. Any change to the device lists is announced with an UPDATE_DEVICE broadcast. The class
 * also follows location updates, looks up the city for a few fixes, and formats the latest fix as
 * a longitude, latitude and speed string.
 */
package com.britelix.ucam_tbtx.device.gpcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.britelix.termexec.ShellTermSession;
import com.britelix.ucam_tbtx.AppPreference;
import com.britelix.ucam_tbtx.MainApplication;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

public class GPCamNet {

	private static final String TAG = "Hz-GPCamNet";

	/**
	 * Sending either action while the receiver is registered runs the matching handler step at
	 * once: "ip neigh" for the first, the listener check for the second.
	 */
	public static final String ACTION_UPDATE_EXECIP = "com.britelix.ucam_phone.device.gpcam.ACTION_UPDATE_EXECIP";
	public static final String ACTION_UPDATE_DATASERVER = "com.britelix.ucam_phone.device.gpcam.ACTION_UPDATE_DATASERVER";

	//data server
	private static final int MAX_DATA_PACKET_LENGTH = 1024;

	/**
	 * The thread is created on first start and reused across restarts; only stopDatagramServer
	 * quits it, and it clears all three fields together.
	 */
	private HandlerThread mDatagramServerThread = null;
	private Handler mDatagramServerHandler = null;
	private DatagramServerRunnable mDatagramServerRunnable = null;

	//handler
	private static final int HANDEL_UPDATE_WIFILIST = 1; // update wifi list 
	private static final int HANDEL_UPDATE_EXECIP   = 2; // exec ip neigh
	private static final int HANDEL_CHECK_SERVER    = 3; // check data server state

	// is register wifi receiver
	private boolean mbRegisterWiFiReceiver = false;

	// Context
	private Context mContext = null;
	/**
	 * Kept open between "ip neigh" runs while the hotspot is up. It is finished when the app goes
	 * to the background, the hotspot goes off, or the receiver is unregistered.
	 */
	private ShellTermSession termSession;

	public GPCamNet(Context mContext) {
		super();
		this.mContext = mContext;
	}

	// Register Broadcast Receiver
	public void registerWiFiReceiver() {
		// The flag makes registering idempotent and keeps unregisterReceiver from being called on
		// a receiver that was never registered, which throws.
		if (!mbRegisterWiFiReceiver) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
			filter.addAction(ACTION_UPDATE_EXECIP);
			filter.addAction(ACTION_UPDATE_DATASERVER);

			mContext.registerReceiver(mWIFIReceiver, filter);
			mbRegisterWiFiReceiver = true;

			// Removing before sending keeps at most one pending message of each kind, so a
			// register after an unregister does not run two copies of a loop.
			mHandler.removeMessages(HANDEL_UPDATE_EXECIP);
			mHandler.sendEmptyMessage(HANDEL_UPDATE_EXECIP);

			mHandler.removeMessages(HANDEL_UPDATE_WIFILIST);
			mHandler.sendEmptyMessage(HANDEL_UPDATE_WIFILIST);

			mHandler.removeMessages(HANDEL_CHECK_SERVER);
			mHandler.sendEmptyMessage(HANDEL_CHECK_SERVER);
		}
	}

	// Unregister Broadcast Receiver
	public void unregisterWiFiReceiver() {
		if (mbRegisterWiFiReceiver) {
			mContext.unregisterReceiver(mWIFIReceiver);
			mbRegisterWiFiReceiver = false;

			mHandler.removeMessages(HANDEL_UPDATE_EXECIP);
			mHandler.removeMessages(HANDEL_UPDATE_WIFILIST);
			mHandler.removeMessages(HANDEL_CHECK_SERVER);
			mHandler.removeCallbacksAndMessages(null);
			if (termSession != null) {
				termSession.finish();
				termSession = null;
			}
		}
	}

	// WiFi State Change Receiver
	final BroadcastReceiver mWIFIReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only the enabled states act; other Wi-Fi or hotspot transitions are ignored.
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				int mWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				// A newly enabled network makes the old device lists and saved server address
				// stale, so they are cleared and the UI told to refresh. startDatagramServer
				// returns early if a listener is already running.
				if (WifiManager.WIFI_STATE_ENABLED == mWifiState) {
					// 刷新wifi列表
					mHandler.sendEmptyMessage(HANDEL_UPDATE_WIFILIST);

					// 清除所有dvr 设备
					CamWrapper.getComWrapperInstance().clearDeviceList();
					CamWrapper.getComWrapperInstance().clearDeviceApList();

					GPCamPreference.get().setServerAddr("");

					Intent intent1 = new Intent("com.britelix.carcamera.ucam_emove.UPDATE_DEVICE");
					mContext.sendBroadcast(intent1);

					startDatagramServer();

				}
			} else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
				int mAPWiFiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				// Same reset as for Wi-Fi, without the extra scan, since the hotspot side finds
				// devices through the listener and "ip neigh".
				if (13 == mAPWiFiState) { // WIFI_AP_STATE_ENABLED = 13
					CamWrapper.getComWrapperInstance().clearDeviceList();
					CamWrapper.getComWrapperInstance().clearDeviceApList();

					GPCamPreference.get().setServerAddr("");

					Intent intent1 = new Intent("com.britelix.carcamera.ucam_emove.UPDATE_DEVICE");
					mContext.sendBroadcast(intent1);

					startDatagramServer();
				}
			} else if (ACTION_UPDATE_EXECIP.equals(action)) {
				mHandler.sendEmptyMessage(HANDEL_UPDATE_EXECIP);
			} else if (ACTION_UPDATE_DATASERVER.equals(action)) {
				mHandler.sendEmptyMessage(HANDEL_CHECK_SERVER);
			}
		}
	};

	// HandeMsg
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
				case HANDEL_UPDATE_WIFILIST: {
					mHandler.removeMessages(HANDEL_UPDATE_WIFILIST);
					// While GPCamGetStatus returns 2 the scan is skipped, but the 15 s reschedule
					// below still happens.
					if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
						// 扫描附近wifi列表
						CamWrapper.getComWrapperInstance().clearDeviceApList();
						WiFiManager.scanWifiList(mContext);
						List<ScanResult> results = WiFiManager.getWifiList(mContext);
						for (int i=0; i<results.size(); i++) {
							ScanResult result = results.get(i);
							// Only SSIDs beginning "DVR_" are offered, and a broadcast goes out
							// for each one addToDeviceApList accepts, so three new camera APs give
							// three broadcasts.
							if (!TextUtils.isEmpty(result.SSID)
									&& result.SSID.startsWith("DVR_")
									&& CamWrapper.getComWrapperInstance().addToDeviceApList(result.SSID, result.SSID)) {
								Intent intent = new Intent("com.britelix.carcamera.ucam_emove.UPDATE_DEVICE");
								mContext.sendBroadcast(intent);
							}
						}
					}

					mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_WIFILIST, 15 * 1000);
				} break;

				case HANDEL_UPDATE_EXECIP: {
					mHandler.removeMessages(HANDEL_UPDATE_EXECIP);

					// The shell refresh only runs in the foreground with the hotspot enabled;
					// otherwise the session is torn down so nothing stays open.
					if (!MainApplication.isBackground
							&& WiFiManager.isWiFiApEnabled(mContext)) {
						if (termSession == null) {
							termSession = new ShellTermSession(mContext);
						}
						termSession.exec("ip neigh"); // 刷新ip neigh 表格
					} else {
						if (termSession != null) {
							termSession.finish();
							termSession = null;
						}
					}
					
					// The refresh repeats every 10 s, slowing to 60 s while GPCamGetStatus returns
					// 2.
					if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
						mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_EXECIP, 10 * 1000L);
					} else {
						mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_EXECIP, 60 * 1000L);
					}
				} break;

				// Acts as a watchdog: if the listener loop has ended, for example after a socket
				// error, it is restarted within 30 s.
				case HANDEL_CHECK_SERVER: {
					if (!isDatagramServerRunning())
						startDatagramServer();
					mHandler.sendEmptyMessageDelayed(HANDEL_CHECK_SERVER, 30*1000);
				} break;
			}
        }
	};

	// Data Server Broadcast
	public void startDatagramServer() {
		// Nothing starts with both Wi-Fi and hotspot off; the 30 s check retries later.
		if (!WiFiManager.isWiFiEnabled(mContext) && !WiFiManager.isWiFiApEnabled(mContext))
			return;

		// isRunning is already true once a runnable is created, so one that is posted but not yet
		// run still blocks a second start.
		if (mDatagramServerRunnable != null && mDatagramServerRunnable.isRunning())
			return;

		// 打开广播服务端口
		if (mDatagramServerThread == null) {
			mDatagramServerThread = new HandlerThread("DatagramServerHandlerThread");
			mDatagramServerThread.start();
			mDatagramServerHandler = new Handler(mDatagramServerThread.getLooper());
		}
		// A new runnable is needed for each start because its exit flag can only be set, never
		// reset.
		mDatagramServerRunnable = new DatagramServerRunnable();
		mDatagramServerHandler.post(mDatagramServerRunnable);
		
		Log.e(TAG, "startDatagramServer");
	}

	public boolean isDatagramServerRunning() {
		if (mDatagramServerRunnable == null)
			return false;
		return mDatagramServerRunnable.isRunning();
	}

	/**
	 * close sets the exit flag and closes the socket so a blocked receive fails and the loop
	 * breaks. removeCallbacks drops a runnable still waiting in the queue, and quit ends the
	 * looper.
	 */
	public void stopDatagramServer() {
		if (mDatagramServerThread == null)
			return;

		mDatagramServerRunnable.close();
        mDatagramServerHandler.removeCallbacks(mDatagramServerRunnable);
        mDatagramServerThread.quit();
        mDatagramServerThread = null;
        mDatagramServerHandler = null;
        mDatagramServerRunnable = null;
	}
	
	//Data Server Thread
    class DatagramServerRunnable implements Runnable {
    	private volatile boolean mbDatagramServerExitFlag = false;
    	// Running from the moment it is posted, so a second start does not queue another loop
    	// behind this one.
    	private volatile boolean mbDatagramServerRunning = true;
    	
    	DatagramSocket mDatagramSocket = null;
    	
		@Override
		public void run() {
			try {
				// The device list is emptied at the start of each session, so devices must
				// announce themselves again to reappear.
				CamWrapper.getComWrapperInstance().clearDeviceList();
				Intent intent = new Intent("com.britelix.carcamera.ucam_emove.UPDATE_DEVICE");
				mContext.sendBroadcast(intent);
				
				// The socket is created unbound so address reuse can be enabled before binding
				// port 8080 on all interfaces.
				mDatagramSocket = new DatagramSocket(null);
				mDatagramSocket.setReuseAddress(true);
			    mDatagramSocket.bind(new InetSocketAddress(8080));
			    // The 6 s timeout makes receive return periodically, so the exit flag is checked
			    // even when no packets arrive.
			    mDatagramSocket.setSoTimeout(6000);

			    byte[] buffer = new byte[MAX_DATA_PACKET_LENGTH];
			    DatagramPacket dp = new DatagramPacket(buffer, buffer.length);

			    while (!mbDatagramServerExitFlag) {
			    	try {
			    		mDatagramSocket.receive(dp);
			    	} catch (SocketTimeoutException e) {
			    		continue;
			    	} catch (Exception e) {
			    		Log.d(TAG, "recv msg error");
			    		break;
			    	}
 
			    	String smsg = new String( dp.getData() ).trim();
			    	byte[] bData = dp.getData();
			    	if (bData != null) {
	            		if (bData.length > 9 && bData[0] == 0x47 && bData[1] == 0x50 && bData[2] == 0x4C && bData[3] == 0x55 && bData[4] == 0x53) {
	            			if (bData.length > 16) {
	            				String strIp = String.format("%d.%d.%d.%d", bData[5]&0xFF, bData[6]&0xFF, bData[7]&0xFF, bData[8]&0xFF);
	                    		String strMac = String.format("%02x:%02x:%02x:%02x:%02x:%02x", bData[9]&0xFF, bData[10]&0xFF, bData[11]&0xFF, bData[12]&0xFF, bData[13]&0xFF, bData[14]&0xFF);
	                    		
	                    		CamWrapper.getComWrapperInstance().addToDeviceList(strMac, strIp);
	                    		// The intent created at session start is reused to tell the UI the
	                    		// device list changed.
	                    		mContext.sendBroadcast(intent);
	            			}
	            		}
	            	}
			    }
			    
			} catch (SocketException e) {
				e.printStackTrace();
				try {
					Thread.sleep(60000L);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			
			if (mDatagramSocket != null) {
				if (!mDatagramSocket.isClosed())
					mDatagramSocket.close();
				mDatagramSocket = null;
			}
			
			// Clearing this lets startDatagramServer and the watchdog create a new session.
			mbDatagramServerRunning = false;
		}
    	
    	public boolean isRunning() {
    		return mbDatagramServerRunning;
    	}
    	
    	/**
    	 * Called from another thread than run, which is why both flags are volatile.
    	 */
    	public void close() {
    		mbDatagramServerExitFlag = true;
    		
    		if (mDatagramSocket != null && !mDatagramSocket.isClosed())
    			mDatagramSocket.close();
    	}
    }
    
    // Location
    private LocationManager mLocationManager;
    /**
     * Read and then cleared by getGpsValue, so each fix is reported at most once.
     */
    private Location mLastLocation = null;
    private boolean mbAddGps = false;
    /**
     * Volatile because it is set from the thread-pool task that does the city lookup.
     */
    private volatile boolean mbGetCity = false;
    /**
     * Counts lookup attempts started, not successes; addGpsLocation resets it to 0.
     */
    private int mGetCityNum = 0;
    
    // 添加gps位置信息监听
    public void addGpsLocation() {
    	if (mbAddGps)
    		return;
    	
    	if (mLocationManager == null)
    		mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        // The toast only warns; registration still goes ahead with whichever enabled provider best
        // fits the criteria.
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        	Toast.makeText(mContext, "gps not open",Toast.LENGTH_SHORT).show();

        mGetCityNum = 0;
        
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(true);
        criteria.setSpeedRequired(true);
        criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        
        // Passing true limits the choice to enabled providers; if none fits, no listener is added
        // and mbAddGps stays false.
        String provider = mLocationManager.getBestProvider(criteria, true); 

        if (TextUtils.isEmpty(provider)) {
        	mbAddGps = false;
        	
        	Log.e(TAG, "location provider is null");
        } else {
        	mLastLocation = mLocationManager.getLastKnownLocation(provider);
        	// 监视地理位置变化
        	mLocationManager.requestLocationUpdates(provider, 2000, 0, mLocationListener);
        	
        	mbAddGps = true;
        }
    }
    
    // 移除gps位置信息监听
    public void removeGpsLocation() {
    	// The flag is only true after requestLocationUpdates succeeded, so removeUpdates is never
    	// called without a registration.
    	if (mbAddGps) {
    		mLocationManager.removeUpdates(mLocationListener);
    		mbAddGps = false;
    	}
    }
    
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onProviderDisabled(String arg0) { }
        
        @Override
        public void onProviderEnabled(String arg0) { }
        
        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) { }
        
        @Override  
        public void onLocationChanged(Location location) {
        	if (location == null) return;
        	
        	mLastLocation = location;
        	
        	//reverse
        	if (!mbGetCity && mGetCityNum < 3) {
        		Geocoder coder = new Geocoder(mContext);
        		
        		if (!Geocoder.isPresent()) 
        			mbGetCity = true;
        		
    			// The reverse geocode goes over the network, so it runs off the main thread.
    			HttpUtils.sThreadPool.execute(new Runnable() {
    				@Override
    				public void run() {
    					try {
    						List<Address> addresslist = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
    						if (addresslist != null && addresslist.size() > 0) {
    							Address address = addresslist.get(0);
    							// The sub-admin area is preferred and the locality used as a
    							// fallback. Only a non-empty name is saved and stops further
    							// lookups; an IOException leaves the flag unset so the next fix
    							// can retry.
    							String city = address.getSubAdminArea();
    							if (TextUtils.isEmpty(city)) city = address.getLocality();
    							if (!TextUtils.isEmpty(city)) {
    								AppPreference.get().setUserCity(city);
    								mbGetCity = true;
    							}
    						}
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    				}
    			});
    			
    			mGetCityNum++;
        	}
        }
    };
    
    // 获取gps速度信息
    public String getGpsValue() {
    	String strRet = null;

    	if (!TextUtils.isEmpty(strRet)) 
    		return strRet;
    	 	
    	if (mbAddGps && mLastLocation != null) {
	    	// Speed in m/s times 3.6 gives km/h. It is rounded up and zero-padded to three digits:
	    	// 5.2 m/s is 18.72, rounds to 19, and prints as "019". Speeds of 1000 km/h or more
	    	// print with more digits.
	    	double speed = mLastLocation.getSpeed() * 3.6;
	    	double lati = mLastLocation.getLatitude();
	    	double lng = mLastLocation.getLongitude();
	    	
	    	// A fix at exactly 0,0 is treated as no position.
	    	if (lati == 0 && lng == 0)
	    		strRet = null;
	    	else {
	    		int nSpeed = (int) Math.ceil(speed);
	    		if (nSpeed < 10) {
					strRet = MainUtils.changeLon(lng) + " "+ MainUtils.changeLat(lati) + " 00" + nSpeed;
				} else if (nSpeed > 9 && nSpeed < 100) {
					strRet = MainUtils.changeLon(lng) + " "+ MainUtils.changeLat(lati) + " 0" + nSpeed;
				} else {
					strRet = MainUtils.changeLon(lng) + " "+ MainUtils.changeLat(lati) + " " + nSpeed;
				}
	    	}
	    	
	    	// Clearing the fix makes the next call return the default unless a new location has
	    	// arrived.
	    	mLastLocation = null;
    	}
    	
    	if (TextUtils.isEmpty(strRet)) {
    		// Default returned when there is no usable fix.
    		strRet = "E000.00.00 N000.00.00 000";
    	}
    	
    	return strRet;
    }
}
