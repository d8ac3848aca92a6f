package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener (the ad SDK is not served here): the callbacks an
 * interstitial ad reports, each doing nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
