package raldezo.common.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

/**
 * Factory to access permissions related to elevated access.
 */
public final class OverlayPermissions {

    /**
     * Returns true in case the device version is supported and the user has not granted the overlay
     * permission.
     *
     * @param context
     *            The application context.
     */
    public static boolean needsOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            /* pre-marshmallow */
            return false;
        } else {
            return !Settings.canDrawOverlays(context);
        }
    }

    /**
     * Returns true on API levels 19 to 22 if the manufacturer matches and OP_SYSTEM_ALERT_WINDOW
     * is not allowed.
     *
     * @param context
     *            The application context.
     * @param manufacturer
     *            The restricted manufacturer name.
     */
    public static boolean isManufacturerRestricted(Context context, String manufacturer) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return false;
        }

        return Build.MANUFACTURER != null
                && Build.MANUFACTURER.toLowerCase().contains(manufacturer.toLowerCase())
                && !isOpAllowed(context);
    }

    private static boolean isOpAllowed(Context context) {
        try {
            AppOpsManager opMan = (AppOpsManager) context.getSystemService("appops");
            Method checkOps = AppOpsManager.class.getDeclaredMethod("checkOpNoThrow", int.class, int.class,
                    String.class);
            checkOps.setAccessible(true);
            int mode = (Integer) checkOps.invoke(opMan, 24, Binder.getCallingUid(), context.getPackageName());

            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            // reflection failed; treat the operation as allowed
            return true;
        }
    }
}
