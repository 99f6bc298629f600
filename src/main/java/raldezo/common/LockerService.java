/*
 * An accessibility service that keeps the locker running. Once connected it listens for
 * package-scoped start and stop broadcasts. Start registers a receiver for screen, user-present,
 * lock-now, locked, unlock, phone-state and alarm actions, a call-state listener and a keyguard
 * lock; stop removes them. Calls and alarms are tracked as bits in stateFlags, and while either is
 * set the overlay is unlocked. Screen off with nothing active starts the overlay after the
 * configured delay, under a partial wake lock.
 */
package raldezo.common;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import com.util.DimensionUtils;
import com.utils.prefs.PreferenceHelper;

import raldezo.common.utils.AppPreferences;
import raldezo.common.utils.ScreenLockTimer;
import raldezo.common.utils.SettingsReader;

/**
 * Main accessibility service class
 */
public final class LockerService extends AccessibilityService {

	private static String getStartAction(Context context) {
		// Every action is prefixed with the package name, so these differ from the same suffixes
		// used by other apps.
		return context.getPackageName() + ".action.START";
	}

	private static String getStopAction(Context context) {
		return context.getPackageName() + ".action.STOP";
	}

	public static String getUnlockAction(Context context) {
		return context.getPackageName() + ".action.UNLOCK";
	}

	public static String getLockedAction(Context context) {
		return context.getPackageName() + ".action.LOCKED";
	}

	private static String getLockNowAction(Context context) {
		return context.getPackageName() + ".action.LOCK_NOW";
	}

	public static void sendLockNow(Context context) {
		context.sendBroadcast(new Intent(getLockNowAction(context)));
	}

	public static void sendStart(Context context) {
		context.sendBroadcast(new Intent(getStartAction(context)));
	}

	public static void sendStop(Context context) {
		context.sendBroadcast(new Intent(getStopAction(context)));
	}

	/**
	 * onInterruptionChanged sends reason 1 when a call or alarm starts.
	 */
	public static void sendUnlock(Context context, int unlockReason) {
		Intent intent = new Intent(getUnlockAction(context));
		intent.putExtra(LockerOverlayService.EXTRA_UNLOCK_REASON, unlockReason);
		context.sendBroadcast(intent);
	}

	public static void sendUnlockAnimation(Context context, int unlockReason) {
		// Only the overlay's UnlockAnimationReceiver listens for this, and it exists only when the
		// locker supplies an animator.
		Intent intent = new Intent(LockerOverlayService.getUnlockAnimationAction(context));
		intent.putExtra(LockerOverlayService.EXTRA_UNLOCK_REASON, unlockReason);
		context.sendBroadcast(intent);
	}

	private BroadcastReceiver startStopReceiver;
	private BroadcastReceiver mainReceiver;
	private KeyguardManager.KeyguardLock keyguardLock;
	private PhoneStateListener phoneStateListener;
	private ScreenLockTimer delayedLocker;

	/**
	 * Set by startOverlay and cleared only by the unlock broadcast. It does not confirm that the
	 * overlay service actually started.
	 */
	private boolean overlayRunning;
	/**
	 * Bit 0 means a call is active and bit 1 an alarm; zero means no interruption.
	 */
	private int stateFlags;

	private static int setBit(int state, int bit, boolean set) {
		// For example, setBit(2, 0, true) gives 3, and setBit(3, 1, false) gives 1.
		return (set ? state | (1 << bit) : state & ~(1 << bit));
	}

	private void setCallFlag(boolean value) {
		stateFlags = setBit(stateFlags, BIT_CALL, value);
	}

	private Class<?> getOverlayServiceClass() {
		// Stays null when the class named by R.string.overlay_service cannot be loaded.
		Class<?> result = null;
		try {
			result = Class.forName(getString(R.string.overlay_service));
		} catch (ClassNotFoundException ignored) { }
		return result;
	}

	private void disableKeyguard() {
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// If inKeyguardRestrictedInputMode() returns false, the device is unlocked.
		if (!km.inKeyguardRestrictedInputMode()) {
			keyguardLock = km.newKeyguardLock(getPackageName());
			try {
				keyguardLock.disableKeyguard();
			} catch (SecurityException ignored) {
				showAmazonToast();
			}
		}
	}

	private void restoreKeyguard() {
		// Re-enables the keyguard and forgets the lock, so that disableKeyguard can create a fresh
		// one.
		if (keyguardLock != null) {
			try {
				keyguardLock.reenableKeyguard();
			} catch (SecurityException ignored) {
				showAmazonToast();
			}
			keyguardLock = null;
		}
	}

