/*
 * Waits for Wi-Fi to report enabled, then hands the stored operation type and ssid to the
 * operator, letting WifiApManager resume a scan or connect deferred while Wi-Fi switched on.
 */
package com.obnelio.speedy.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * 监听wifi开关状态改变的广播
 *
 */
public class WifiStateReceiver extends BroadcastReceiver {
	private WifiApManager.WifiBroadCastOperator mWifiOperator;
	private WifiApManager.OperationsType mOperationsType;
	private String mSsid;

	public WifiStateReceiver(WifiApManager.WifiBroadCastOperator wifiBroadCastOperator, String ssid) {
		mWifiOperator = wifiBroadCastOperator;
		mSsid = ssid;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			// A missing extra falls back to 0, which is not WIFI_STATE_ENABLED, so nothing runs.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					0);
			switch (wifiState) {
			case WifiManager.WIFI_STATE_ENABLED:
				// Nothing runs until setOperationsType has been called.
				if (mOperationsType != null && mWifiOperator != null) {
					mWifiOperator.operationByType(mOperationsType, mSsid);
				}
				break;
			}
		}
	}

	public void setOperationsType(WifiApManager.OperationsType operationsType) {
		mOperationsType = operationsType;
	}
}
