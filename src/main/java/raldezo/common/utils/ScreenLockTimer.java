package raldezo.common.utils;

import android.os.Handler;
import android.os.PowerManager;

import raldezo.common.LockerService;

/**
 * Basic screen lock timer for a locker service.
 */
public final class ScreenLockTimer implements Runnable {

    public LockerService service;
    public Handler handler;
    public static PowerManager.WakeLock wakeLock;

    public ScreenLockTimer(LockerService service) {
        this.service = service;
        handler = new Handler();
    }

    /**
     * Releases the held wake lock, if any.
     */
    public static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Returns true if a wake lock is held.
     */
    public static boolean isWakeLockHeld() {
        return wakeLock != null;
    }

    public final void cancel() {
        handler.removeCallbacks(this);
        releaseWakeLock();
    }

    @Override
    public final void run() {
        this.service.startOverlay();
    }
}