	private void showAmazonToast() {
		Toast toast = Toast.makeText(LockerService.this, "This app does not work on Amazon devices.", Toast.LENGTH_LONG);
		TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
		if (v != null)
			v.setGravity(Gravity.CENTER);
		toast.show();
	}

	private static void addAlarmActions(IntentFilter filter, String packageName) {
		// ActionReceiver matches these only by suffix, so every clock package is handled the same
		// way.
		filter.addAction(packageName + ".ALARM_ALERT");
		filter.addAction(packageName + ".ALARM_DONE");
		filter.addAction(packageName + ".ALARM_DISMISS");
		filter.addAction(packageName + ".ALARM_SNOOZE");
	}

	private void registerReceivers() {
		// This guard means repeated start broadcasts register everything once, until
		// unregisterReceivers clears mainReceiver.
		if (mainReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			filter.addAction(getLockNowAction(this));
			filter.addAction(getLockedAction(this));
			filter.addAction(getUnlockAction(this));
			// calls
			filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

			// alarms
			addAlarmActions(filter, "com.android.deskclock");
			addAlarmActions(filter, "com.android.alarmclock");
			addAlarmActions(filter, "com.mobitobi.android.gentlealarm");
			addAlarmActions(filter, "com.urbandroid.sleep.alarmclock");
			addAlarmActions(filter, "com.splunchy.android.alarmclock");
			addAlarmActions(filter, "ch.bitspin.timely");

			// Extra clock packages are added only for the device's own manufacturer.
			String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
			if (manufacturer.startsWith("samsung")) { // Samsung
				addAlarmActions(filter, "com.samsung.sec.android.clockpackage.alarm");
				addAlarmActions(filter, "com.sec.android.app.clockpackage.alarm");
				filter.addAction("com.samsung.sec.android.clockpackage.alarm.ALARM_STOPPED_IN_ALERT");
			} else if (manufacturer.startsWith("htc")) { // HTC
				addAlarmActions(filter, "com.htc.android.worldclock");
				addAlarmActions(filter, "com.htc.android");
			} else if (manufacturer.startsWith("sony")) { // Sony Alarm
				addAlarmActions(filter, "com.sonyericsson.alarm");
			} else if (manufacturer.startsWith("zte")) { // ZTE
				addAlarmActions(filter, "zte.com.cn.alarmclock");
			} else if (manufacturer.startsWith("motorola")) { // Motorola
				addAlarmActions(filter, "com.motorola.blur.alarmclock");
			} else if (manufacturer.startsWith("lge")) { // LG
				addAlarmActions(filter, "com.lge.alarm.alarmclocknew");
			}

			// Seeds the call bit from the current call state before listening for changes.
			setCallFlag(getTelephonyManager().getCallState() != TelephonyManager.CALL_STATE_IDLE);

			if (stateFlags == 0) // no call or alarm is active
				AppPreferences.disableAuto(this);

			getTelephonyManager().listen(phoneStateListener = new CallStateListener(), PhoneStateListener.LISTEN_CALL_STATE);

			filter.setPriority(999);
			registerReceiver(mainReceiver = new ActionReceiver(), filter);

			if (keyguardLock == null)
				disableKeyguard();

			// Each registration gets a fresh timer.
			delayedLocker = new ScreenLockTimer(this);
		}
	}

	private void unregisterReceivers() {
		// Clearing mainReceiver lets a later start register again. The keyguard is re-enabled and
		// any pending delayed lock is cancelled.
		DimensionUtils.unregister(this, mainReceiver);
		mainReceiver = null;
		if (phoneStateListener != null) {
			getTelephonyManager().listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneStateListener = null;
		}
		restoreKeyguard();
		if (delayedLocker != null)
			delayedLocker.cancel();
	}

	public final void startOverlay() {
		// The flag is set at once, without waiting for the service to start.
		startService(new Intent(this, getOverlayServiceClass()));
		overlayRunning = true;
	}

	/**
	 * Called when a call or an alarm starts ({@code active} is true) or ends.
	 */
	private void onInterruptionChanged(boolean active) {
		if (active) {
			// When an interruption starts, auto is enabled only if a locker was showing or pending
			// (wake lock held). Any pending lock is then cancelled and the overlay is unlocked
			// with reason 1. When one ends, the overlay returns only if misc/au exists and no
			// other bit remains. For example, an alarm ending during a call leaves stateFlags at
			// 1, so nothing happens.
			if (overlayRunning || ScreenLockTimer.isWakeLockHeld())
				AppPreferences.enableAuto(this);

			delayedLocker.cancel();
			sendUnlock(this, 1);
		} else if (PreferenceHelper.getPreferences(this, "misc").contains("au") && stateFlags == 0) {
			AppPreferences.disableAuto(this);
			startOverlay();
		}
	}

