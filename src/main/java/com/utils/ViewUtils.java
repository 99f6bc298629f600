package com.utils;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import raldezo.common.bg.PhotoView;

/**
 * Static helpers for views and view trees.
 */
public final class ViewUtils {

    /**
     * Detaches the view from its parent; a null view or one without a parent is ignored.
     */
    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Enables or disables the view and all its descendants.
     */
    public static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Lets the view and its descendants take touches or not; disabled views ignore them.
     */
    public static void setTouchEnabled(View view, boolean enabled) {
        setEnabled(view, enabled);
    }

    /**
     * Draws a custom view in software, which its path effects need.
     */
    public static void setupView(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Makes the text of a TextView transparent, so its content is hidden.
     */
    public static void clearColor(View view) {
        ((TextView) view).setTextColor(Color.TRANSPARENT);
    }

    /**
     * Leaves the photo view empty and transparent, so the phone wallpaper behind the window shows.
     */
    public static void applyPhoneWallpaper(PhotoView photoView) {
        photoView.setImageDrawable(null);
        photoView.setBackgroundColor(Color.TRANSPARENT);
    }
}
