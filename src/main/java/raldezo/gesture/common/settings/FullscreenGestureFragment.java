/*
 * Shows the gesture screen drawn behind transparent system bars, then puts the window back when
 * the view goes away. onCreateView gives the activity to the background photo view, saves the
 * window's status and navigation bar colors on Lollipop and later, and asks WindowHelper to make
 * the bars transparent. onDestroyView clears window flags according to the API level and then
 * restores the saved colors. The two methods work as a pair: the saved colors hold real values
 * only after onCreateView has run on the same instance.
 */
package raldezo.gesture.common.settings;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import raldezo.common.WindowHelper;
import raldezo.common.bg.PhotoView;
import raldezo.common.utils.AppPreferences;
import raldezo.gesture.common.R;

public final class FullscreenGestureFragment extends GestureFragment {
    private int savedStatusBarColor;
    private int savedNavigationBarColor;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Activity context = getActivity();
        ((PhotoView) view.findViewById(R.id.background)).setActivity(context);
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            // Read before setTransparentSystemBars changes the bars, so onDestroyView can restore
            // these exact values.
            savedStatusBarColor = context.getWindow().getStatusBarColor();
            savedNavigationBarColor = context.getWindow().getNavigationBarColor();
        }
        WindowHelper.setTransparentSystemBars(context);
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        Activity context = getActivity();
        Window window = context.getWindow();

        // Only one branch runs, picked by API level: Lollipop and later drop the hide-navigation
        // layout flag, KitKat clears the translucent bar flags, and older versions act only when
        // the status bar preference is off.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (!AppPreferences.isStatusBarShown(context)) {
            if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                // Clears all three layout flags in one mask and leaves every other visibility bit
                // as it was.
                int flags = window.getDecorView().getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.getDecorView().setSystemUiVisibility(flags);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        // Restored after the flags are cleared; this needs onCreateView to have filled both fields
        // on this instance.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            context.getWindow().setStatusBarColor(savedStatusBarColor);
            context.getWindow().setNavigationBarColor(savedNavigationBarColor);
        }
    }
}
