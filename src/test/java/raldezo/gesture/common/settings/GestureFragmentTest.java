/*
 * Puts MainActivity straight onto its settings screen and exercises the gesture fragment it opens:
 * recording a new gesture, changing the saved one, turning gestures off through the PIN fallback,
 * and picking a stroke colour. The static helpers are shared with GestureChangeFragmentTest. They
 * tap preferences, touch the overflow button and click menu rows, but hand finished gestures
 * straight to the fragment's controller. Most of them end by calling top, which commits pending
 * fragment transactions and idles the main looper, so the next read sees the settled screen.
 */
package raldezo.gesture.common.settings;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.gesture.Gesture;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.utils.prefs.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

import raldezo.common.LockerService;
import raldezo.common.utils.AppPreferences;
import raldezo.gesture.common.MainActivity;
import raldezo.gesture.common.R;
import raldezo.gesture.setup.GestureManager;
import raldezo.material.dialog.PasswordDialog;

import static org.junit.Assert.*;
import static raldezo.gesture.setup.GestureManagerTest.*;

/** The gesture screen as the settings open it, hosted in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class GestureFragmentTest {
    /**
     * Reassigned in settings because Robolectric supplies a new Application for each test, while
     * this initializer runs only when the class loads.
     */
    static Application app = RuntimeEnvironment.getApplication();

    /** MainActivity past intro and permissions, showing SettingsFragment. */
    static MainActivity settings() {
        app = RuntimeEnvironment.getApplication();
        // Every preference, setting and permission below is written before buildActivity, since
        // setup runs the activity through start-up and the check right after it expects the
        // settings screen at once.
        PreferenceHelper.putInt(app, "misc", "ai", 1);
        AppPreferences.setLockerEnabled(app, true);
        // The flattened LockerService component in the enabled accessibility services list makes
        // that service read as switched on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, LockerService.class).flattenToString());
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(top(activity) instanceof SettingsFragment);
        return activity;
    }

    static Fragment top(Activity a) {
        // Pending transactions are forced first, then posted work on the main looper runs, so the
        // fragment returned is the one now in the content container.
        a.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** A tap on a settings row: the preference toggles (checkboxes) and reports to SettingsFragment. */
    static void click(Activity a, String key) {
        SettingsFragment s = (SettingsFragment) top(a);
        // performClick toggles a checkbox preference and passes the click on to the fragment; the
        // top call after it commits any screen change that follows.
        s.findPreference(key).performClick(s.getPreferenceScreen());
        top(a);
    }

    static boolean checked(Activity a) {
        return ((CheckBoxPreference) ((SettingsFragment) top(a)).findPreference("enable_gesture")).isChecked();
    }

    /** What the overlay reports when a gesture is finished. */
    static void draw(Activity a, Gesture g) {
        GestureFragment f = (GestureFragment) top(a);
        // No touch events are simulated; the controller receives the finished Gesture directly,
        // with its own overlay as the source view.
        f.controller.onGesturePerformed(f.controller.overlay, g);
        top(a);
    }

    static String text(Activity a, int id) {
        // String.valueOf turns the CharSequence into a String so assertEquals compares it by
        // content with getString results.
        return String.valueOf(((TextView) top(a).getView().findViewById(id)).getText());
    }

    static ViewGroup dynamic(Activity a) {
        return (ViewGroup) top(a).getView().findViewById(R.id.dynamic);
    }

    /** A tap on the screen's overflow button where it is drawn, then on the item of the menu it opens. */
    static void menu(Activity a, int title) {
        // The button is the first child of R.id.settings; its window position is taken so the
        // touch lands on its centre.
        View button = ((ViewGroup) top(a).getView().findViewById(R.id.settings)).getChildAt(0);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down time, event time and meta state are all 0; dispatching through the decor view
            // sends the pair down the normal touch path, and recycle hands each event back to the
            // pool.
            MotionEvent e = MotionEvent.obtain(0, 0, action, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f, 0);
            a.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
        // Idling lets the popup menu open; it is taken as the last view in the window manager, and
        // exactly one view in it must carry the item's title.
        ShadowLooper.idleMainLooper();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ArrayList<View> items = new ArrayList<>();
        windows.get(windows.size() - 1).findViewsWithText(items, app.getString(title), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, items.size());
        View item = items.get(0);
        while (!(item.getParent() instanceof ListView)) item = (View) item.getParent();
        ListView list = (ListView) item.getParent();
        list.performItemClick(item, list.getPositionForView(item), 0);
        top(a);
    }

    static View swatch(int color) {
        // Colour tiles are tagged with their colour as an Integer; findViewWithTag matches by
        // equals, so the argument must be the exact ARGB value.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(color);
    }

    @Test public void recordRefusesStraightLineThenSavesOnConfirm() {
        MainActivity a = settings();
        click(a, "enable_gesture");
        assertEquals(app.getString(R.string.gesture_new), text(a, R.id.title));
        // LINE is refused with the straight-line message, and the Z that follows is still taken as
        // the first drawing.
        draw(a, gesture(LINE));
        assertEquals(app.getString(R.string.gesture_wrong_straight_line), text(a, R.id.subtitle));
        draw(a, gesture(Z));
        assertEquals(app.getString(R.string.gesture_new_confirm), text(a, R.id.title));
        // A differing confirmation saves nothing; only the matching Z after it enables gestures
        // and ticks the checkbox.
        draw(a, gesture(V));
        assertEquals(app.getString(R.string.gesture_wrong), text(a, R.id.subtitle));
        assertFalse(MainActivity.isGestureEnabled(a));
        draw(a, gesture(Z));
        assertTrue(MainActivity.isGestureEnabled(a));
        assertTrue(checked(a));
    }

    @Test public void changeVerifiesCurrentThenRecordsNew() {
        MainActivity.enableGesture(RuntimeEnvironment.getApplication(), gesture(Z));
        MainActivity a = settings();
        click(a, "change_gesture");
        assertEquals(app.getString(R.string.gesture_confirm), text(a, R.id.title));
        // A wrong current gesture adds one view to the dynamic area; the right one clears it and
        // moves on to recording.
        draw(a, gesture(V));
        assertEquals(1, dynamic(a).getChildCount());
        draw(a, gesture(Z));
        assertEquals(app.getString(R.string.gesture_new), text(a, R.id.title));
        assertEquals(0, dynamic(a).getChildCount());
        // PLUS has two strokes, so the stored stroke count becomes 2 in place of Z's single
        // stroke.
        draw(a, gesture(PLUS));
        draw(a, gesture(PLUS));
        assertTrue(top(a) instanceof SettingsFragment);
        assertEquals(2, GestureManager.getStrokeCount(a));
    }

    @Test public void turnOffFallsBackToPin() {
        MainActivity.enableGesture(RuntimeEnvironment.getApplication(), gesture(Z));
        PasswordDialog.setPassword(RuntimeEnvironment.getApplication(), "4321");
        MainActivity a = settings();
        assertTrue(checked(a));
        click(a, "enable_gesture");
        // Unticking asks for the current gesture first; after a wrong one, the first dynamic child
        // leads to the PIN screen, where 1111 is refused and the stored 4321 completes the
        // turn-off.
        draw(a, gesture(V));
        dynamic(a).getChildAt(0).performClick();
        GestureChangeFragment pin = (GestureChangeFragment) top(a);
        GestureChangeFragmentTest.tap(pin, "1111");
        assertSame(pin, top(a));
        GestureChangeFragmentTest.tap(pin, "4321");
        assertTrue(top(a) instanceof SettingsFragment);
        assertFalse(MainActivity.isGestureEnabled(a));
        assertFalse(checked(a));
    }

    @Test public void colourFromMenuIsSavedAndDrawn() {
        MainActivity a = settings();
        click(a, "enable_gesture");
        GestureFragment f = (GestureFragment) top(a);
        menu(a, R.string.gesture_color);
        // One swatch click saves the colour, applies it to the open overlay and closes the dialog,
        // with no separate confirm step.
        swatch(0xFFF44336).performClick();
        assertEquals(0xFFF44336, MainActivity.getGestureColor(a));
        assertEquals(0xFFF44336, f.controller.overlay.getGestureColor());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
