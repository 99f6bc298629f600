package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;

/**
 * Plain stand-in for the mobile ads service: an interstitial that serves no real ad. loadAd
 * completes at once and reports onAdLoaded; show() opens AdActivity with the ad, which is then no
 * longer loaded (an interstitial is shown once), and reports onAdOpened.
 */
public final class InterstitialAd {
    private final Context context;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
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
        loaded = false;
        AdActivity.opening = listener;
        context.startActivity(new Intent(context, AdActivity.class));
        if (listener != null) {
            listener.onAdOpened();
        }
    }
}
