/*
 * Drives the device's Wi-Fi for hotspot creation, scanning and joining an open network, through
 * one shared instance made by init and fetched by getInstance. When Wi-Fi is off, scan and connect
 * register a WifiStateReceiver and switch Wi-Fi on, leaving the rest to the operator's
 * operationByType once Wi-Fi is enabled. Otherwise they register a scan or network-state receiver
 * and act at once. Hotspot creation is checked by polling on a Timer and reported through
 * OnCreateApListener with WifiConfig codes. Set listeners before receivers are first built, since
 * each receiver keeps the operator it was created with.
 */
package com.obnelio.speedy.wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 管理wifi的所有操作
 */
public class WifiApManager {
	/**
	 * wifi操作的广播监听接口
	 */
	public interface WifiBroadCastOperator {
		/**
		 * 扫描wifi操作结果显示
		 * 
		 * @param wifiList
		 *            wifi列表
		 */
		public void disPlayWifiScanResult(List<ScanResult> wifiList);

		/**
		 * wifi连接操作结果反馈
		 * 
		 * @param isConnSuccess
		 *            是否连接成功
		 * @param info
		 *            连接成功的wifi信息
		 */
		public void disPlayWifiConnResult(boolean isConnSuccess, WifiInfo info);

		/**
		 * 开启扫描或者连接操作
		 * 
		 * @param operationsType
		 *            操作类型：扫描wifi或连接wifi
		 * @param ssid
		 *            连接wifi时的ssid
		 */
		public void operationByType(OperationsType operationsType, String ssid);
	}

	/**
	 * Stored in WifiStateReceiver to tell the operator which deferred task to run once Wi-Fi
	 * reports enabled.
	 */
	public enum OperationsType {
		CONNECT, SCAN
	}

	/**
	 * 创建热点超时的最大时间为 MAX_TIMER_COUNT * 2000(ms)
	 */
	private static final int MAX_TIMER_COUNT = 15;
	/**
	 * Timer and task exist only while a hotspot creation is being polled; stopCreateApTimer clears
	 * both.
	 */
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * 定时器执行循环次数
	 */
	private int mTimerCount;
	private WifiManager mWifiManager;
	private Context mContext;
	private WifiApAdmin mWifiApAdmin;
	private WifiConnectReceiver mWifiConnectReceiver;
	private WifiScanRsultReciver mWifiScanRsultReciver;
	private WifiStateReceiver mWifiStateReceiver;
	private OnCreateApListener mOnCreateApListener;
	private WifiBroadCastOperator mWifiBroadCastOperator;
	private static WifiApManager sInstance = null;
	/**
	 * Holds the result of the last addNetwork and enableNetwork pair, written from the background
	 * thread that enableNetwork(String) starts.
	 */
	private boolean isConnecting = false;

