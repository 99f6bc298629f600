/*
 * Drives the lock-screen overlay under Robolectric. Each test writes preferences to the "ui"
 * store, creates FreeOverlayService through lock(), and then inspects the view tree that the
 * shadow window manager holds. setUp sends a sticky battery broadcast and registers a
 * ShadowMediaPlayer create listener, so the battery view sees a known level and played() can count
 * players by data source. Time advances only through idle(), in 16 ms looper steps, so a test that
 * pauses the Choreographer can stop an animation between frames. Unlock broadcasts are read back
 * with sent(), which returns the reason extra of each matching intent in send order.
 */
package raldezo.gesture.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.prefs.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import raldezo.battery.BatteryView;
import raldezo.common.LockerOverlayService;
import raldezo.common.LockerService;
import raldezo.common.bg.PhotoView;
import raldezo.common.free.FreeOverlayService;
import raldezo.gesture.common.editor.DateTimeView;
import raldezo.testing.TextBounds;

/** Locker on the screen as the overlay service puts it there: its views, sounds and unlockers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextBounds.class)
public class LockerTest {
    /**
     * The x,y pairs of a single stroke that runs down from (50,50) to (50,200) and then right to
     * (200,200); gestureAndPinUnlock saves it as the gesture and replays it on the overlay.
     */
    private static final float[] L_SHAPE = {50, 50, 50, 100, 50, 150, 50, 200, 100, 200, 150, 200, 200, 200};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows of every MediaPlayer created since setUp, in creation order; the list is never
     * cleared, so played() and the size check in lockerShowsItsParts count across lock() calls.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Controller of the service created by the latest lock(); destroy() on it removes that window
     * before a test locks again.
     */
    private ServiceController<FreeOverlayService> overlay;
    /**
     * Set by each lock() call, so it always points into the newest window.
     */
    private ViewGroup main; // the locker layout's RelativeLayout, child 0 of the window

    @Before
    public void setUp() {
        // The battery view reads this sticky intent, and a level of 50 on a scale of 100 gives the
        // 0.5 asserted in lockerShowsItsParts.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Every data source reports a 100 ms duration and no preparation delay, so a sound is
        // never refused for lacking media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Records each player as it is created, before the code under test sets its data source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private void lock() {
        // create() runs onCreate, which adds the locker window.
        overlay = Robolectric.buildService(FreeOverlayService.class).create();
        // Lets posted work and the first frames run before the views are read.
        idle(100);
        // Index 0 is the first window added; each test destroys the service before locking again,
        // so the window read here is the current locker's.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        main = (ViewGroup) ((ViewGroup) windows.get(0)).getChildAt(0);
    }

    /**
     * The loop runs whole 16 ms steps, rounding up: idle(100) runs 7 steps covering 112 ms, and
     * idle(0) runs none.
     */
    private static void idle(long millis) { // in frames, which a paused Choreographer runs one per step
        for (long t = 0; t < millis; t += 16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Depth-first, pre-order search that checks the view itself before its children and returns
     * null when no view of the type exists.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The texts that the screen shows: TextViews with text, shown with all their parents. */
    private static List<String> shownTexts(View view, List<String> found) {
        // isShown() is false when any ancestor is not visible, so text inside the GONE keypad is
        // not collected; empty TextViews are skipped by the length check.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0)
            found.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            shownTexts(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /**
     * Compares against the DataSource built from the same Uri, so the count covers only players
     * given that exact sound.
     */
    private int played(String uri) {
        int count = 0;
        for (ShadowMediaPlayer player : players)
            if (DataSource.toDataSource(app, Uri.parse(uri)).equals(player.getDataSource()))
                count++;
        return count;
    }

    /**
     * Walks every broadcast sent since the test started, because the list is never cleared; an
     * intent without extra.UNLOCK_REASON adds -1.
     */
    private List<Integer> sent(String action) {
        List<Integer> reasons = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                reasons.add(intent.getIntExtra("extra.UNLOCK_REASON", -1));
        return reasons;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same instant, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Replays xy as one stroke shifted right by dx: a DOWN at the first pair, a MOVE for each
     * later pair including the last, and an UP on the last point. xy needs at least one pair.
     */
    private static void stroke(View view, float dx, float... xy) {
        touch(view, MotionEvent.ACTION_DOWN, xy[0] + dx, xy[1]);
        for (int i = 2; i < xy.length; i += 2)
            touch(view, MotionEvent.ACTION_MOVE, xy[i] + dx, xy[i + 1]);
        touch(view, MotionEvent.ACTION_UP, xy[xy.length - 2] + dx, xy[xy.length - 1]);
    }

    private static void pin(View keypad, String digits) {
        // The distance between the centres of neighbouring keys.
        float step = keypad.getResources().getDimension(R.dimen.kv_key_size) + keypad.getResources().getDimension(R.dimen.kv_key_gap);
        for (char digit : digits.toCharArray()) { // the 3x4 key grid sits in the middle of the view
            // The string lists the keys row by row, so key % 3 is the column and key / 3 is the
            // row. For '0' (index 10) that gives column 1 and row 3, which is the centre x and the
            // centre y plus 1.5 steps; for '1' (index 0) it gives the centre minus one step in x
            // and minus 1.5 steps in y.
            int key = "123456789L0R".indexOf(digit);
            float x = keypad.getWidth() / 2f + (key % 3 - 1) * step, y = keypad.getHeight() / 2f + (key / 3 - 1.5f) * step;
            touch(keypad, MotionEvent.ACTION_DOWN, x, y);
            touch(keypad, MotionEvent.ACTION_UP, x, y);
        }
    }

    /** Job 5: clock and date (placed as saved), message, battery, background and lock sound, each by its setting. */
    @Test
    public void lockerShowsItsParts() throws Exception {
        // The saved dt_x is expected to become the clock's left margin, as asserted below.
        PreferenceHelper.putInt(app, "ui", "dt_x", 30);
        PreferenceHelper.putString(app, "ui", "slider_message", "Hello");
        // An 8x8 PNG saved as files/background, which the locker loads into its PhotoView.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "background"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        lock();
        DateTimeView clock = find(main, DateTimeView.class);
        assertTrue(clock.getShowTime() && clock.getShowDate());
        assertEquals(30, ((RelativeLayout.LayoutParams) clock.getLayoutParams()).leftMargin);
        // find() returns the first TextView in tree order, which here must be the message view.
        assertEquals("Hello", find(main, TextView.class).getText().toString());
        assertEquals(0.5f, find(main, BatteryView.class).getPercent(), 1e-6);
        assertNotNull(((PhotoView) main.findViewById(R.id.background)).getDrawable());
        // One lock sound is played when the window appears.
        assertEquals(1, played(app.getString(R.string.lock_uri)));
        // Destroying the service removes this window, so the next lock() reads a fresh window at
        // index 0.
        overlay.destroy();

        // With all five switches off, the second lock must add none of these views and play no
        // sound.
        for (String key : new String[] {"show_time", "show_date", "show_message", "show_battery", "enable_sound"})
            PreferenceHelper.putBoolean(app, "ui", key, false);
        new File(app.getFilesDir(), "background").delete();
        lock();
        assertNull(find(main, DateTimeView.class));
        assertNull(find(main, TextView.class));
        assertNull(find(main, BatteryView.class));
        assertNull(((PhotoView) main.findViewById(R.id.background)).getDrawable());
        // Still one player, which is the one from the first lock, so the second lock started none.
        assertEquals(1, players.size());
    }

    /**
     * Job 6: a swipe to either side runs the unlock animation, then unlocks (reason 0) with the unlock
     * sound; locking again during the animation cancels it and puts the pager back in the middle.
     */
    @Test
    public void swipeUnlocks() {
        ShadowChoreographer.setPaused(true); // frames only as the clock moves, so the animation can be caught midway
        PreferenceHelper.putString(app, "ui", "unlock_sound", "content://test/unlock");
        lock();
        ViewPager pager = find(main, ViewPager.class);
        // Item 1 is the middle page; jumping to side page 0 without a smooth scroll starts the
        // unlock.
        pager.setCurrentItem(0, false);
        // 100 ms gives 7 frames: the unlock sound has started and the fade is only partway done.
        idle(100);
        assertEquals(1, played("content://test/unlock"));
        assertTrue(main.getAlpha() > 0f && main.getAlpha() < 1f);
        // A new start command (flags 0, start id 2) reaches the service while the animation runs.
        overlay.startCommand(0, 2); // the screen went off meanwhile: locked again
        // Alpha is back at 1 and the pager at item 1, so the animation was cancelled rather than
        // finished.
        assertEquals(1f, main.getAlpha(), 0f);
        assertEquals(1, pager.getCurrentItem());
        // Long enough for a finished animation, which proves no unlock broadcast follows the
        // cancelled one.
        idle(1000);
        assertTrue(sent(LockerService.getUnlockAction(app)).isEmpty());

        // The other side page, and this time the animation is left to end: the alpha reaches 0 and
        // exactly one broadcast with reason 0 follows.
        pager.setCurrentItem(2, false);
        idle(1000);
        assertEquals(0f, main.getAlpha(), 0f);
        assertEquals(List.of(0), sent(LockerService.getUnlockAction(app)));
    }

    /**
     * Job 7: the saved gesture unlocks; a wrong one plays the error sound and builds the PIN keypad, the
     * corner icon switches between them, a wrong PIN plays the error sound, the right PIN unlocks.
     */
    @Test
    public void gestureAndPinUnlock() {
        ArrayList<GesturePoint> points = new ArrayList<>();
        for (int i = 0; i < L_SHAPE.length; i += 2)
            points.add(new GesturePoint(L_SHAPE[i], L_SHAPE[i + 1], i));
        Gesture gesture = new Gesture();
        gesture.addStroke(new GestureStroke(points));
        // Saves the gesture and turns gesture unlock on.
        MainActivity.enableGesture(app, gesture);
        PreferenceHelper.putString(app, "ui", "password", "1234");
        PreferenceHelper.putString(app, "ui", "error_sound", "content://test/error");
        // The gesture and PIN paths are checked through this animation action and its reason
        // extra, not through the unlock action that swipeUnlocks reads.
        String animation = LockerOverlayService.getUnlockAnimationAction(app);
        lock();
        GestureOverlayView gestures = find(main, GestureOverlayView.class);
        List<String> message = List.of(app.getString(R.string.app_desc)); // nothing drawn over it
        assertEquals(message, shownTexts(main, new ArrayList<>()));

        // The first stroke alone matches the saved gesture, but the overlay still waits for the
        // second.
        stroke(gestures, 0, L_SHAPE);
        stroke(gestures, 20, L_SHAPE); // two strokes: not the saved gesture
        idle(1000);
        assertEquals(1, played("content://test/error"));
        // After a wrong gesture the shown texts are unchanged: the error is heard, not shown.
        assertEquals(message, shownTexts(main, new ArrayList<>()));
        assertTrue(sent(animation).isEmpty());
        // The keypad exists in the layout from the start but stays GONE until the icon is tapped.
        View keypad = main.findViewById(R.id.pwd_root);
        assertEquals(View.GONE, keypad.getVisibility());
        // The corner icon is the last child of the locker layout; it shows the mode a tap switches
        // to, so it shows password while gestures are up and gesture while the keypad is up.
        ImageView icon = (ImageView) main.getChildAt(main.getChildCount() - 1);
        assertEquals(R.drawable.password, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertEquals(View.VISIBLE, keypad.getVisibility());
        // The gesture overlay is hidden through its parent, not on itself.
        assertEquals(View.GONE, ((View) gestures.getParent()).getVisibility());
        assertEquals(R.drawable.gesture, shadowOf(icon.getDrawable()).getCreatedFromResId());
        View keys = keypad.findViewById(R.id.keypad);
        // Taps are relative to the inner R.id.keypad view, whose centre pin() uses.
        pin(keys, "9999");
        idle(100);
        assertEquals(2, played("content://test/error"));
        assertTrue(sent(animation).isEmpty());
        pin(keys, "1234");
        idle(100);
        // One animation broadcast with reason 0, after the wrong PIN sent none.
        assertEquals(List.of(0), sent(animation));
        icon.performClick();
        assertEquals(View.GONE, keypad.getVisibility());
        assertEquals(View.VISIBLE, ((View) gestures.getParent()).getVisibility());
        assertEquals(R.drawable.password, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A fresh window must still accept the saved gesture, which makes the list hold two
        // reasons.
        overlay.destroy();
        lock();
        stroke(find(main, GestureOverlayView.class), 0, L_SHAPE);
        idle(1000);
        assertEquals(List.of(0, 0), sent(animation));
    }
}
