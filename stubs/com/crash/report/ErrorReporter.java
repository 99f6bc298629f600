package com.crash.report;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the outside crash-reporting service: it writes what it gets to the log.
 */
public final class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    private ErrorReporter() {
    }

    public static void start(Context context) {
        Log.i(TAG, "started for " + context.getPackageName());
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "reported", throwable);
    }

    public static void setValue(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}
