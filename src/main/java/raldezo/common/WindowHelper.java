/*
 * Builds and removes the windows the locker draws in. addFullscreenLocker and addOverlayView both
 * inflate R.layout.locker and add it to the window manager, with different window types and sizes.
 * They then create the locker class, whose constructor binds itself to the view. If that fails,
 * the view is removed and the error rethrown. The size helpers give the real screen's long side
 * and the status bar height, which LockerOverlayService also uses for its extra views.
 */
package raldezo.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import raldezo.common.utils.AppPreferences;

/**
 * Helper class to use the same code for overlay and fullscreen locker view classes
 */
public final class WindowHelper {

	static int getScreenMaxDimension(Display display) {
		// Returns the real long side including system bars. It uses getRealSize from API 17 and
		// reflection on API 14 to 16, which gives 0 if that fails. Below API 14 it throws, which
		// every shown caller avoids by checking the API level first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Point p = new Point();
			display.getRealSize(p);
			return p.x > p.y ? p.x : p.y;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				int w = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				int h = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
				return w > h ? w : h;
			} catch (Exception e) {
				return 0;
			}
		}
		throw new IllegalArgumentException();
	}

	static WindowManager getWindowManager(Context context) {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	private static void instantiateLocker(Context context, View rootView) {
		try {
			// The class named by R.string.locker is used, or <package>.Locker when that is empty.
			// It needs a public constructor taking a ViewGroup.
			String qualifiedName = context.getString(R.string.locker);
			if (qualifiedName.isEmpty())
				qualifiedName = context.getPackageName() + ".Locker";
			Class<?> lockerClass = Class.forName(qualifiedName);
			lockerClass.getConstructor(ViewGroup.class).newInstance(rootView);
		} catch (Exception e) {
			// Without a locker nothing could take the window down again, so it goes and the caller is told.
			getWindowManager(context).removeView(rootView);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the status bar height, or 0 if it is not known.
	 */
	public static int getStatusBarHeight(Resources resources) {
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		int result = 0;
		// getIdentifier returns 0 when nothing is found, so the result stays 0.
		if (resourceId > 0)
			result = resources.getDimensionPixelSize(resourceId);
		return result;
	}

	/**
	 * Creates and adds the locker view to the screen and instantiates the locker class.
	 */
	public static ViewGroup addFullscreenLocker(Context context) {
		ViewGroup view = (ViewGroup) View.inflate(context, R.layout.locker, null);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		params.format = PixelFormat.TRANSPARENT;
		params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		// From API 19 the window is sized to the real screen in portrait, so real metrics of
		// 1920x1080 give width 1080 and height 1920. It is laid out under translucent bars. Below
		// 19 the default params size is used.
		if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
			DisplayMetrics m = new DisplayMetrics();
			getWindowManager(context).getDefaultDisplay().getRealMetrics(m);
			params.width = Math.min(m.widthPixels, m.heightPixels);
			params.height = Math.max(m.widthPixels, m.heightPixels);
			params.gravity = Gravity.TOP;
			params.flags =
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			// keeps the navigation bar hidden
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		getWindowManager(context).addView(view, params);
		// The view is added first so that the failure path in instantiateLocker has a view to
		// remove.
		instantiateLocker(context, view);
		return view;
	}

	public static void setTransparentSystemBars(Activity activity) {
		Window window = activity.getWindow();
		// There are three API tiers: 21 and up draw transparent bars behind a layout that extends
		// under navigation; 19 and 20 use translucent flags; older versions go fullscreen only
		// when the status bar is not meant to be shown.
		if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
			window.setNavigationBarColor(Color.TRANSPARENT);
		} else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else {
			if (!AppPreferences.isStatusBarShown(activity)) { // don't hide the status bar when it's set to be visible
				if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
					window.getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				} else {
					window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		}
	}

	public static ViewGroup addOverlayView(Context context) {
		ViewGroup view = (ViewGroup) View.inflate(context, R.layout.locker, null);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		params.format = PixelFormat.TRANSPARENT;
		params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
			int height = getScreenMaxDimension(getWindowManager(context).getDefaultDisplay());
			// A height of 0 means reflection failed, which leaves the default params size.
			if (height > 0) {
				// cover the whole physical screen, including the navigation bar area
				params.height = height;
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				params.gravity = Gravity.TOP;
			}
		}
		if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
			// Showing the phone wallpaper also hides the status bar, while other lockers hide only
			// the navigation bar.
			if (AppPreferences.usesPhoneWallpaper(context)) {
				params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER;
				view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			} else
				view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		getWindowManager(context).addView(view, params);
		instantiateLocker(context, view);
		return view;
	}

	public static void removeLockerView(View view, Context context) {
		// A null view is skipped, so callers can pass bar views that were never added.
		if (view != null)
			getWindowManager(context).removeView(view);
	}
}
