/*
 * Receives the scan-results broadcast that WifiApManager registers before startScan, reads the
 * latest results from the system WifiManager and hands them to the operator given at construction.
 */
package com.obnelio.speedy.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * wifi搜索结果的广播接收者
 *
 */
public class WifiScanRsultReciver extends BroadcastReceiver {

	private WifiManager mWifiManager;
	private List<ScanResult> mWifiList;
	private WifiApManager.WifiBroadCastOperator mWifiOperator;

	public WifiScanRsultReciver(WifiApManager.WifiBroadCastOperator wifiBroadCastOperator) {
		mWifiOperator = wifiBroadCastOperator;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions are ignored; with no operator the results are read but not delivered.
		if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equalsIgnoreCase(intent.getAction())) {
			mWifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			mWifiList = mWifiManager.getScanResults();
			if (mWifiOperator != null) {
				mWifiOperator.disPlayWifiScanResult(mWifiList);
			}
		}
	}
}
