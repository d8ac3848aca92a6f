/*
 * Ad listener that keeps the context it is given and leaves each ad callback (loaded, failed,
 * opened, closed, left application) empty, so ad events trigger no action.
 */
package com.obnelio.speedy.util;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public class ToastAdListener extends AdListener {

    private Context mContext;

    public ToastAdListener(Context context) {
        super();
        mContext = context;
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdLeftApplication() {
    }
}