	private WifiApManager(Context context) {
		mContext = context;
		mWifiApAdmin = WifiApAdmin.newInstance(context);
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * 初始化管理类的操作类
	 * 
	 * @param context
	 *            上下文
	 */
	public static void init(Context context) {
		// Later calls keep the first instance and ignore their context.
		if (sInstance == null) {
			sInstance = new WifiApManager(context);
		}
	}

	public static WifiApManager getInstance() {
		// Returns null until init has run.
		return sInstance;
	}

	public void setOnCreateApListener(OnCreateApListener listener) {
		mOnCreateApListener = listener;
	}

	public void setWifiBroadCastOperator(WifiBroadCastOperator operator) {
		mWifiBroadCastOperator = operator;
	}

	/**
	 * 扫描附近的wifi热点
	 */
	public void scanWifiAp() {
		// Scanning runs in client mode, so an active hotspot is shut first.
		if (mWifiApAdmin.isWifiApEnabled(mWifiManager)) {
			mWifiApAdmin.closeWifiAp();
		}
		if (!isWifiOpen()) {
			// With Wi-Fi off the scan is deferred: the state receiver, tagged SCAN, waits for
			// WIFI_STATE_ENABLED and then passes SCAN to the operator's operationByType.
			registerWifiStateBroadcast("");
			mWifiStateReceiver.setOperationsType(OperationsType.SCAN);
			openWifi();
		} else {
			scanNearWifiAp();
		}
	}

	/**
	 * 连接到需要连接的wifi
	 * 
	 * @param ssid
	 *            wifi热点的ssid
	 */
	public void connectToAp(String ssid) {
		if (!isWifiOpen()) {
			// The ssid is stored in the receiver so the deferred CONNECT knows the target; a
			// receiver left by a deferred scan holds no ssid, so it is replaced.
			unRegisterWifiStateBroadCast();
			registerWifiStateBroadcast(ssid);
			mWifiStateReceiver.setOperationsType(OperationsType.CONNECT);
			openWifi();
		} else {
			enableNetwork(ssid);
		}
	}

	/**
	 * 创建wifi热点
	 * 
	 * @param wifiName
	 *            wifi名称
	 * @param password
	 *            wifi密码
	 */
	public void createWifiAp(String wifiName, String password) {
		// Client Wi-Fi is switched off before the hotspot is requested, and the timer starts
		// before createWifiAp so its polling covers the whole attempt.
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}
		if (mWifiApAdmin != null) {
			if (mOnCreateApListener != null) {
				mOnCreateApListener.onCreateAp(WifiConfig.AP_CREATING);
			}
			// 开启一个定时器，判断是否创建热点成功
			startCreateApTimer();
			mWifiApAdmin.createWifiAp(wifiName, password);
		}
	}

	/**
	 * 连接wifi
	 * 
	 * @param ssid
	 *            wifi热点的ssid
	 */
	private void enableNetwork(final String ssid) {
		// Saved profiles with the same SSID are removed, and the network-state receiver is
		// registered before the connect starts so its state changes are caught.
		deleteMoreWifiConfiguration(ssid);
		registerWifiConnectBroadCast(ssid);
		// addNetwork and enableNetwork run off the calling thread; their boolean result only lands
		// in isConnecting.
		new Thread(new Runnable() {
			@Override
			public void run() {
				WifiConfiguration config = WifiApConfigAdmin
						.createNoPasswordWifiConfig(ssid);
				isConnecting = enableNetwork(config);
			}
		}).start();
	}

	private boolean enableNetwork(WifiConfiguration wifiConfig) {
		// addNetwork returns -1 when the profile is rejected, so any negative id ends here with
		// false; passing true to enableNetwork also disables the other saved networks.
		int wcgID = mWifiManager.addNetwork(wifiConfig);
		if (wcgID < 0) {
			return false;
		}
		return mWifiManager.enableNetwork(wcgID, true);
	}

	/**
	 * 删除多余的wifi配置
	 * 
	 * @param ssid
	 *            wifi热点的ssid
	 */
	public void deleteMoreWifiConfiguration(String ssid) {
		// Saved profiles store the SSID in double quotes, so for ssid Speedy the compared string
		// is Speedy wrapped in quotes, ignoring case.
		String destStr = "\"" + ssid + "\"";
		List<WifiConfiguration> existingConfigs = mWifiManager
				.getConfiguredNetworks();
		// getConfiguredNetworks can return null, for example while Wi-Fi is off; nothing is
		// removed or saved then.
		if (existingConfigs == null) {
			return;
		}
		for (WifiConfiguration wifiConfiguration : existingConfigs) {
			if (wifiConfiguration.SSID.equalsIgnoreCase(destStr)) {
				mWifiManager.disableNetwork(wifiConfiguration.networkId);
				mWifiManager.removeNetwork(wifiConfiguration.networkId);
			}
		}
		// Persists the removals.
		mWifiManager.saveConfiguration();
	}

	/**
	 * 扫描wifi列表
	 */
	private void scanNearWifiAp() {
		// The receiver is registered before startScan so the results broadcast is caught.
		registerWifiScanBroadcast();
		mWifiManager.startScan();
	}

