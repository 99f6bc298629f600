/*
 * Exercises the layout editor: EditorActivity shows the clock, message and battery widgets on
 * R.id.root as set in the "ui" preferences. Each tap, double tap or menu item opens a panel that
 * writes a preference and updates the matching widget at once. Tests read results back from the
 * same SharedPreferences and from the widgets' layout params. The touch helpers give every event
 * the downTime of the DOWN that began it, and time moves only through the main looper, so
 * long-press, repeat and double-tap timeouts can be stepped exactly. The static helpers
 * addClockView, addBatteryView and computeFreeArea are also called directly with plain views.
 */
package raldezo.gesture.common.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import raldezo.battery.BatteryView;
import raldezo.common.utils.DateFormatter;
import raldezo.gesture.common.R;

/** The layout editor as the user drives it: EditorActivity, its widgets, menu and panels (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    /**
     * The same "ui" file the editor writes, opened in private mode (0).
     */
    private final SharedPreferences ui = RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0);
    /**
     * Set on each DOWN and reused by the MOVE and UP events that follow it, so they form one
     * gesture.
     */
    private long downTime;

    /**
     * Level 57 of scale 100 is the 0.57 asserted in opensWithWidgetsAndHelpUntilOkGotIt.
     */
    @Before
    public void battery() {
        // BatteryMonitor.register reads the sticky battery intent.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 57).putExtra("scale", 100).putExtra("status", 2));
        // No notification access: NotificationManagerCompat keeps the last list it read until the setting changes.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners", "");
    }

    private EditorActivity open() {
        EditorActivity a = Robolectric.buildActivity(EditorActivity.class).setup().get();
        // Runs work posted during setup, such as the help dialog and the first layout.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static void idle(long ms) {
        // Advances the looper clock by ms and runs every task due in that span.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private void touch(View v, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) downTime = android.os.SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(downTime, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event is recycled once dispatch returns.
        e.recycle();
    }

    private void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Holds v down for n steps: the first after the long-press timeout, then one every 150 ms. */
    private void hold(View v, int n) {
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        // With n = 1 only the long-press timeout passes; n = 2 adds one 150 ms step, and so on.
        idle(ViewConfiguration.getLongPressTimeout());
        for (int i = 1; i < n; i++) idle(150);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
    }

    private void drag(View v, int dx, int dy) {
        // The widget moves by exactly dx and dy, because the first move only starts the drag.
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, MotionEvent.ACTION_MOVE, 106, 104); // 10 px of travel: dragging starts
        touch(v, MotionEvent.ACTION_MOVE, 106 + dx, 104 + dy);
        touch(v, MotionEvent.ACTION_UP, 106 + dx, 104 + dy);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T menu(EditorActivity a, int id) {
        ((ActionMenuView) a.findViewById(R.id.settings)).getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
        // Unchecked cast: a dialog of another type fails at the caller's assignment.
        return (T) ShadowDialog.getLatestDialog();
    }

    private static RelativeLayout root(EditorActivity a) {
        return (RelativeLayout) a.findViewById(R.id.root);
    }

    private static RelativeLayout.LayoutParams lp(View v) {
        return (RelativeLayout.LayoutParams) v.getLayoutParams();
    }

    @Test
    public void opensWithWidgetsAndHelpUntilOkGotIt() {
        EditorActivity a = open();
        RelativeLayout root = root(a);
        // Children in order: clock, message, battery.
        assertEquals(3, root.getChildCount());
        assertSame(a.clockView, root.getChildAt(0));
        assertTrue(a.clockView.getShowTime() && a.clockView.getShowDate() && a.clockView.getTime() != null);
        assertSame(a.messageView, root.getChildAt(1));
        assertEquals("Slide to unlock", a.messageView.getText().toString());
        assertTrue(root.getChildAt(2) instanceof BatteryView);
        assertEquals(0.57f, a.getBatteryView().getPercent(), 1e-6);

        // The first open shows the help dialog; OK records edit_help_shown, so it never shows
        // again.
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ui.getBoolean("edit_help_shown", false));

        // Next time: no help; what is switched off stays away.
        ShadowDialog.reset();
        // commit() writes synchronously, so the next open() reads these values.
        ui.edit().putBoolean("show_battery", false).putBoolean("show_time", false).commit();
        a = open();
        assertNull(ShadowDialog.getLatestDialog());
        // Only the clock, showing the date alone, and the message remain.
        assertEquals(2, root(a).getChildCount());
        assertTrue(a.clockView.getShowDate() && !a.clockView.getShowTime());
        assertNull(a.getBatteryView());
    }

    @Test
    public void draggedWidgetsAreSavedAndPlacedThereAgain() {
        // dt_v centres the clock vertically; the drag must clear it.
        ui.edit().putBoolean("dt_v", true).commit();
        EditorActivity a = open();
        DateTimeView clock = a.clockView;
        int left = clock.getLeft(), top = clock.getTop();
        assertTrue(left > 0 && top > 0); // centred by rules
        drag(clock, 20, 50);
        // The saved position is the old left and top plus the drag, for example left + 20.
        assertEquals(left + 20, ui.getInt("dt_x", -1));
        assertEquals(top + 50, ui.getInt("dt_y", -1));
        assertFalse(ui.contains("dt_v"));

        BatteryView battery = a.getBatteryView();
        int bTop = battery.getTop();
        drag(battery, 30, -40);
        // The battery starts at left 0, so its saved x equals the drag's dx of 30.
        assertEquals(30, ui.getInt("battery_x", -1));
        assertEquals(bTop - 40, ui.getInt("battery_y", -1));

        // The lock screen builds its widgets with the same static factories.
        RelativeLayout lock = new RelativeLayout(a);
        RelativeLayout.LayoutParams c = lp(EditorActivity.addClockView(lock));
        assertEquals(left + 20, c.leftMargin);
        assertEquals(top + 50, c.topMargin);
        // Once a position is saved, neither centring rule is set, so OR-ing both gives 0.
        assertEquals(0, c.getRules()[RelativeLayout.CENTER_VERTICAL] | c.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
        RelativeLayout.LayoutParams b = lp(EditorActivity.addBatteryView(lock).view);
        assertEquals(30, b.leftMargin);
        assertEquals(bTop - 40, b.topMargin);
        // A saved battery position also drops the bottom alignment.
        assertEquals(0, b.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    }

    @Test
    public void tapDoubleTapAndMenuOpenTheMatchingPanel() {
        ui.edit().putBoolean("edit_help_shown", true).commit();
        EditorActivity a = open();
        // A single tap on the clock opens the date-time panel, but only after the double-tap
        // timeout.
        tap(a.clockView, 5, 5);
        assertNull(ShadowDialog.getLatestDialog()); // a single tap waits out the double-tap timeout
        idle(ViewConfiguration.getDoubleTapTimeout());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof EditorSettingsPanel && d.isShowing());
        d.dismiss();

        tap(a.getBatteryView(), 5, 5);
        idle(50); // past the 40 ms a double tap needs between taps
        tap(a.getBatteryView(), 5, 5);
        d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof BatteryDialog && d.isShowing());
        d.dismiss();

        // Each menu item opens its own panel type, as the assertions show.
        d = menu(a, 2);
        assertTrue(d instanceof MessageEditorDialog && d.isShowing());
        d.dismiss();
        assertTrue(menu(a, 3) instanceof BatteryDialog);
        assertTrue(menu(a, 1) instanceof EditorSettingsPanel);

        // Without notification access, item 4 sends the user to grant it.
        menu(a, 4);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void dateTimePanelSavesAndShowsEachSetting() {
        ui.edit().putBoolean("edit_help_shown", true).commit();
        EditorActivity a = open();
        EditorSettingsPanel p = menu(a, 1);
        CompoundButton showTime = (CompoundButton) p.findViewById(R.id.toggle_time);
        // Turning the time off also disables its size button; turning it back on restores both.
        showTime.performClick();
        assertFalse(ui.getBoolean("show_time", true));
        assertFalse(a.clockView.getShowTime());
        assertFalse(p.findViewById(R.id.time_inc).isEnabled());
        showTime.performClick();
        assertTrue(ui.getBoolean("show_time", false) && a.clockView.getTime() != null);
        assertTrue(p.findViewById(R.id.time_inc).isEnabled());

        // Entry 3 of 4 saves "r" and entry 2 of 3 saves "e".
        tapItem(p.findViewById(R.id.timePosition), 3, 4);
        assertEquals("r", ui.getString("t_rel_pos", null));
        tapItem(p.findViewById(R.id.dtAlignment), 2, 3);
        assertEquals("e", ui.getString("dt_align", null));

        // 66 is 64 plus the two steps.
        hold(p.findViewById(R.id.time_inc), 2); // two steps of 1 sp
        assertEquals(66f, ui.getFloat("time_size", -1), 0);
        tap(p.findViewById(R.id.date_dec), 1, 1);
        // A single tap gives one step down, from 18 to 17.
        assertEquals(17f, ui.getFloat("date_size", -1), 0);

        p.findViewById(R.id.time_color).performClick();
        // The colour swatches are tagged with their ARGB value as an Integer, which
        // findViewWithTag matches with equals.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(0xFF4CAF50).performClick();
        assertEquals(0xFF4CAF50, ui.getInt("time_color", 0));
        assertEquals(0xFF4CAF50, a.clockView.getTimeColor());

        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (39 - utcHour) % 24)); // 15:xx, where 12 and 24 hours differ
        try {
            // The minute may roll over between reads, so either reading is accepted.
            String before = hourMinute();
            p.findViewById(R.id.time_format).performClick();
            assertTrue(ui.getBoolean("time_format", false));
            // After switching to 24 hours the clock must show the "15:xx" form that hourMinute
            // builds.
            assertTrue(Arrays.asList(before, hourMinute()).contains(a.clockView.getTime()));
        } finally {
            TimeZone.setDefault(zone);
        }

        ((Spinner) p.findViewById(R.id.date_format)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // The spinner index is saved as the string "1", and the clock shows DateUtils format index
        // 1.
        assertEquals("1", ui.getString("date_format2", null));
        assertEquals(DateUtils.formatDateTime(a, System.currentTimeMillis(), DateFormatter.DateFormatSamples.FORMAT_IDS[1]), a.clockView.getDate());

        // A saved dt_y, which centring vertically must remove.
        ui.edit().putInt("dt_y", 5).commit();
        p.findViewById(R.id.dt_center_v).performClick();
        assertTrue(ui.getBoolean("dt_v", false) && !ui.contains("dt_y"));
        assertTrue(lp(a.clockView).getRules()[RelativeLayout.CENTER_VERTICAL] != 0);
    }

    /** All views of a type under v, depth first. */
    private static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
        // Pre-order: a parent comes before its children, and the view itself is included.
        if (type.isInstance(v)) found.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            views(((ViewGroup) v).getChildAt(i), type, found);
        return found;
    }

    private static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        // Empty TextViews are included as empty strings.
        for (TextView t : views(v, TextView.class, new ArrayList<TextView>())) texts.add(t.getText().toString());
        return texts;
    }

    private static String hourMinute() {
        Calendar now = Calendar.getInstance();
        // 24-hour hour and two-digit minute in a fixed locale, for example "15:07".
        return String.format(Locale.US, "%d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    /** Taps entry i of a one-row SingleChoiceGroupView of n entries. */
    private void tapItem(View group, int i, int n) {
        float size = group.getResources().getDimension(R.dimen.scg_item_size), gap = group.getResources().getDimension(R.dimen.scg_item_gap);
        // The n items and n + 1 gaps are centred in the group. With a width of 300, n = 3, a size
        // of 40 and a gap of 10, left = (300 - 120 - 40) / 2 = 70, and entry 0's centre is 70 + 10
        // + 20 = 100.
        float left = (group.getWidth() - n * size - (n + 1) * gap) / 2;
        tap(group, left + gap + i * (gap + size) + size / 2, group.getHeight() / 2f);
    }

    @Test
    public void messagePanelEditsTextSizeAndVisibility() {
        ui.edit().putBoolean("edit_help_shown", true).commit();
        EditorActivity a = open();
        MessageEditorDialog m = menu(a, 2);
        EditText slider = (EditText) m.findViewById(R.id.slider);
        slider.setText("Hello there");
        // The DONE action is what saves the text and updates the message widget.
        slider.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Hello there", ui.getString("slider_message", null));
        assertEquals("Hello there", a.messageView.getText().toString());

        tap(m.findViewById(R.id.msg_inc), 1, 1);
        assertEquals(17f, ui.getFloat("slider_size", -1), 0);

        TextView view = a.messageView;
        // Switching off removes the widget from root, nulls the field and disables the text box.
        m.findViewById(R.id.toggle).performClick();
        assertFalse(ui.getBoolean("show_message", true));
        assertNull(a.messageView);
        assertNull(view.getParent());
        assertFalse(slider.isEnabled());
    }

    @Test
    public void batteryPanelSizeResetAndOff() {
        // Starts from size 64 and a saved position of 30,40.
        ui.edit().putBoolean("edit_help_shown", true).putFloat("battery_size", 64).putInt("battery_x", 30).putInt("battery_y", 40).commit();
        EditorActivity a = open();
        BatteryDialog b = menu(a, 3);
        BatteryView battery = a.getBatteryView();
        // Reset clears both keys and puts the battery back at left 0, aligned to the parent's
        // bottom.
        b.findViewById(R.id.reset_position).performClick();
        assertFalse(ui.contains("battery_x") || ui.contains("battery_y"));
        assertEquals(0, lp(battery).leftMargin);
        assertTrue(lp(battery).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);

        // Four steps of 2 take the size from 64 to 72.
        hold(b.findViewById(R.id.inc), 4);
        assertEquals(72f, ui.getFloat("battery_size", -1), 0);
        ShadowLooper.idleMainLooper();
        assertEquals(72 + 2 * 8, battery.getHeight()); // 72dp and the padding, at mdpi

        b.findViewById(R.id.toggle).performClick();
        assertFalse(ui.getBoolean("show_battery", true));
        assertNull(a.getBatteryView());
        assertNull(battery.getParent());
    }

    @Test
    public void fontPickerListsSystemFontsRobotoFirst() throws Exception {
        ui.edit().putBoolean("edit_help_shown", true).commit();
        File fonts = new File("/system/fonts");
        assertFalse("/system/fonts is the device's folder; this machine must not have one", fonts.exists());
        // The font list is cached in a static field; clearing it makes the dialog scan the folder
        // again.
        ReflectionHelpers.setStaticField(FontPickerDialog.class, "fontNames", null);
        EditorActivity a = open();
        EditorSettingsPanel p = menu(a, 1);
        p.findViewById(R.id.time_font).performClick();
        Dialog f = ShadowDialog.getLatestDialog();
        // A missing folder gives the empty message instead of a list.
        assertEquals("No fonts found.", ((TextView) f.findViewById(android.R.id.message)).getText().toString());
        f.dismiss();
        // Records whether /system existed, so cleanup removes only what the test created.
        boolean madeSystem = !fonts.getParentFile().exists();
        try {
            assertTrue(fonts.mkdirs());
            // Zero-byte files are enough for the name scan, and notes.txt shows that files which
            // are not .ttf are left out.
            for (String name : new String[] {"Abel.ttf", "Roboto-Thin.ttf", "notes.txt", "Roboto-Regular.ttf"})
                Files.write(new File(fonts, name).toPath(), new byte[0]);
            ReflectionHelpers.setStaticField(FontPickerDialog.class, "fontNames", null);
            p.findViewById(R.id.time_font).performClick();
            ShadowLooper.idleMainLooper();
            RecyclerView list = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class, new ArrayList<RecyclerView>()).get(0);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++)
                shown.add(((TextView) list.getChildAt(i).findViewById(R.id.text2)).getText().toString());
            // Names are shown without the extension, with Roboto entries first and then the rest.
            assertEquals(Arrays.asList("Roboto-Regular", "Roboto-Thin", "Abel"), shown);
            list.getChildAt(2).performClick();
            // The saved font keeps its file name with the extension.
            assertEquals("Abel.ttf", ui.getString("time_font", null));
        } finally {
            for (File file : fonts.exists() ? fonts.listFiles() : new File[0]) file.delete();
            fonts.delete();
            if (madeSystem) fonts.getParentFile().delete();
        }
    }

    @Test
    public void notificationAreaEditorSavesBoxTapModeAndVisibility() {
        ui.edit().putBoolean("edit_help_shown", true).commit();
        // With this listener component enabled, the editor treats notification access as granted
        // and shows the demo notification.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners",
                "raldezo.signature/raldezo.notification.NotificationService");
        EditorActivity a = open();
        // The first layout finds the free area, saves it and puts the demo notification there.
        int[] area = UiSettings.getLayoutNumbers(a);
        ViewGroup frame = a.overlay.frame;
        assertEquals(area[1], frame.getTop());
        assertTrue(texts(frame).containsAll(Arrays.asList("Demo notificaion", "Double tap to edit")));

        menu(a, 4);
        RelativeLayout root = root(a);
        BoundsEditorView box = views(root, BoundsEditorView.class, new ArrayList<BoundsEditorView>()).get(0);
        // The box's edges are public fields, read fresh after each edit.
        float midY = (box.top + box.bottom) / 2;
        touch(box, MotionEvent.ACTION_DOWN, (box.left + box.right) / 2, midY); // the body: move
        touch(box, MotionEvent.ACTION_MOVE, (box.left + box.right) / 2, midY + 30);
        touch(box, MotionEvent.ACTION_UP, (box.left + box.right) / 2, midY + 30);
        int[] moved = UiSettings.getLayoutNumbers(a);
        // The move shifts the saved top by 30 and leaves the height unchanged.
        assertEquals(area[1] + 30, moved[1]);
        assertEquals(area[3], moved[3]);
        assertEquals(area[1] + 30, ((RelativeLayout.LayoutParams) frame.getLayoutParams()).topMargin);
        touch(box, MotionEvent.ACTION_DOWN, box.right, midY + 30); // the right edge: resize, no narrower than 112dp
        touch(box, MotionEvent.ACTION_MOVE, box.right - 1000, midY + 30);
        touch(box, MotionEvent.ACTION_UP, box.right, midY + 30);
        // The width is clamped at 112 however far the edge is pulled.
        assertEquals(112, UiSettings.getLayoutNumbers(a)[2]);

        ((Spinner) root.findViewById(R.id.tap_mode)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ui.getInt("tap_mode", 0));
        // Tap mode 1 changes the hint in the demo notification.
        assertTrue(texts(frame).contains("Single tap to edit"));
        ((Spinner) root.findViewById(R.id.content_visibility)).setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, ui.getInt("content_visibility", 0));
        // Visibility setting 2 empties the frame.
        assertEquals(0, frame.getChildCount());

        touch(box, MotionEvent.ACTION_DOWN, box.right + 100, box.bottom + 100); // outside: close the editor
        assertNull(box.getParent());
        assertNull(root.findViewById(R.id.tap_mode));
    }

    @Test
    public void freeAreaIsTheTallestGapAndIsReadBack() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        // No area has been saved yet.
        assertNull(UiSettings.getLayoutNumbers(c));
        RelativeLayout root = new RelativeLayout(c);
        // At mdpi the 48dp edge margin is 48 px, so gaps are looked for between 48 and 952.
        root.layout(0, 0, 720, 1000);
        View clock = new View(c), msg = new View(c);
        // Gaps keep 48dp from the root's edges and must be over 96dp; the area is {left, top, width, height, margin}.
        int[][] cases = { // clock top, bottom, message top, bottom -> expected area
            {200, 400, 800, 860,   8, 400, 704, 400, 8}, // between them
            {600, 700, 750, 800,   8, 48, 704, 552, 8},  // above both
            {100, 300, 300, 360,   8, 360, 704, 592, 8}, // below both
            {100, 500, 300, 400,   8, 500, 704, 452, 8}, // overlapping: below
        };
        // First case: the gap above the clock is 48..200 (152), the gap between the views is
        // 400..800 (400) and the gap below is 860..952 (92, too short). The tallest wins, giving
        // top 400 and height 400, with a width of 720 - 2 * 8 = 704.
        for (int[] k : cases) {
            clock.layout(0, k[0], 100, k[1]);
            msg.layout(0, k[2], 100, k[3]);
            int[] area = EditorActivity.computeFreeArea(root, clock, msg);
            assertArrayEquals(Arrays.copyOfRange(k, 4, 9), area);
            // Each computed area is also saved and read back unchanged.
            assertArrayEquals(area, UiSettings.getLayoutNumbers(c));
        }
        msg.layout(0, 100, 100, 900); // one view leaving no gap: centred, half the height
        // (1000 - 500) / 2 gives the top of 250.
        assertArrayEquals(new int[] {8, 250, 704, 500, 8}, EditorActivity.computeFreeArea(root, null, msg));
        assertArrayEquals(new int[] {8, 250, 704, 500, 8}, UiSettings.getLayoutNumbers(c));

        // Sizes step down by 1 but never to zero or below.
        assertEquals(1.5f, UiSettings.stepDown(2.5f), 0);
        // 0.8 - 1 would drop below zero, so the value comes back unchanged.
        assertEquals(0.8f, UiSettings.stepDown(0.8f), 0);
    }
}
