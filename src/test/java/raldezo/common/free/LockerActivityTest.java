/*
 * Builds LockerActivity and drives it with UNLOCK broadcasts sent through LockerService. After
 * each unlock it reads whether the task was only moved back or an AdActivity was started. The ad
 * controller is reached by reflection to see whether an interstitial is loaded. With reason 0,
 * unlocks one to four only move back, the fifth starts a load and the sixth shows the ad. After a
 * close, the next ad needs eight more unlocks and 300 s. Tapping through an ad stores a one-day
 * pause in misc/afe.
 */
package raldezo.common.free;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.ads.AdActivity;
import com.utils.prefs.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import raldezo.common.LockerService;
import raldezo.common.utils.AppPreferences;

/** The locker behind the lock screen and its interstitial policy, driven by LockerService's UNLOCK broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "raldezo.common.free") // the policy's System.currentTimeMillis then reads SystemClock.uptimeMillis
public class LockerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<LockerActivity> screen;

    /** Starts a new locker (the previous one, if any, is destroyed), as after a restart. */
    private void startLocker(Intent intent) {
        AppPreferences.setLockerEnabled(app, true);
        // The old instance goes through pause, stop and destroy, so its teardown runs before the
        // next locker is built.
        if (screen != null) screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(LockerActivity.class, intent).setup();
    }

    private boolean movedBack() {
        ShadowActivity shadow = shadowOf(screen.get());
        boolean back = shadow.isTaskMovedToBack();
        // The shadow keeps the flag set once moveTaskToBack is called. Resetting it by reflection
        // lets each unlock be read on its own.
        ReflectionHelpers.setField(shadow, "isTaskMovedToBack", false);
        return back;
    }

    /** One unlock as LockerService sends it; true if the locker only moved back. */
    private boolean unlock(int reason) {
        LockerService.sendUnlock(app, reason);
        // Idling delivers the broadcast, and any work it posts, before the result is read.
        ShadowLooper.idleMainLooper();
        return movedBack();
    }

    private void unlocksOnlyMoveBack(int count, int reason) {
        // The message names the unlock that failed, for example "unlock 3".
        for (int i = 1; i <= count; i++) assertTrue("unlock " + i, unlock(reason));
        assertFalse(loaded());
    }

    private InterstitialController ads() {
        // adController is private, so it is read by reflection.
        return ReflectionHelpers.getField(screen.get(), "adController");
    }

    private boolean loaded() {
        return ads().interstitialAd.isLoaded();
    }

    /** The screen of the ad that the last unlock showed, as the system starts it; the ad is used up. */
    private AdActivity shownAd() {
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        // Showing uses up the loaded ad, so isLoaded is false again.
        assertFalse(loaded());
        // The started intent is built into a real AdActivity, so the test can tap or press back in
        // it as a user would.
        return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
    }

    /** The user leaves the ad with back. */
    private static void closeAd(AdActivity ad) {
        ad.onBackPressed();
        assertTrue(ad.isFinishing());
    }

    private AdActivity showFirstAd() {
        // Unlocks one to four only move back, the fifth moves back and loads, and the sixth finds
        // the ad loaded and shows it instead of moving back.
        unlocksOnlyMoveBack(4, 0);
        assertTrue(unlock(0));
        assertTrue(loaded());
        assertFalse(unlock(0));
        return shownAd();
    }

    @Test
    public void lockingStartsTheLockerBehindItAndATouchOrBackSendsItBack() {
        AppPreferences.setLockerEnabled(app, true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)); // the system's battery state the lock screen reads
        // startCommand with flags 0 and start id 1 runs the start path. An activity started from a
        // service needs FLAG_ACTIVITY_NEW_TASK, which is checked below.
        FreeOverlayService overlay = Robolectric.buildService(FreeOverlayService.class).create().startCommand(0, 1).get();
        Intent intent = shadowOf(overlay).getNextStartedActivity();
        assertEquals(LockerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        startLocker(intent);
        assertFalse(screen.get().isFinishing());
        View content = screen.get().findViewById(android.R.id.content);
        // A MOVE is consumed without sending the locker back. Only the DOWN below moves it.
        assertTrue(content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0)));
        assertFalse(movedBack());
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(movedBack());
        screen.get().onBackPressed();
        assertTrue(movedBack());

        AppPreferences.setLockerEnabled(app, false);
        // With the locker disabled, a newly created LockerActivity finishes at once.
        assertTrue(Robolectric.buildActivity(LockerActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void unlocksShowAnAdAfterTheFirstFourAndLeavingThroughItPausesAdsForADay() {
        startLocker(null);
        AdActivity ad = showFirstAd();
        // A DOWN then an UP on the ad is a tap through it.
        ad.findViewById(android.R.id.content).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ad.findViewById(android.R.id.content).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        // 24 * 3600 * 1000 is 86400000 ms, added to the uptime clock that the policy reads under
        // this @Config.
        assertEquals(SystemClock.uptimeMillis() + 24 * 3600 * 1000L, PreferenceHelper.getLong(app, "misc", "afe"));
        startLocker(null);
        // The new locker reads the stored pause, so ten unlocks pass without a load.
        unlocksOnlyMoveBack(10, 0);
    }

    @Test
    public void afterAnAdClosesTheNextWaitsForEightUnlocksAndTheRefreshTime() {
        startLocker(null);
        closeAd(showFirstAd());
        assertTrue(movedBack());
        // After 300 s, eight unlocks only move back, the ninth loads and the tenth shows.
        ShadowLooper.idleMainLooper(300, SECONDS);
        unlocksOnlyMoveBack(8, 0);
        assertTrue(unlock(0));
        assertTrue(loaded());
        assertFalse(unlock(0));
        closeAd(shownAd());
        unlocksOnlyMoveBack(14, 0); // past the ninth unlock, but within 300 s of the close
        // Once 300 s have passed since that close, the very next unlock loads.
        ShadowLooper.idleMainLooper(300, SECONDS);
        assertTrue(unlock(0));
        assertTrue(loaded());
    }

    @Test
    public void reasonOneOnlyMovesBackAndReasonTwoCountsAndPreloadsWithoutShowing() {
        startLocker(null);
        // Reason 1 is not counted, so after ten of them reason 2 still needs the usual four before
        // the fifth loads. A later reason-2 unlock still only moves back.
        unlocksOnlyMoveBack(10, 1);
        unlocksOnlyMoveBack(4, 2);
        assertTrue(unlock(2));
        assertTrue(loaded());
        assertTrue(unlock(2));
        assertFalse(ads().adShown);
        assertFalse(unlock(0)); // a reason-0 unlock shows the preloaded ad
        shownAd();
    }

    @Test
    public void aStoredPauseHoldsAdsBackUntilItExpires() {
        long now = SystemClock.uptimeMillis();
        PreferenceHelper.putLong(app, "misc", "afe", now - 1); // already over: the usual start
        startLocker(null);
        unlocksOnlyMoveBack(4, 0);
        assertTrue(unlock(0));
        assertTrue(loaded());

        // A pause that ends in an hour: six unlocks, more than the usual four, stay without a load
        // until the clock passes it.
        PreferenceHelper.putLong(app, "misc", "afe", now + 3600 * 1000L);
        startLocker(null);
        unlocksOnlyMoveBack(6, 0);
        ShadowLooper.idleMainLooper(3600, SECONDS);
        unlocksOnlyMoveBack(1, 0); // the first unlock after expiry ends the pause
        assertTrue(unlock(0)); // and the next loads at once
        assertTrue(loaded());
        assertFalse(unlock(0));
    }
}