	/**
	 * 打开wifi
	 */
	public void openWifi() {
		// Fetches the manager again if the field is null, and only requests Wi-Fi on when it is
		// currently off.
		if (mWifiManager == null) {
			mWifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
		}
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	/**
	 * wifi当前状态是否为打开
	 */
	private boolean isWifiOpen() {
		if (mWifiManager == null) {
			mWifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
		}
		return mWifiManager.isWifiEnabled();
	}

	private void registerWifiStateBroadcast(String ssid) {
		// An existing receiver is reused with the operator and ssid it was built with; the filter
		// is rebuilt and registered on each call.
		if (mWifiStateReceiver == null) {
			mWifiStateReceiver = new WifiStateReceiver(mWifiBroadCastOperator,
					ssid);
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mContext.registerReceiver(mWifiStateReceiver, intentFilter);
	}

	private void registerWifiScanBroadcast() {
		// Built once with the operator current at that time.
		if (mWifiScanRsultReciver == null) {
			mWifiScanRsultReciver = new WifiScanRsultReciver(
					mWifiBroadCastOperator);
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mContext.registerReceiver(mWifiScanRsultReciver, intentFilter);
	}

	private void registerWifiConnectBroadCast(String ssid) {
		// A reused receiver keeps the ssid from its first creation.
		if (mWifiConnectReceiver == null) {
			mWifiConnectReceiver = new WifiConnectReceiver(
					mWifiBroadCastOperator, ssid);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mContext.registerReceiver(mWifiConnectReceiver, filter);
	}

	public void unRegisterWifiStateBroadCast() {
		if (null != mWifiStateReceiver) {
			// Nulling the field makes the next register build a fresh receiver and makes repeat
			// unregister calls do nothing.
			mContext.unregisterReceiver(mWifiStateReceiver);
			mWifiStateReceiver = null;
		}
	}

	public void unRegisterWifiScanBroadCast() {
		if (null != mWifiScanRsultReciver) {
			mContext.unregisterReceiver(mWifiScanRsultReciver);
			mWifiScanRsultReciver = null;
		}
	}

	public void unRegisterWifiConnectBroadCast() {
		if (null != mWifiConnectReceiver) {
			mContext.unregisterReceiver(mWifiConnectReceiver);
			mWifiConnectReceiver = null;
		}
	}

	public boolean isConnecting() {
		return isConnecting;
	}

	public void setConnecting(boolean isConnecting) {
		this.isConnecting = isConnecting;
	}

	/**
	 * 关闭wifi热点
	 */
	public void closeWifiAp() {
		mWifiApAdmin.closeWifiAp();
	}

	private void startCreateApTimer() {
		// Cancels any earlier poll and resets the count, so a repeated createWifiAp restarts the
		// full window.
		stopCreateApTimer();
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread, so listener calls arrive off the main thread.
				// With the first run at 2000 ms and then every 2000 ms, the 15th run at 30 s
				// reports AP_CREATE_FAILED if the hotspot is still off.
				++mTimerCount;
				if (mWifiApAdmin.isWifiApEnabled(mWifiManager)) {
					if (mOnCreateApListener != null) {
						mOnCreateApListener
								.onCreateAp(WifiConfig.AP_CREATE_SUCCESS);
					}
					// Cancelling from inside the task stops the timer, so no later run reports
					// again.
					stopCreateApTimer();
				} else if (mTimerCount >= MAX_TIMER_COUNT) {
					if (mOnCreateApListener != null) {
						mOnCreateApListener
								.onCreateAp(WifiConfig.AP_CREATE_FAILED);
					}
					stopCreateApTimer();
				}
			}
		};
		mTimer.schedule(mTimerTask, 2000L, 2000L);
	}

	private void stopCreateApTimer() {
		mTimerCount = 0;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	public interface OnCreateApListener {
		public void onCreateAp(int flag);
	}
}
