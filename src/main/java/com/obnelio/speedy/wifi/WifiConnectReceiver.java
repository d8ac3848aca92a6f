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
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Connecting, authenticating and the other states before CONNECTED are ignored, and so is
            // the sticky state delivered at registration, which is from before the join.
            if (isInitialStickyBroadcast() || networkInfo == null || !networkInfo.isConnected()) {
                return;
            }
            // The SSID comes from the current connection, not from the broadcast.
            WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo();
            // getSSID wraps the name in double quotes; they are stripped as for scan results.
            boolean joined = info.getSSID().replaceAll("\"", "").equals(mSsid);
            if (mWifiOperator != null) {
                // Also called with false when the phone connected to another network.
                mWifiOperator.disPlayWifiConnResult(joined, info);
            }
        }
    }
}
