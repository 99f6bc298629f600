package com.google.android.gms.ads;

import android.content.Context;

/**
 * Plain stand-in for the mobile ads service: an interstitial that serves no real ad. loadAd
 * completes at once and reports onAdLoaded; show() reports onAdOpened and nothing more.
 */
public final class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return false;
    }

    public void show() {
        if (listener != null) {
            listener.onAdOpened();
        }
    }
}
