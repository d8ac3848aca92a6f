package com.obnelio.speedy.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 监听wifi连接状态改变的广播
 *
 */
public class WifiConnectReceiver extends BroadcastReceiver {
    private WifiApManager.WifiBroadCastOperator mWifiOperator;
    private String mSsid;

    public WifiConnectReceiver(WifiApManager.WifiBroadCastOperator wifiBroadCastOperator, String ssid) {
        mWifiOperator = wifiBroadCastOperator;
        mSsid = ssid;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Connecting, authenticating and the other states before CONNECTED are ignored.
            if (networkInfo == null || !networkInfo.isConnected()) {
                return;
            }
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
            String connectedSsid = info == null ? null : info.getSSID();
            // getSSID wraps a UTF-8 name in double quotes, e.g. "\"GETME-abc\"".
            if (connectedSsid != null && connectedSsid.length() >= 2
                    && connectedSsid.startsWith("\"") && connectedSsid.endsWith("\"")) {
                connectedSsid = connectedSsid.substring(1, connectedSsid.length() - 1);
            }
            boolean joined = mSsid != null && mSsid.equals(connectedSsid);
            if (mWifiOperator != null) {
                mWifiOperator.disPlayWifiConnResult(joined, info);
            }
        }
    }
}
