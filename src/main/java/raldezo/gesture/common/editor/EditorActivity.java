/*
 * Hosts an editing canvas where the clock, message and battery widgets are added to the root
 * RelativeLayout from UiSettings flags and can be dragged or tapped. Each widget gets a
 * DragTouchListener that moves it by margins and, after a real drag, saves its position under the
 * "ui" preferences through a PositionListener. Taps and menu items open per-widget dialogs through
 * showDialog ids handled in onCreateDialog. onResume and onPause start and stop the clock tickers
 * and battery monitor. While notification access is enabled, onResume also places a
 * NotificationEditor in a free area that is either loaded from settings or computed after the
 * first layout. The widget fields are shared with the dialogs; BatteryDialog clears batteryWidget
 * when the battery is switched off.
 */
package raldezo.gesture.common.editor;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.utils.ViewUtils;
import com.util.DimensionUtils;
import com.utils.prefs.PreferenceHelper;
import raldezo.battery.BatteryMonitor;
import raldezo.battery.BatteryView;
import raldezo.common.WindowHelper;
import raldezo.common.bg.PhotoView;
import raldezo.gesture.common.R;
import raldezo.material.MenuUtils;
import raldezo.material.dialog.FloatingDialog;
import raldezo.notification.NotificationHelper;
import raldezo.notification.utils.GestureHelper;