	private TelephonyManager getTelephonyManager() {
		return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	public final void onAccessibilityEvent(AccessibilityEvent event) { }

	@Override
	protected final void onServiceConnected() {
		// Start and stop stay registered for the whole connection; everything else depends on the
		// enable_locker setting.
		IntentFilter filter = new IntentFilter();
		filter.addAction(getStartAction(this));
		filter.addAction(getStopAction(this));

		registerReceiver(startStopReceiver = new OverlayControlReceiver(), filter);
		if (SettingsReader.getBoolPref(this, "ui", "enable_locker")) {
			registerReceivers();
			startOverlay();
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Both the start and stop receiver and the lock-event registrations are removed.
		DimensionUtils.unregister(this, startStopReceiver);
		unregisterReceivers();
	}

	@Override
	public final void onInterrupt() { }

	/**
	 * Starts or stops listening for lock related events.
	 */
	private final class OverlayControlReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (getStartAction(context).equals(action)) {
				registerReceivers();
			} else if (getStopAction(context).equals(action))
				unregisterReceivers();
		}
	}

	private final class CallStateListener extends PhoneStateListener {

		@Override
		public final void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			// Both this listener and the phone-state broadcast update the call bit. Setting a bit
			// that is already set leaves stateFlags unchanged.
			case TelephonyManager.CALL_STATE_IDLE:
				setCallFlag(false);
				onInterruptionChanged(false);
				break;
			case TelephonyManager.CALL_STATE_RINGING:
			// Ringing and off-hook both count as a call.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				setCallFlag(true);
				onInterruptionChanged(true);
				break;
			}
		}
	}

	private static final int BIT_CALL = 0;
	private static final int BIT_ALARM = 1;

	private final class ActionReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// With no interruption and no overlay, a lock is scheduled.
				if (stateFlags == 0 && !overlayRunning) {
					// lock after the configured delay, keeping the CPU awake meanwhile
					ScreenLockTimer timer = delayedLocker;
					timer.cancel();
					Context timerContext = timer.service;
					String lockDelay = SettingsReader.getStringPref(timerContext, "ui", "lock_delay");
					// The setting is in seconds, so "5" gives 5000 ms. A missing setting falls
					// back to the default_lock_delay resource, and 0 or less locks at once.
					long delayMillis = Integer.parseInt(lockDelay == null ? timerContext.getString(R.string.default_lock_delay) : lockDelay) * 1000;
					if (delayMillis > 0L) {
						(ScreenLockTimer.wakeLock = ((PowerManager) timer.service.getSystemService(Context.POWER_SERVICE))
								.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, timer.service.getPackageName() + ".LockDelay")).setReferenceCounted(false);
						ScreenLockTimer.wakeLock.acquire();
						timer.handler.postDelayed(timer, delayMillis);
					} else {
						timer.run();
					}
				} else {
					// A running overlay gets startService again, which re-enters its
					// onStartCommand. Otherwise stateFlags is nonzero, and only an active alarm
					// calls enableAuto; a call alone does nothing.
					if (overlayRunning)
						startOverlay();
					else if ((stateFlags >> BIT_ALARM & 1) == 1) // an alarm is active
						AppPreferences.enableAuto(context);
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// Turning the screen on before the delay ends cancels the pending lock.
				delayedLocker.cancel();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				// disableKeyguard skipped while the keyguard was showing, so the lock is
				// re-created now that the user has unlocked.
				restoreKeyguard();
				disableKeyguard();
			} else if (getLockNowAction(context).equals(action)) {
				// A lock-now request is ignored during a call or alarm.
				if (stateFlags == 0)
					startOverlay();
			} else if (getLockedAction(context).equals(action)) {
				ScreenLockTimer.releaseWakeLock();
			} else if (getUnlockAction(context).equals(action)) {
				stopService(new Intent(LockerService.this, getOverlayServiceClass()));
				overlayRunning = false;
			} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
				// Any state other than idle counts as a call, including a missing state extra.
				boolean isPhonePresent = !TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
				setCallFlag(isPhonePresent);
				onInterruptionChanged(isPhonePresent);
			} else if (action.endsWith("ALARM_ALERT")) {
				stateFlags = setBit(stateFlags, BIT_ALARM, true);
				onInterruptionChanged(true);
			} else if (action.endsWith("ALARM_DONE")
					|| action.endsWith("ALARM_STOPPED_IN_ALERT")
					|| action.endsWith("ALARM_DISMISS")
					|| action.endsWith("ALARM_SNOOZE")) {
				stateFlags = setBit(stateFlags, BIT_ALARM, false);
				onInterruptionChanged(false);
			}
		}
	}

}
