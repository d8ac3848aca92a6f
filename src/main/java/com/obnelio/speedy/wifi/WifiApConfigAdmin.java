package com.obnelio.speedy.wifi;

import android.net.wifi.WifiConfiguration;

/**
 * Builds the WifiConfiguration used to join a hotspot.
 */
public class WifiApConfigAdmin {

    /**
     * An open network (no key management) for the given ssid, which is wrapped in double quotes
     * as WifiManager.addNetwork expects.
     */
    public static WifiConfiguration createNoPasswordWifiConfig(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // Quoted as addNetwork expects. For example, Speedy becomes "Speedy" with the quotes, the
        // same form getSSID returns later.
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return config;
    }
}
