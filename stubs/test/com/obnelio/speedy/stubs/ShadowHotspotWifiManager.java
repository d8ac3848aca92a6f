package com.obnelio.speedy.stubs;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for the phone's hotspot radio, a device Robolectric does not have: Robolectric's own
 * WifiManager shadow plus the hidden soft-AP calls, keeping the hotspot's state and configuration.
 * Registered for every run in robolectric.properties.
 */
@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {

    private int mApState = WifiManager.WIFI_AP_STATE_DISABLED;
    private WifiConfiguration mApConfig;

    @Implementation
    protected boolean startSoftAp(WifiConfiguration config) {
        mApConfig = config;
        // Jumps straight to enabled and always succeeds; on Android the state passes through
        // enabling asynchronously.
        mApState = WifiManager.WIFI_AP_STATE_ENABLED;
        return true;
    }

    @Implementation
    protected boolean stopSoftAp() {
        mApState = WifiManager.WIFI_AP_STATE_DISABLED;
        return true;
    }

    @Implementation
    protected boolean isWifiApEnabled() {
        return mApState == WifiManager.WIFI_AP_STATE_ENABLED;
    }

    @Implementation
    protected int getWifiApState() {
        return mApState;
    }

    /** The configuration of the open hotspot, or of the last one opened. */
    public WifiConfiguration getApConfiguration() {
        return mApConfig;
    }
}
