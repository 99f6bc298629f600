/*
 * A locker object is bound to the inflated root view it is built from. The constructor stores the
 * object as the view's tag, registers a receiver that forwards screen on and off to the abstract
 * callbacks, and applies the user's screen-off timeout. When it changes the system value it
 * records the replaced and requested timeouts as "old;new". recycle unregisters the receiver and
 * writes the old value back.
 */
package raldezo.common;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.ViewGroup;

import com.util.DimensionUtils;
import com.utils.prefs.PreferenceHelper;

import raldezo.common.utils.AppPreferences;

/**
 * Base class for custom lockers. It handles system timeout changes and can be used to receive screen
 * ON and OFF events.
 */
public abstract class LockerBase {

	private BroadcastReceiver mScreenStateReceiver;

	protected Context mContext;

	public LockerBase(ViewGroup rootView) {
		mContext = rootView.getContext();

		// LockerOverlayService reads this tag back to reach the locker from its window view.
		rootView.setTag(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.setPriority(999);
		mContext.registerReceiver(mScreenStateReceiver = new ScreenStateReceiver(), filter);
		
		changeSystemScreenOffTimeout();
	}

	private void changeSystemScreenOffTimeout() {
		// With no saved pair the requested timeout is applied. With a pair, index 1 is the value
		// set earlier; if the system value no longer matches it, the pair is dropped and the
		// request is applied against the current value. If it still matches, nothing changes.
		int[] savedTimeouts = AppPreferences.getSavedScreenOffTimeouts(mContext);
		if (savedTimeouts == null)
			changeSystemScreenOffTimeoutNormal();
		else {
			if (getSystemScreenOffTimeout() != savedTimeouts[1]) {
				// clear
				AppPreferences.clearSavedScreenOffTimeouts(mContext);
				changeSystemScreenOffTimeoutNormal();
			}
		}
	}

	private void changeSystemScreenOffTimeoutNormal() {
		String reqTimeout = PreferenceHelper.getString(mContext, "ui", "screen_off_timeout", "0");
		// A value of 0 (the default) or less leaves the system setting alone. A non-numeric string
		// throws NumberFormatException.
		int timeout = Integer.parseInt(reqTimeout);
		if (timeout > 0) {
			int sysTimeout = getSystemScreenOffTimeout();
			// The pair is written only after a successful write. For example, a system value of
			// 30000 and a request of 60000 store "30000;60000".
			if (timeout != sysTimeout && setSystemScreenOffTimeout(timeout))
				PreferenceHelper.putString(mContext, "ui", "s_o_t", String.format("%d;%d", sysTimeout, timeout));
		}
	}

	private int getSystemScreenOffTimeout() {
		// Returns -1 when the setting is absent.
		return Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
	}

	private void restoreSystemScreenOffTimeout() {
		// Writes back index 0, the value found before the change, then forgets the pair. Without a
		// pair it does nothing.
		int[] savedTimeouts = AppPreferences.getSavedScreenOffTimeouts(mContext);
		if (savedTimeouts != null) {
			setSystemScreenOffTimeout(savedTimeouts[0]);
			AppPreferences.clearSavedScreenOffTimeouts(mContext);
		}
	}

	/**
	 * Writing system settings can throw. Returning false then stops the caller from recording a
	 * change that never happened.
	 */
	private boolean setSystemScreenOffTimeout(int timeout) {
		try {
			ContentResolver contentResolver = mContext.getContentResolver();
			Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, timeout);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	private final class ScreenStateReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
				onScreenOn();
			else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
				onScreenOff();
		}
	}

	public abstract void onScreenOn();

	public abstract void onScreenOff();

	public Context getContext() {
		return mContext;
	}

	/**
	 * Optional animator that is run when the locker gets unlocked.
	 */
	public LockerOverlayService.UnlockAnimator getUnlockAnimator() { return null; }

	public void onUnlockAnimationStart() { }

	public void onUnlockAnimationCancel() { }

	public String getUnlockAnimationName() { return null; }

	public void recycle() {
		// Must run when the locker view is torn down, as LockerOverlayService.onDestroy does;
		// otherwise the receiver stays registered and the changed timeout stays in place.
		DimensionUtils.unregister(mContext, mScreenStateReceiver);
		restoreSystemScreenOffTimeout();
	}
}
