package com.google.android.gms.ads;

/**
 * Plain stand-in for the mobile ads service: the ad events a listener may hear. Does nothing by
 * default.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
