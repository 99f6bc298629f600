package com.google.android.gms.common.internal;

/**
 * Plain stand-in for the outside services library: argument and state checks.
 */
public final class c {
    private c() {
    }

    public static void a(Object reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
    }

    public static void a(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
