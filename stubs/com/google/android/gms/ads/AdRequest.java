package com.google.android.gms.ads;

/**
 * Plain stand-in for the mobile ads service: a request carries nothing.
 */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
