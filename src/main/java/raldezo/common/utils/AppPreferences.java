package raldezo.common.utils;

import android.content.Context;
import android.os.Build;

import com.utils.prefs.PreferenceHelper;

/**
 * Central point to access preferences.
 */
public final class AppPreferences {

    public static void setLockerEnabled(Context context, boolean enabled) {
        PreferenceHelper.putBoolean(context, "ui", "enable_locker", enabled);
    }

    public static boolean isLockerEnabled(Context context) {
        return PreferenceHelper.getBoolean(context, "ui", "enable_locker", false);
    }

    public static void setUsePhoneWallpaper(Context context, boolean enabled) {
        PreferenceHelper.putLong(context, "ui", "use_phone_wp", enabled ? 1L : 0L);
    }

    public static boolean isPhoneWallpaperActive(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && usesPhoneWallpaper(context)
                && !isStatusBarShown(context);
    }

    public static boolean usesPhoneWallpaper(Context context) {
        return PreferenceHelper.getLong(context, "ui", "use_phone_wp") != 0;
    }

    /**
     * The system screen-off timeout that the locker replaced and the one it set, or null when it
     * set none.
     */
    public static int[] getSavedScreenOffTimeouts(Context context) {
        String packed = PreferenceHelper.getString(context, "ui", "s_o_t", null);
        if (packed == null) {
            return null;
        }
        String[] parts = packed.split(";");
        int[] values = new int[parts.length];
        for (int ii = 0; ii < values.length; ii++) {
            values[ii] = Integer.parseInt(parts[ii]);
        }
        return values;
    }

    public static void clearSavedScreenOffTimeouts(Context context) {
        PreferenceHelper.remove(context, "ui", "s_o_t");
    }

    public static boolean isStatusBarShown(Context context) {
        return PreferenceHelper.getBoolean(context, "ui", "show_status_bar", true);
    }

    public static boolean isPrintEnabled(Context context) {
        return PreferenceHelper.getLong(context, "misc", "prt") > 0;
    }

    public static void enableAuto(Context context) {
        PreferenceHelper.putInt(context, "misc", "au", 1);
    }

    public static void disableAuto(Context context) {
        PreferenceHelper.remove(context, "misc", "au");
    }
}