public class EditorActivity extends AppCompatActivity implements ActionMenuView.OnMenuItemClickListener,
        FontPickerDialog.FontSelectListener, GestureHelper.OnTapListener {
    /**
     * Each widget field stays null until its show method creates it, so readers must check for
     * null.
     */
    TextView   messageView;
    BatteryMonitor batteryWidget;
    DateTimeView clockView;

    /**
     * Non-null only while notification access is enabled; onResume creates or removes it.
     */
    NotificationEditor overlay;
    /**
     * One counter shared by every DragTouchListener, reset on each ACTION_DOWN; it sums absolute x
     * and y movement in raw pixels.
     */
    private int dragDistance = 0;

    /**
     * Reads the array in computeFreeArea's layout: [0] left margin, [1] top margin, [2] width, [3]
     * height; index 4 is not used here.
     */
    private static RelativeLayout.LayoutParams toLayoutParams(int [] numbers) {
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(numbers[2], numbers[3]);
        layout.leftMargin = numbers[0];
        layout.topMargin = numbers[1];
        return layout;
    }

    /**
     * Adds a padded DateTimeView, then adjusts the layout params that addView created. A stored
     * dt_x sets the left margin, otherwise the view is centered horizontally. Vertically, dt_y
     * wins, then the presence of dt_v centers it, and with neither it sits 80dp from the top.
     */
    public static DateTimeView addClockView(RelativeLayout root) {
        DateTimeView dtView = new DateTimeView(root.getContext());

        int timePadding = (int) DimensionUtils.toPixels(8f, TypedValue.COMPLEX_UNIT_DIP, root.getContext());

        dtView.setPadding(timePadding, timePadding, timePadding, timePadding);

        root.addView(dtView);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dtView.getLayoutParams();
        SharedPreferences prefs = PreferenceHelper.getPreferences(dtView.getContext(), "ui");

        if (prefs.contains("dt_x"))
            params.leftMargin = prefs.getInt("dt_x", 0);
        else
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        if (prefs.contains("dt_y"))
            params.topMargin = prefs.getInt("dt_y", 0);
        else if (prefs.contains("dt_v"))
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        else
            params.topMargin = (int) DimensionUtils.toPixels(80f, TypedValue.COMPLEX_UNIT_DIP, dtView.getContext());

        return dtView;
    }

    /**
     * Maps a tapped widget to the same dialog id its menu item uses; any other view does nothing.
     * batteryWidget is checked before its view is read.
     */
    private void showDialogForView(View view) {
        if (view == clockView)
            showDialog(601241);

        else if (view == messageView)
            showDialog(601242);

        else if (batteryWidget != null && view == batteryWidget.view)
            showDialog(60323);
    }

    /**
     * Finds the tallest vertical gap around the clock and message views for the notification area,
     * keeping a 48dp band clear at the top and bottom of the root. A gap is used only if it is
     * taller than twice that band; otherwise the area is half the root height, centered. It
     * returns and saves an array of left, top, width, height and horizontal margin.
     */
    public static int[] computeFreeArea(RelativeLayout root, View timeView, View msgView) {
        Context context = root.getContext();
        int viewHMargin = context.getResources().getDimensionPixelSize(R.dimen.default_app_notif_h_margin);
        int minHeight = (int) DimensionUtils.toPixels(48f, TypedValue.COMPLEX_UNIT_DIP, context);
        int layout[] = new int[5];
        // Full width less both side margins; e.g. a 1080px root with 32px margins gives 1016.
        layout[2] = root.getWidth() - 2 * viewHMargin;
        layout[4] = viewHMargin;
        layout[0] = viewHMargin;

        if (timeView != null && msgView != null) {
            View upperView, lowerView;
            // The upper view is the one starting higher and the lower view the one ending lower.
            // If one view spans the other, both are that view and the middle gap is negative.
            if (timeView.getTop() < msgView.getTop()) {
                upperView = timeView;
            } else {
                upperView = msgView;
            }

            if (timeView.getBottom() > msgView.getBottom()) {
                lowerView = timeView;
            } else {
                lowerView = msgView;
            }

            // Example, with minHeight 144 and root height 1920: time spanning 200–500 and message
            // spanning 1600–1700 give gaps {56, 1100, 76}. Index 1 wins, 1100 > 288, so height is
            // 1100 and top is 500.
            int[] heights = {
                upperView.getTop() - minHeight,
                lowerView.getTop() - upperView.getBottom(),
                root.getHeight() - minHeight - lowerView.getBottom(),
            };

            // indexOfMax keeps the first index on ties, so the upper gap wins over an equal lower
            // one.
            int indexOfMaxHeight = indexOfMax(heights);
            if (heights[indexOfMaxHeight] > minHeight * 2) {
                layout[3] = heights[indexOfMaxHeight];
                if (indexOfMaxHeight == 0)
                    // gravity top
                    positionAboveView(layout, upperView);

                else if (indexOfMaxHeight == 1)
                    layout[1] = upperView.getBottom();

                else if (indexOfMaxHeight == 2)
                    // gravity bottom
                    layout[1] = lowerView.getBottom();
            } else {
                // Even the best gap is too short, so this falls back to a centered half-height
                // area.
                centerInLayout(layout, root);
            }
        } else if (timeView == null && msgView == null) {
            centerInLayout(layout, root);

        } else {
            // only one view
            View singleView = timeView != null ? timeView : msgView;
            // Two candidate gaps only: above the single view and below it, with the same 48dp
            // bands.
            int [] heights = { singleView.getTop() - minHeight, root.getHeight() - minHeight - singleView.getBottom() };
            int indexOfMaxHeight = indexOfMax(heights);

            if (heights[indexOfMaxHeight] > minHeight * 2) {
                layout[3] = heights[indexOfMaxHeight];
                if (indexOfMaxHeight == 0)
                    positionAboveView(layout, singleView);
                else if (indexOfMaxHeight == 1)
                    layout[1] = singleView.getBottom();

            } else {
                centerInLayout(layout, root);
            }
        }

        // Persists the result through UiSettings.saveLayout before returning it.
        UiSettings.saveLayout(context, layout);
        return layout;
    }

    /**
     * Returns the first position of the largest value; the array must not be empty, since
     * heights[0] is read unguarded.
     */
    private static int indexOfMax(int[] heights) {
        int index = 0;
        int max = heights[0];

        for (int i = 1; i < heights.length; i++) {
            if (max < heights[i]) {
                max = heights[i];
                index = i;
            }
        }
        return index;
    }

    /**
     * Needs layout[3] already set. For gap 0 the height is top minus minHeight, so the area's top
     * lands exactly at minHeight.
     */
    private static void positionAboveView(int [] layout, View view) {
        layout[1] = view.getTop() - layout[3];
    }

    private static void centerInLayout(int [] layout, RelativeLayout root) {
        // E.g. a 1920px root gives height 960 and top 480.
        layout[3] = root.getHeight() / 2;
        layout[1] = (root.getHeight() - layout[3]) / 2;
    }

    /**
     * Creates the message TextView from stored text, color, size and font (falling back to
     * sans-serif), then places it by msg_x/msg_y/msg_v like the clock. With no stored vertical
     * position, though, it is bottom-aligned 80dp above the bottom.
     */
    public static TextView addMessageView(RelativeLayout root) {
        Context context = root.getContext();
        TextView text   = new TextView(context);

        text.setText(UiSettings.getMessage(context));
        text.setTextColor(PreferenceHelper.getInt(context, "ui", "slider_color", Color.WHITE));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, UiSettings.getSliderSize(context));
        text.setTypeface(FontPickerDialog.loadTypeface(UiSettings.getMessageFont(context), "sans-serif", context));

        int padding = (int) DimensionUtils.toPixels(6f, TypedValue.COMPLEX_UNIT_DIP, context);
        text.setPadding(padding, padding, padding, padding);

        root.addView(text);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text.getLayoutParams();
        params.rightMargin = Integer.MIN_VALUE;
        text.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) text.getLayoutParams();
        SharedPreferences prefs = PreferenceHelper.getPreferences(text.getContext(), "ui");

        if (prefs.contains("msg_x"))
            params.leftMargin = prefs.getInt("msg_x", 0);
        else
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        if (prefs.contains("msg_y"))
            params.topMargin = prefs.getInt("msg_y", 0);
        else if (prefs.contains("msg_v"))
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = (int) DimensionUtils.toPixels(80f, TypedValue.COMPLEX_UNIT_DIP, text.getContext());
        }

        return text;
    }

    /**
     * Adds a padded BatteryView and wraps it in a BatteryMonitor that the caller must register.
     * With no battery_x the left margin is 0 rather than centered, and with no battery_y the view
     * is bottom-aligned; BatteryDialog's reset restores exactly these defaults.
     */
    public static BatteryMonitor addBatteryView(RelativeLayout root) {
        BatteryView battery = new BatteryView(root.getContext());
        int padding = (int) DimensionUtils.toPixels(8f, TypedValue.COMPLEX_UNIT_DIP, root.getContext());

        battery.setPadding(padding, padding, padding, padding);

        root.addView(battery);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) battery.getLayoutParams();
        SharedPreferences prefs = PreferenceHelper.getPreferences(battery.getContext(), "ui");
        params.leftMargin = prefs.getInt("battery_x", 0);

        if (prefs.contains("battery_y"))
            params.topMargin = prefs.getInt("battery_y", 0);
        else
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The stored size is applied at creation, so a size saved by BatteryDialog holds on later
        // launches.
        battery.setBatterySize(UiSettings.getBatterySize(battery.getContext()));
        return new BatteryMonitor(battery);
    }

    /**
     * Time and date share one DateTimeView, created on first use and given drag and tap handling
     * that saves under the "dt" keys.
     */
    private void ensureClockView() {
        if (clockView == null) {
            clockView = addClockView((RelativeLayout) findViewById(R.id.root));
            clockView.setOnTouchListener(new DragTouchListener(
                    new GestureDetector(this, new GestureHelper.TapGestureListener(clockView, this)),
                    new TimePositionSaver()
            ));
        }
    }

    /**
     * The dialog id picks which font is saved and applied, each with its own fallback. The clock
     * branches need clockView to exist, and the message branch needs messageView.
     */
    @Override
    public final void onFontSelected(int dialogId, String typeface) {
        if (dialogId == 606131) {
            PreferenceHelper.putString(this, "ui", "time_font", typeface);
            clockView.setTimeFont(FontPickerDialog.loadTypeface(typeface, "sans-serif-thin", this));
            // The font change can alter the view's size, so it is measured and redrawn again.
            clockView.requestLayout();
            clockView.invalidate();
            
        } else if (dialogId == 606132) {
            PreferenceHelper.putString(this, "ui", "date_font", typeface);
            clockView.setDateFont(FontPickerDialog.loadTypeface(typeface, "sans-serif", this));
            clockView.requestLayout();
            clockView.invalidate();
            
        } else if (dialogId == 606133) {
            PreferenceHelper.putString(this, "ui", "msg_font", typeface);
            messageView.setTypeface(FontPickerDialog.loadTypeface(typeface, "sans-serif", this));
        }
    }

    /**
     * Item ids match those added in onCreate; items 1–3 reuse the same dialog ids as tapping a
     * widget.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == 1) {
            showDialog(601241);
            
        } else if (id == 2) {
            showDialog(601242);
            
        } else if (id == 3) {
            showDialog(60323);
            
        } else if (id == 4) {
            // With no overlay, notification access is presumably off, so this opens the system
            // listener settings. If no activity handles that action, a failure toast is shown
            // instead.
            if (overlay == null) {
                try {
                    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    Toast.makeText(this, String.format("Please check %s", getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "Failed to open notification access center", Toast.LENGTH_LONG).show();
                }
            } else {
                overlay.showEditorWhenLaidOut();
            }

        } else if (id == 10) {
            showDialog(60128);
        }
        // Always consumes the click, including for unknown ids.
        return true;
    }

    /**
     * Safe to call when the clock already exists; it only turns on the time part.
     */
    public final void showClock() {
        ensureClockView();
        clockView.enableTime();
    }

    public final void showDateTime() {
        ensureClockView();
        clockView.enableDate();
    }

    /**
     * Creates the message view only once, so repeated calls keep the existing view and its
     * listener.
     */
    public final void showMessage() {
        if (messageView == null) {
            messageView = addMessageView((RelativeLayout) findViewById(R.id.root));
            messageView.setOnTouchListener(new DragTouchListener(
                    new GestureDetector(this, new GestureHelper.TapGestureListener(messageView, this)),
                    new MessagePositionSaver()
            ));
        }
    }

    /**
     * Creates but does not register the monitor; onResume or BatteryDialog registers it.
     */
    public final void showBattery() {
        if (batteryWidget == null) {
            batteryWidget = addBatteryView((RelativeLayout) findViewById(R.id.root));
            batteryWidget.view.setOnTouchListener(new DragTouchListener(
                    new GestureDetector(this, new GestureHelper.TapGestureListener(batteryWidget.view, this)),
                    new BatteryPositionSaver()
            ));
        }
    }

    /**
     * Returns null once BatteryDialog has cleared batteryWidget.
     */
    public final BatteryView getBatteryView() {
        return batteryWidget != null ? batteryWidget.view : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowHelper.setTransparentSystemBars(this);
        // Must come before the show calls, because they look up R.id.root in this layout.
        setContentView(R.layout.editor);
        if (UiSettings.isShowTime(this)) {
            showClock();
        }
        
        if (UiSettings.isShowDate(this)) {
            showDateTime();
        }
        
        if (UiSettings.isShowMessage(this)) {
            showMessage();
        }
        
        if (UiSettings.isShowBattery(this)) {
            showBattery();
        }

        Menu menu = MenuUtils.setupMenu((ActionMenuView)findViewById(R.id.settings), this);
        menu.add(Menu.NONE, 1, Menu.NONE, "Date & time settings");
        menu.add(Menu.NONE, 2, Menu.NONE, "Message settings");
        menu.add(Menu.NONE, 3, Menu.NONE, "Battery settings");

        // The notification listener settings exist only from API 18, so that item is added only on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            menu.add(Menu.NONE, 4, Menu.NONE, "Notification settings");
        }

        menu.add(Menu.NONE, 10, Menu.NONE, "How it works");

        ((PhotoView) findViewById(R.id.background)).setActivity(this);

        // The help dialog shows on every launch until its OK button stores edit_help_shown.
        if (!PreferenceHelper.getBoolean(this, "ui", "edit_help_shown", false))
            this.showDialog(60128);
    }

    /**
     * Activity managed dialogs are created once per id and then reused, so each dialog keeps the
     * widget reference passed on first creation. An unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 601241:
            return new EditorSettingsPanel(this, clockView);

        case 601242:
            return new MessageEditorDialog(this, messageView);

        case 60323:
            // getBatteryView may be null here if the battery is hidden.
            return new BatteryDialog(this, getBatteryView());

        case 60128:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("How it works");
            builder.setMessage(new StringBuilder()
                          .append("- Drag to move items\n")
                          .append("- Tap item to show settings\n")
                          .append("- Drag to move settings").toString());

            // Only the positive button sets the flag; dismissing the dialog any other way leaves
            // it to show again.
            builder.setPositiveButton("OK, got it", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceHelper.putBoolean(EditorActivity.this, "ui", "edit_help_shown", true);
                    }
                });
            return builder.create();
        }
        
        return null;
    }

    /**
     * A double tap behaves like a single tap and opens the widget's settings.
     */
    @Override
    public void onDoubleTap(View v) {
        showDialogForView(v);
    }

    /**
     * Stops clock and battery updates while paused; onResume restarts them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (clockView != null)
            clockView.stopTickers();

        if (batteryWidget != null)
            batteryWidget.unregister();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (clockView != null)
            clockView.refreshTickers();

        if (batteryWidget != null)
            batteryWidget.register();

        // Enabling access creates the overlay once. Disabling it tears the existing overlay down
        // and clears the field, so re-enabling rebuilds it.
        if (NotificationHelper.isListenerEnabled(this)) {
            if (overlay == null) {
                final RelativeLayout layout = (RelativeLayout) findViewById(R.id.root);
                // Saved area numbers are used directly; without them the area must be computed
                // from laid-out views.
                int [] freeArea = UiSettings.getLayoutNumbers(this);

                if (freeArea != null) {
                    overlay = new NotificationEditor(layout, toLayoutParams(freeArea));
                } else {
                    // computeFreeArea reads view sizes and positions, so it waits for a layout
                    // pass with a nonzero root.
                    layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (layout.getHeight() > 0 && layout.getWidth() > 0) {
                                // Removed after the first usable pass, so the overlay is built
                                // only once.
                                layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                overlay = new NotificationEditor(layout, toLayoutParams(computeFreeArea(layout, clockView, messageView)));
                            }
                        }
                    });
                }
            }
        } else if (overlay != null) {
            overlay.removeEditor();
            ViewUtils.removeFromParent(overlay.frame);
            overlay = null;
        }
    }

    @Override
    public void onSingleTap(View v) {
        showDialogForView(v);
    }

    /**
     * Called by DragTouchListener when a drag ends, with the moved view.
     */
    private interface PositionListener {
        void onPositionChanged(View view);
    }

    /**
     * Writes battery_x and battery_y directly, the keys addBatteryView reads and BatteryDialog's
     * reset deletes.
     */
    private final class BatteryPositionSaver implements PositionListener {
        @Override
        public final void onPositionChanged(View view) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            SharedPreferences.Editor editor = PreferenceHelper.getPreferences(EditorActivity.this, "ui").edit();
            editor.putInt("battery_x", lp.leftMargin);
            editor.putInt("battery_y", lp.topMargin);
            editor.commit();
        }
    }

    private final class MessagePositionSaver implements PositionListener {
        @Override
        public final void onPositionChanged(View view) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            EditorActivity.this.savePosition("msg", lp.leftMargin, lp.topMargin);
        }
    }

    private final class TimePositionSaver implements PositionListener {
        @Override
        public final void onPositionChanged(View view) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            EditorActivity.this.savePosition("dt", lp.leftMargin, lp.topMargin);
        }
    }

    /**
     * Stores an absolute position under label-prefixed keys, e.g. "msg" gives msg_x and msg_y. It
     * also drops msg_h and msg_v, so the add methods use only the stored margins. commit writes
     * synchronously.
     */
    final void savePosition(String label, int x, int y) {
        SharedPreferences.Editor editor = PreferenceHelper.getPreferences(this, "ui").edit();
        editor.putInt(label + "_x", x);
        editor.putInt(label + "_y", y);

        editor.remove(label + "_h");
        editor.remove(label + "_v");
        editor.commit();
    }

    /**
     * Feeds every event to the gesture detector for taps, then handles dragging. A drag starts
     * only after 10 raw pixels of cumulative movement, so small jitters still count as taps and
     * save nothing. It returns true to receive the whole gesture.
     */
    private final class DragTouchListener implements View.OnTouchListener {
        private GestureDetector       gestureDetector;
        private PositionListener listener;
        private boolean dragging;
        private int lastRawX;
        private int lastRawY;

        public DragTouchListener(GestureDetector detector, PositionListener listener) {
            this.gestureDetector = detector;
            this.listener = listener;
        }

        @Override
        public final boolean onTouch(View v, MotionEvent ev) {
            // Runs before the drag logic, so taps are detected even when the event also moves the
            // view.
            gestureDetector.onTouchEvent(ev);
            int newRawX = (int) ev.getRawX();
            int newRawY = (int) ev.getRawY();

            switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a real drag clears the highlight and saves; a plain tap leaves the stored
                // position untouched.
                if (dragging) {
                    FloatingDialog.setViewHighlight(v, false);
                    listener.onPositionChanged(v);
                }

                break;

            case MotionEvent.ACTION_DOWN:
                dragDistance = 0;
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                dragDistance += Math.abs(newRawX - lastRawX) + Math.abs(newRawY - lastRawY);
                // While dragging, the margins move by the raw pointer delta since the previous
                // event.
                if (dragging) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    lp.leftMargin += newRawX - lastRawX;
                    lp.topMargin  += newRawY - lastRawY;
                    v.setLayoutParams(lp);
                } else if (dragDistance >= 10) {
                    // Example: moves of (3,4) then (2,2) total 7, then 11. Dragging starts on the
                    // second move, which itself does not shift the view; the following moves do.
                    dragging = true;
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    int   anchors[] = lp.getRules();

                    // replace rule-based placement by absolute margins before dragging
                    if (anchors[RelativeLayout.CENTER_HORIZONTAL] != 0
                        || anchors[RelativeLayout.CENTER_VERTICAL] != 0
                        || anchors[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0) {

                        // Screen positions of the view and its parent give the view's offset
                        // inside the parent, so the view does not jump when its rules are dropped.
                        int location[] = new int[2];
                        v.getLocationOnScreen(location);

                        int location2[] = new int[2];
                        ((View) v.getParent()).getLocationOnScreen(location2);

                        location[0] = location[0] - location2[0];
                        location[1] = location[1] - location2[1];

                        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                        lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

                        // Only meaningful under ALIGN_PARENT_BOTTOM, which has just been removed;
                        // the top margin now sets the position.
                        lp.bottomMargin = 0;

                        lp.leftMargin = location[0];
                        lp.topMargin  = location[1];

                        v.setLayoutParams(lp);
                    }

                    FloatingDialog.setViewHighlight(v, true);
                }

                break;
            }

            // Also updated on ACTION_DOWN, so the first move's delta is measured from the
            // touch-down point.
            lastRawX = newRawX;
            lastRawY = newRawY;
            return true;

        }
    }
}
