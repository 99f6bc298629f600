package com.google.android.gms.ads;

import android.app.Activity;

/**
 * Plain stand-in for the mobile ads service: the activity an interstitial is shown in. It shows
 * nothing.
 */
public class AdActivity extends Activity {
}
