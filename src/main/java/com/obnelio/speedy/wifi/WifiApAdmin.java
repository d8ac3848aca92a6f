package com.obnelio.speedy.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * 开启和关闭wifi热点; the soft AP calls of WifiManager are hidden, so they are made by reflection.
 */
public class WifiApAdmin {

    private static final String TAG = "WifiApAdmin";

    private WifiManager mWifiManager;

    private WifiApAdmin(Context context) {
        // Each instance holds the WIFI_SERVICE manager of the context it was created with.
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiApAdmin newInstance(Context context) {
        return new WifiApAdmin(context);
    }

    /**
     * 创建wifi热点
     *
     * @param name
     *            热点的ssid
     * @param password
     *            null for an open hotspot, otherwise the WPA2 passphrase
     */
    public void createWifiAp(String name, String password) {
        WifiConfiguration config = new WifiConfiguration();
        // The SSID is set without the double quotes that WifiApConfigAdmin adds when joining.
        config.SSID = name;
        if (password == null) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = password;
        }
        try {
            // The call is looked up at run time. If it is missing or refused, the failure is only
            // logged and the caller cannot tell that no hotspot started.
            mWifiManager.getClass().getMethod("startSoftAp", WifiConfiguration.class)
                    .invoke(mWifiManager, config);
        } catch (Exception e) {
            Log.e(TAG, "createWifiAp:" + e);
        }
    }

    /**
     * 关闭wifi热点
     */
    public void closeWifiAp() {
        try {
            // As with start, a failure here is only logged, and the hotspot may still be running.
            mWifiManager.getClass().getMethod("stopSoftAp").invoke(mWifiManager);
        } catch (Exception e) {
            Log.e(TAG, "closeWifiAp:" + e);
        }
    }

    /**
     * Returns false whenever the hidden isWifiApEnabled call cannot be made or fails.
     */
    public boolean isWifiApEnabled(WifiManager wifiManager) {
        // This uses the manager passed in, not mWifiManager.
        try {
            Object enabled = wifiManager.getClass().getMethod("isWifiApEnabled").invoke(wifiManager);
            // A null or non-Boolean result also counts as false.
            return Boolean.TRUE.equals(enabled);
        } catch (Exception e) {
            Log.e(TAG, "isWifiApEnabled:" + e);
            return false;
        }
    }
}
