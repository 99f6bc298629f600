package com.util;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.Toast;

/**
 * Small static helpers: sizes, toasts, the app icon and version, receivers, links and dialogs.
 */
public final class DimensionUtils {

    /**
     * Converts a value in the given TypedValue unit (such as COMPLEX_UNIT_DIP) to pixels.
     */
    public static float toPixels(float value, int unit, Context context) {
        return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
    }

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The app icon drawn on a square bitmap of the given size in pixels.
     */
    public static Bitmap createIconBitmap(Context context, int size) {
        Drawable icon = context.getApplicationInfo().loadIcon(context.getPackageManager());
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, size, size);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Unregisters the receiver; a null receiver or one that is not registered is ignored.
     */
    public static void unregister(Context context, BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
        }
    }

    /**
     * A rounded rectangle filled with the color.
     */
    public static Drawable createBackground(Context context, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(toPixels(2f, TypedValue.COMPLEX_UNIT_DIP, context));
        return drawable;
    }

    public static Drawable createHighlightDrawable(Context context, int color) {
        return createBackground(context, color);
    }

    /**
     * Opens the url; when no app can, shows the error message instead.
     */
    public static void openUrl(Context context, String url, String errorMessage) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            showToast(errorMessage, context);
        }
    }

    /**
     * The app's versionName, or an empty string when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Shows a new dialog of the class under the tag and returns it, or returns null when a
     * fragment with that tag is already shown.
     */
    public static DialogFragment showDialogOnce(Activity activity, Class<? extends DialogFragment> type,
            String tag) {
        FragmentManager manager = activity.getFragmentManager();
        if (manager.findFragmentByTag(tag) != null) {
            return null;
        }
        DialogFragment fragment;
        try {
            fragment = type.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        fragment.show(manager, tag);
        return fragment;
    }
}
