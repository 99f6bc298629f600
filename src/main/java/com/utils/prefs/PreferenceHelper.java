/*
 * Wraps SharedPreferences access so callers pass a context, a file name and a key instead of
 * holding a preferences object. Every getter and putter opens the file again through
 * getPreferences. Writes are committed with apply, which updates the in-memory values at once and
 * saves to disk in the background.
 */
package com.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes a value of a private SharedPreferences file, such as "ui" or "misc", by key.
 */
public final class PreferenceHelper {

    /**
     * MODE_PRIVATE lets only this app read the file, and the same name always gives the same file,
     * so readers and writers find each other by name alone.
     */
    public static SharedPreferences getPreferences(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String file, String key, String def) {
        return getPreferences(context, file).getString(key, def);
    }

    public static int getInt(Context context, String file, String key, int def) {
        return getPreferences(context, file).getInt(key, def);
    }

    /**
     * This getter takes no default argument, so a missing key reads as 0.
     */
    public static long getLong(Context context, String file, String key) {
        return getPreferences(context, file).getLong(key, 0L);
    }

    public static boolean getBoolean(Context context, String file, String key, boolean def) {
        return getPreferences(context, file).getBoolean(key, def);
    }

    public static void putString(Context context, String file, String key, String value) {
        getPreferences(context, file).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String file, String key, int value) {
        getPreferences(context, file).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String file, String key, long value) {
        getPreferences(context, file).edit().putLong(key, value).apply();
    }

    public static void putFloat(Context context, String file, String key, float value) {
        getPreferences(context, file).edit().putFloat(key, value).apply();
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        getPreferences(context, file).edit().putBoolean(key, value).apply();
    }

    public static void remove(Context context, String file, String key) {
        getPreferences(context, file).edit().remove(key).apply();
    }
}
