package com.google.android.gms.ads;

/**
 * Plain stand-in for the mobile ads service: the banner size, of which only the smart banner is
 * used.
 */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
