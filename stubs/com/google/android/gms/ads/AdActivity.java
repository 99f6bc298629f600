package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Plain stand-in for the mobile ads service: the activity an interstitial is shown in. It serves no
 * real ad, only a screen that says it is an ad. A tap on it reports onAdLeftApplication, as a click
 * on an ad that leaves the app; back closes it and reports onAdClosed. Both go to the listener of
 * the interstitial that opened it.
 */
public class AdActivity extends Activity {
    /** The listener of the interstitial that InterstitialAd.show() is opening. */
    static AdListener opening;
    private AdListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = opening;
        opening = null;
        TextView ad = new TextView(this);
        ad.setText("Ad");
        ad.setTextSize(32);
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAdLeftApplication();
                }
            }
        });
        setContentView(ad);
    }

    @Override
    public void onBackPressed() {
        finish();
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
