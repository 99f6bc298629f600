package raldezo.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.utils.prefs.PreferenceHelper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import raldezo.common.free.FreeOverlayService;
import raldezo.common.utils.ScreenLockTimer;

/** LockerService as the system runs it: connected as an accessibility service, then driven by broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class LockerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    @Before
    public void setUp() {
        ScreenLockTimer.wakeLock = null; // a static, which Robolectric does not reset between tests
        PreferenceHelper.putBoolean(app, "ui", "enable_locker", true);
    }

    /** Connects with the lock screen up, then unlocks, so that the next lock waits for screen off. */
    private void connectUnlocked(String lockDelay) {
        PreferenceHelper.putString(app, "ui", "lock_delay", lockDelay);
        Robolectric.setupService(LockerService.class).onServiceConnected();
        assertOverlayStarted(true);
        send(LockerService.getUnlockAction(app));
        assertOverlayStopped();
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        idle(0);
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void assertOverlayStarted(boolean started) {
        idle(0);
        Intent intent = shadowApp.getNextStartedService();
        assertEquals(started ? FreeOverlayService.class.getName() : null, intent == null ? null : intent.getComponent().getClassName());
    }

    private void assertOverlayStopped() {
        assertEquals(FreeOverlayService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    private static boolean wakeLockHeld() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    private void phone(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle(0);
    }

    /** An UNLOCK with reason 1 is the last broadcast; the overlay stops and misc/au is set. */
    private void assertInterrupted() {
        List<Intent> sent = shadowApp.getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(LockerService.getUnlockAction(app), last.getAction());
        assertEquals(1, last.getIntExtra(LockerOverlayService.EXTRA_UNLOCK_REASON, -1));
        assertOverlayStopped();
        assertEquals(1, PreferenceHelper.getInt(app, "misc", "au", 0));
    }

    /** Job 1: ui/enable_locker set, the connected service locks; STOP and START switch its listening. */
    @Test
    public void connectLocksAndStartStopSwitchListening() {
        PreferenceHelper.putBoolean(app, "ui", "enable_locker", false);
        ServiceController<LockerService> disabled = Robolectric.buildService(LockerService.class).create();
        disabled.get().onServiceConnected();
        send(Intent.ACTION_SCREEN_OFF);
        assertOverlayStarted(false);
        disabled.destroy();

        PreferenceHelper.putBoolean(app, "ui", "enable_locker", true);
        Robolectric.setupService(LockerService.class).onServiceConnected();
        assertOverlayStarted(true);
        LockerService.sendStop(app);
        idle(0); // receivers are matched when a broadcast is sent
        send(Intent.ACTION_SCREEN_OFF);
        assertOverlayStarted(false);
        LockerService.sendStart(app);
        idle(0);
        send(Intent.ACTION_SCREEN_OFF);
        assertOverlayStarted(true);
    }

    /** Job 2: screen off locks after ui/lock_delay seconds, holding a wake lock that LOCKED releases. */
    @Test
    public void screenOffLocksAfterDelay() {
        connectUnlocked("5");
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(wakeLockHeld());
        idle(4);
        assertOverlayStarted(false);
        idle(1);
        assertOverlayStarted(true);
        send(LockerService.getLockedAction(app));
        assertFalse(wakeLockHeld());
    }

    /** Screen on before the delay cancels it; LOCK_NOW locks at once; so does screen off with delay 0. */
    @Test
    public void lockDelayBranches() {
        connectUnlocked("5");
        send(Intent.ACTION_SCREEN_OFF);
        send(Intent.ACTION_SCREEN_ON);
        assertFalse(wakeLockHeld());
        idle(10);
        assertOverlayStarted(false);
        LockerService.sendLockNow(app);
        assertOverlayStarted(true);

        PreferenceHelper.putString(app, "ui", "lock_delay", "0");
        send(LockerService.getUnlockAction(app));
        send(Intent.ACTION_SCREEN_OFF);
        assertOverlayStarted(true);
        assertFalse(wakeLockHeld());
    }

    /** Job 3: a call or an alarm during the lock unlocks with reason 1; when it ends the lock comes back. */
    @Test
    public void callAndAlarmUnlockAndComeBack() {
        Robolectric.setupService(LockerService.class).onServiceConnected();
        assertOverlayStarted(true);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        assertInterrupted();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertOverlayStarted(true);
        assertFalse(PreferenceHelper.getPreferences(app, "misc").contains("au"));

        send("com.android.deskclock.ALARM_ALERT");
        assertInterrupted();
        send("com.android.deskclock.ALARM_DONE");
        assertOverlayStarted(true);
    }

    /**
     * A call during the lock delay cancels it and the lock comes after the call; screen off during a call
     * does not lock; a call with no lock up or pending leaves it off afterwards.
     */
    @Test
    public void callWhileUnlocked() {
        connectUnlocked("5");
        send(Intent.ACTION_SCREEN_OFF);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertInterrupted();
        assertFalse(wakeLockHeld());
        send(Intent.ACTION_SCREEN_OFF);
        idle(10);
        assertOverlayStarted(false);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertOverlayStarted(true);

        send(LockerService.getUnlockAction(app));
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertOverlayStarted(false);
    }
}
