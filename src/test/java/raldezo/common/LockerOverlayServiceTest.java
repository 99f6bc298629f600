/*
 * Runs the overlay service under Robolectric and checks its windows through the shadow window
 * manager's list of added views. One test starts it from the intent that LockerService sends. It
 * checks the fullscreen Locker window and the screen-off timeout that is swapped while the lock is
 * up, then checks that the stop and the destroy undo both. The other test checks how
 * ui/show_status_bar changes the window type and the number of windows.
 */
package raldezo.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.utils.prefs.PreferenceHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import raldezo.common.free.FreeOverlayService;
import raldezo.common.free.LockerActivity;
import raldezo.gesture.common.Locker;
import raldezo.testing.TextBounds;

/** The overlay service that LockerService starts: the Locker window, its variants and its removal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextBounds.class)
public class LockerOverlayServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A sticky broadcast stays with the system, so a receiver registered later still gets it
        // at once. Here it reports level 50 of scale 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private List<View> windows() {
        // The shadow lists each view passed to addView in the order it was added and drops views
        // passed to removeView, so index 0 is the first window added.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private WindowManager.LayoutParams params(int window) {
        return (WindowManager.LayoutParams) windows().get(window).getLayoutParams();
    }

    private int screenOffTimeout() {
        // Returns -1 when the setting is absent, so a missing value can be told apart from a
        // stored one.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    /**
     * Jobs 4 and 8: the overlay that LockerService starts shows Locker fullscreen and applies
     * ui/screen_off_timeout; UNLOCK stops it and its end removes the window and restores the timeout.
     */
    @Test
    public void overlayShowsLockerUntilUnlock() {
        // The system timeout is 60000 ms before the locker starts, and the app setting asks for
        // 15000 ms while the lock is shown.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        PreferenceHelper.putString(app, "ui", "screen_off_timeout", "15000");
        PreferenceHelper.putBoolean(app, "ui", "enable_locker", true);
        // With enable_locker set, connecting makes LockerService start the overlay. The test
        // builds FreeOverlayService from that started intent, so the overlay sees the same extras,
        // then runs startCommand with flags 0 and start id 1.
        Robolectric.setupService(LockerService.class).onServiceConnected();
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<FreeOverlayService> overlay = Robolectric.buildService(FreeOverlayService.class, start).create().startCommand(0, 1);
        assertEquals(LockerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        assertEquals(1, windows().size());
        assertTrue(windows().get(0).getTag() instanceof Locker);
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params(0).type);
        assertEquals(15000, screenOffTimeout());
        // The stored value is the old timeout and the applied one, 60000 then 15000, joined by
        // ';'. It is cleared once the old timeout is back.
        assertEquals("60000;15000", PreferenceHelper.getString(app, "ui", "s_o_t", null));

        LockerService.sendUnlock(app, 0);
        // Idling the main looper delivers the UNLOCK broadcast, so the stop request can be
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FreeOverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop, so destroy is called to run the teardown. The test
        // expects that teardown to remove the window and put back 60000.
        overlay.destroy();
        assertTrue(windows().isEmpty());
        assertEquals(60000, screenOffTimeout());
        assertNull(PreferenceHelper.getString(app, "ui", "s_o_t", null));
    }

    /** Without the status bar: the overlay variant, with the phone wallpaper if chosen; with it, ui/disable_status_bar adds a blocker. */
    @Test
    public void statusBarVariants() {
        PreferenceHelper.putBoolean(app, "ui", "show_status_bar", false);
        PreferenceHelper.putBoolean(app, "ui", "disable_status_bar", true); // only with the status bar shown
        // The value is stored as a long, and 1 is expected to turn on FLAG_SHOW_WALLPAPER below.
        PreferenceHelper.putLong(app, "ui", "use_phone_wp", 1L);
        ServiceController<FreeOverlayService> overlay = Robolectric.buildService(FreeOverlayService.class).create();
        assertEquals(1, windows().size());
        // With the status bar hidden there is one window, of TYPE_SYSTEM_ERROR, and the wallpaper
        // flag lets the phone wallpaper show behind it.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, params(0).type);
        assertTrue((params(0).flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
        overlay.destroy();
        assertTrue(windows().isEmpty());

        PreferenceHelper.putBoolean(app, "ui", "show_status_bar", true);
        overlay = Robolectric.buildService(FreeOverlayService.class).create();
        // With the status bar shown, window 0 is the TYPE_PHONE Locker window. Window 1 is the
        // blocker added because disable_status_bar is still true, and it is exactly as tall as the
        // status bar.
        assertEquals(2, windows().size());
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params(0).type);
        assertEquals(WindowHelper.getStatusBarHeight(app.getResources()), params(1).height);
        overlay.destroy();
        assertTrue(windows().isEmpty());
    }
}
