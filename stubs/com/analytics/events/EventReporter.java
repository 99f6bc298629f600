package com.analytics.events;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Plain stand-in for the outside analytics service: it writes what it gets to the log.
 */
public final class EventReporter {
    private static final String TAG = "EventReporter";

    private EventReporter() {
    }

    public static void start(Context context, String appKey) {
        Log.i(TAG, "started for " + context.getPackageName());
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }
}
