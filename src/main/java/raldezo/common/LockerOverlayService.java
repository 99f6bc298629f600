/*
 * The service puts the locker window on screen for as long as it runs. onCreate adds either a
 * fullscreen locker window or an overlay window through WindowHelper. On the fullscreen path it
 * can also add views over the status bar and, on API 14 to 18, over the navigation bar. It then
 * hooks up the locker's unlock animator and broadcasts the locked action to LockerService.
 * Failures are reported (except missing overlay permission) and stop the service. onDestroy undoes
 * all of this.
 */
package raldezo.common;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.crash.report.ErrorReporter;
import com.util.DimensionUtils;
import com.utils.prefs.PreferenceHelper;

import raldezo.common.utils.AppPreferences;

public class LockerOverlayService extends Service {

	/**
	 * This extra name is shared with LockerService.sendUnlock and sendUnlockAnimation.
	 */
	static final String EXTRA_UNLOCK_REASON = "extra.UNLOCK_REASON";

	/**
	 * Unlock reason used when the broadcast carries none.
	 */
	private static final int UNLOCK_REASON_UNKNOWN = 0;

	/**
	 * Stays null if onCreate failed before a window was added, so onDestroy and onStartCommand
	 * check it before touching the locker.
	 */
	private ViewGroup lockerView;
	/**
	 * These stay null when not added, which removeLockerView accepts.
	 */
	private View statusbarView;
	private View navigationbarView;
	private BroadcastReceiver unlockReceiver;
	private UnlockAnimator unlockAnimator;

	public static String getUnlockAnimationAction(Context context) {
		return context.getPackageName() + ".action.UNLOCK_ANIMATION";
	}

	protected void onOverlayStart() { }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private LockerBase getLockerBase() {
		// The tag is set by the LockerBase constructor while WindowHelper instantiates the locker.
		return (LockerBase) lockerView.getTag();
	}

	@Override
	public void onCreate() {
		int navigationBarHeight = 0;
		super.onCreate();
		try {
			if (AppPreferences.isStatusBarShown(this)) {
				lockerView = WindowHelper.addFullscreenLocker(this);
				if (PreferenceHelper.getBoolean(this, "ui", "disable_status_bar", false)) {
					// non-focusable view over the status bar area
					int statusBarHeight = WindowHelper.getStatusBarHeight(getResources());
					View view;
					// A height of 0 means the dimension was not found, so no view is added.
					if (statusBarHeight <= 0) {
						view = null;
					} else {
						WindowManager.LayoutParams params = new WindowManager.LayoutParams();
						params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
						// The view takes touches inside its bounds but lets touches outside pass
						// on. It therefore covers only the status bar strip without taking focus
						// from the locker.
						params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
								| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
								| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
						params.gravity = Gravity.TOP;
						params.height = statusBarHeight;
						params.width = WindowManager.LayoutParams.MATCH_PARENT;
						params.format = PixelFormat.TRANSPARENT;
						params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						view = new View(this);
						WindowHelper.getWindowManager(this).addView(view, params);
					}
					statusbarView = view;
				}

				if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					// black view over the navigation bar area below the usable display
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						Display display = WindowHelper.getWindowManager(this).getDefaultDisplay();
						int max = Math.max(display.getWidth(), display.getHeight());
						// The bar height is the real screen's long side minus the usable display's
						// long side, for example 1280 - 1184 = 96 pixels. If reflection fails the
						// result is negative and no view is added.
						navigationBarHeight = WindowHelper.getScreenMaxDimension(display) - max;
					}
					View view;
					if (navigationBarHeight <= 0) {
						view = null;
					} else {
						WindowManager.LayoutParams params = new WindowManager.LayoutParams();
						params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
						params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
								| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
								| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
						params.gravity = Gravity.BOTTOM;
						// Bottom gravity with a negative y and no layout limits moves the view
						// below the usable display, into the bar area.
						params.y = -navigationBarHeight;
						params.height = navigationBarHeight;
						params.width = WindowManager.LayoutParams.MATCH_PARENT;
						params.format = PixelFormat.TRANSPARENT;
						params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						view = new View(this);
						view.setBackgroundColor(Color.BLACK);
						WindowHelper.getWindowManager(this).addView(view, params);
					}
					navigationbarView = view;
				}

			} else {
				lockerView = WindowHelper.addOverlayView(this);
			}

			// A receiver is registered only when the locker supplies an animator, so
			// unlockReceiver may stay null.
			unlockAnimator = getLockerBase().getUnlockAnimator();
			if (unlockAnimator != null)
				registerReceiver(unlockReceiver = new UnlockAnimationReceiver(), new IntentFilter(getUnlockAnimationAction(this)));

			// LockerService releases its lock-delay wake lock when it receives this.
			sendBroadcast(new Intent(LockerService.getLockedAction(this)));

		} catch (SecurityException e) {
			String msg = e.getMessage();
			if (msg == null || !msg.contains("SYSTEM_ALERT_WINDOW")) // missing overlay permission is not reported
				ErrorReporter.report(e);
			stopSelf();
		} catch (WindowManager.BadTokenException e) {
			String msg = e.getMessage();
			if (msg == null || !msg.contains("permission denied for this window type")) // missing overlay permission is not reported
				ErrorReporter.report(e);
			stopSelf();
		} catch (Throwable t) {
			ErrorReporter.report(t);
			stopSelf();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		// Only a locker that was actually added has anything to undo.
		if (lockerView != null) {
			// Clears the hidden-navigation flags that WindowHelper set on the view.
			if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT)
				lockerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

			// Lets the locker unregister its screen receiver and restore the screen timeout.
			getLockerBase().recycle();
			WindowHelper.removeLockerView(lockerView, this);
			WindowHelper.removeLockerView(statusbarView, this);
			WindowHelper.removeLockerView(navigationbarView, this);
			DimensionUtils.unregister(this, unlockReceiver);
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs again every time LockerService.startOverlay calls startService while the service is
		// already up, for example on screen off with the locker showing.
		if (lockerView != null) {
			onOverlayStart();
			if (unlockAnimator != null)
				unlockAnimator.onUnlock();
		}
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return Service.START_STICKY;
	}

	/**
	 * Extend this to produce an unlock animation.
	 */
	public static abstract class UnlockAnimator {

		protected LockerBase locker;
		protected int unlockReason;

		public UnlockAnimator(LockerBase locker) {
			this.locker = locker;
		}

		public abstract void onUnlock();

		public final void setUnlockReason(int reason) {
			// UnlockAnimationReceiver sets this just before onUnlockView, so onUnlockView can read
			// unlockReason.
			unlockReason = reason;
		}

		public abstract void onUnlockView(View rootView);
	}

	private final class UnlockAnimationReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (getUnlockAnimationAction(context).equals(action)) {
				unlockAnimator.setUnlockReason(intent.getIntExtra(EXTRA_UNLOCK_REASON, UNLOCK_REASON_UNKNOWN));
				// The view passed in is the first child of the locker window's root.
				unlockAnimator.onUnlockView(lockerView.getChildAt(0));
			}
		}
	}

}
