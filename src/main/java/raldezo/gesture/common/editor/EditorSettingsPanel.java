/*
 * A floating panel for the editor activity's clock view, with controls for position, alignment,
 * visibility, centering, colors, fonts, text size, hour format and date format. Each control
 * handler writes its value to the "ui" preferences and, where the activity's clockView exists,
 * applies it to that DateTimeView at once. Turning off the last visible part removes the clockView
 * and clears the activity's reference, which is why several handlers check it for null. The
 * dialog's anchor follows whatever clockView is current. Saved values are set on the controls
 * before their listeners are attached.
 */
package raldezo.gesture.common.editor;

import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.utils.ViewUtils;
import com.util.DimensionUtils;
import com.utils.prefs.PreferenceHelper;
import raldezo.common.utils.DateFormatter;
import raldezo.gesture.common.R;
import raldezo.material.dialog.FloatingDialog;
import raldezo.material.preference.ColorPickerDialog;
import raldezo.view.SingleChoiceGroupBitmap;
import raldezo.view.SingleChoiceGroupView;

/**
 * Editor panel for the date and time settings.
 */
public final class EditorSettingsPanel extends FloatingDialog
        implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, SingleChoiceGroupView.ItemSelectListener {

    /**
     * Owner of clockView and the target of the show calls; kept for the panel's lifetime.
     */
    private EditorActivity activity;

    public EditorSettingsPanel(EditorActivity activity, View anchor) {
        super(activity, anchor);
        this.activity = activity;
    }

    /**
     * Stacked positions ("u", "d") show the alignment icons unrotated (null), side-by-side ones
     * rotate them 90 degrees, matching DateTimeView, where alignment then works vertically.
     */
    private static void updateRotation(String position,
            SingleChoiceGroupBitmap dtAlignment) {
        // Regulate datetime bitmap orientation.
        final float rotDeg = ("u".equals(position) || "d".equals(position))
                ? 0f : 90f;

        dtAlignment.setRotDegrees(rotDeg == 0f ? null : rotDeg);
    }

    /**
     * Live size change while a plus or minus button is held: the stored size is loaded when the
     * press starts, changed on each repeat and written back when the press ends.
     */
    private final class SizeTouchListener extends RepeatTouchListener {

        /**
         * Size in sp carried between the callbacks of one press; one instance serves all four
         * buttons.
         */
        private float textSize;

        @Override protected void onPressStart(View repeater) {
            final int id = repeater.getId();

            // Loads the stored size so repeats start from the saved value rather than from the
            // Paint.
            if (id == R.id.time_dec
                    || id == R.id.time_inc) {

                textSize = UiSettings.getTimeSize(EditorSettingsPanel.this.getContext());

            } else if (id == R.id.date_dec
                    || id == R.id.date_inc){

                textSize = UiSettings.getDateSize(EditorSettingsPanel.this.getContext());
            }
        }

        @Override protected void onRepeat(View repeater) {
            final int id = repeater.getId();

            // Increase adds 1 sp per repeat; decrease goes through UiSettings.stepDown. Example:
            // stored 48 sp, three repeats of time_inc give 51 sp, converted to px for the Paint
            // and saved as 51 when the press ends.
            if (id == R.id.time_dec) {
                textSize = UiSettings.stepDown(textSize);
                activity.clockView.setTimeSize(
                        DimensionUtils.toPixels(textSize, TypedValue.COMPLEX_UNIT_SP, activity));

            } else if (id == R.id.time_inc) {
                textSize += 1.0f;
                activity.clockView.setTimeSize(
                        DimensionUtils.toPixels(textSize, TypedValue.COMPLEX_UNIT_SP, activity));

            } else if (id == R.id.date_dec) {
                textSize = UiSettings.stepDown(textSize);
                activity.clockView.setDateSize(
                        DimensionUtils.toPixels(textSize, TypedValue.COMPLEX_UNIT_SP, activity));

            } else if (id == R.id.date_inc){
                textSize += 1.0f;
                activity.clockView.setDateSize(
                        DimensionUtils.toPixels(textSize, TypedValue.COMPLEX_UNIT_SP, activity));
            }

            // The size setters only touch the Paint, so a new layout is requested to resize the
            // view.
            activity.clockView.requestLayout();
        }

        @Override protected void onPressEnd(View repeater) {
            final int id = repeater.getId();
            
            if (id == R.id.time_inc || id == R.id.time_dec) {
                // Saved in sp, the unit enableTime and enableDate read back and convert.
                PreferenceHelper.putFloat(EditorSettingsPanel.this.getContext(), "ui", "time_size", textSize);
            } else if (id == R.id.date_inc || id == R.id.date_dec){
                PreferenceHelper.putFloat(EditorSettingsPanel.this.getContext(), "ui", "date_size", textSize);
            }
        }
    }

    @Override
    protected View createContentView() {
        // All controls live in this inflated layout, and the ids below are looked up in it.
        final View ll = View.inflate(getContext(), R.layout.edit_date_time, null);

        final String timePos = UiSettings.getTextRelPos(activity);
        final SingleChoiceGroupBitmap timePosition;
        {
            timePosition = (SingleChoiceGroupBitmap)
                    ll.findViewById(R.id.timePosition);

            timePosition.setEntries("u", "d", "l", "r");
            timePosition.setBitmaps(R.drawable.time_top, R.drawable.time_bottom,
                                  R.drawable.time_left, R.drawable.time_right);

            // The selection is restored before the listener is set, so it cannot come back through
            // onItemSelected.
            timePosition.setSelectedItem(timePos);
            timePosition.setSelectItemListener(this);
        }

        // Entries are the alignment codes DateTimeView reads; as above, the selection is restored
        // before the listener is set.
        final SingleChoiceGroupBitmap dtAlignment;
        {
            dtAlignment = (SingleChoiceGroupBitmap)
                    ll.findViewById(R.id.dtAlignment);

            dtAlignment.setEntries("s", "c", "e");
            dtAlignment.setBitmaps(R.drawable.dt_align_start, R.drawable.dt_align_center,
                                  R.drawable.dt_align_end);

            dtAlignment.setSelectedItem(UiSettings.getDateAlign(activity));
            dtAlignment.setSelectItemListener(this);
        }

        // Sets the icon rotation for the saved position before any user change.
        updateRotation(timePos, dtAlignment);

        final boolean hasTime = UiSettings.isShowTime(getContext());
        {
            final CompoundButton showTime;
            showTime = (CompoundButton) ll.findViewById(R.id.toggle_time);
            // The checked state is set before the listener, so restoring it does not run
            // onCheckedChanged.
            showTime.setChecked(hasTime);
            showTime.setOnCheckedChangeListener(this);

            // Controls under enable_root_time follow the toggle; onCheckedChanged keeps them in
            // step later.
            ViewUtils.setEnabled(ll.findViewById(R.id.enable_root_time), hasTime);
        }

        final boolean hasDate = UiSettings.isShowDate(getContext());
        {
            final CompoundButton showDate;
            showDate = (CompoundButton) ll.findViewById(R.id.toggle_date);
            showDate.setChecked(hasDate);
            showDate.setOnCheckedChangeListener(this);

            ViewUtils.setEnabled(ll.findViewById(R.id.enable_root_date), hasDate);
        }

        ll.findViewById(R.id.dt_center_h).setOnClickListener(this);
        ll.findViewById(R.id.dt_center_v).setOnClickListener(this);
        ll.findViewById(R.id.time_color).setOnClickListener(this);
        ll.findViewById(R.id.date_color).setOnClickListener(this);
        ll.findViewById(R.id.time_font).setOnClickListener(this);
        ll.findViewById(R.id.date_font).setOnClickListener(this);

        // One repeat listener for all four size buttons; it tells them apart by view id.
        final SizeTouchListener repeatListener = new SizeTouchListener();

        ll.findViewById(R.id.time_dec).setOnTouchListener(repeatListener);
        ll.findViewById(R.id.time_inc).setOnTouchListener(repeatListener);
        ll.findViewById(R.id.date_dec).setOnTouchListener(repeatListener);
        ll.findViewById(R.id.date_inc).setOnTouchListener(repeatListener);

        {
            final CheckBox use24hFormat = (CheckBox) ll.findViewById(R.id.time_format);
            use24hFormat.setChecked(UiSettings.is24HourFormat(getContext()));
            use24hFormat.setOnCheckedChangeListener(this);
        }

        {
            // Spinner entries come from the DateFormatter samples; their positions are the codes
            // that are stored and passed to the view.
            final ArrayAdapter<?> adapter = new ArrayAdapter<>(
                    getContext(), android.R.layout.simple_spinner_item,
                    DateFormatter.DateFormatSamples.getDateFormats(getContext()));

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            final Spinner format = (Spinner) ll.findViewById(R.id.date_format);
            format.setAdapter(adapter);

            // Set saved position.
            final int formatPosition = Integer.parseInt(UiSettings.getDateFormat(getContext()));

            // The saved value is a position stored as text by onItemSelected; it is applied only
            // if the adapter has that many entries, otherwise the spinner keeps its default.
            if (formatPosition < adapter.getCount()) {
                format.setSelection(formatPosition);
            }

            format.setOnItemSelectedListener(this);
        }

        return ll;
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        final int id = v.getId();

        if (id == R.id.toggle_time) {
            PreferenceHelper.putBoolean(getContext(), "ui", "show_time", isChecked);
            ViewUtils.setEnabled(findViewById(R.id.enable_root_time), isChecked);

            // Relies on activity.clockView being non-null after showClock; restartTime gives the
            // time part its first text, which enableTime leaves unset.
            if (isChecked) {
                activity.showClock();
                activity.clockView.restartTime();
                setViewHighlight(activity.clockView, true);

            } else if (activity.clockView != null) {
                // If the date is still shown only the time part is dropped; otherwise the whole
                // view is removed.
                if (activity.clockView.getShowDate()) {
                    activity.clockView.disableTime();
                } else {
                    // Neither time nor date is shown: remove the view entirely.
                    ViewUtils.removeFromParent(activity.clockView);
                    // Stopping the tickers ends the handler posts for the discarded view before
                    // the reference is cleared.
                    activity.clockView.stopTickers();
                    activity.clockView = null;
                }
            }

            // Re-anchors the panel to the current clock view, which may now be null.
            anchor = activity.clockView;

        } else if (id == R.id.toggle_date) {
            PreferenceHelper.putBoolean(getContext(), "ui", "show_date", isChecked);
            ViewUtils.setEnabled(findViewById(R.id.enable_root_date), isChecked);

            if (isChecked) {
                activity.showDateTime();
                activity.clockView.restartDate();
                setViewHighlight(activity.clockView, true);

            } else if (activity.clockView != null) {
                if (activity.clockView.getShowTime()) {
                    activity.clockView.disableDate();
                } else {
                    // Neither time nor date is shown: remove the view entirely.
                    ViewUtils.removeFromParent(activity.clockView);
                    activity.clockView.stopTickers();
                    activity.clockView = null;
                }
            }

            anchor = activity.clockView;

        } else if (id == R.id.time_format) {
            // Assumes clockView exists; the view is updated before the preference is written.
            activity.clockView.setUse24Hour(isChecked);
            PreferenceHelper.putBoolean(getContext(), "ui", "time_format", isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // Adds the CENTER_HORIZONTAL rule and reassigns the params so the parent lays the view out
        // again, then records dt_h and drops dt_x in one synchronous commit.
        if (id == R.id.dt_center_h) {
            if (activity.clockView != null) {
                final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                        activity.clockView.getLayoutParams();

                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

                activity.clockView.setLayoutParams(lp);

                final SharedPreferences.Editor ed = PreferenceHelper.getPreferences(getContext(), "ui").edit();
                ed.putBoolean("dt_h", true);
                ed.remove("dt_x");
                ed.commit();
            }

        } else if (id == R.id.dt_center_v) {
            // Vertical counterpart: centering goes through UiSettings, then dt_v is recorded and
            // dt_y dropped in one commit.
            if (activity.clockView != null) {
                UiSettings.centerVertically(activity.clockView);

                final SharedPreferences.Editor ed = PreferenceHelper.getPreferences(getContext(), "ui").edit();
                ed.putBoolean("dt_v", true);
                ed.remove("dt_y");
                ed.commit();
            }

        } else if (id == R.id.time_color) {
            // The picker starts at the current Paint color; each change is applied, redrawn and
            // saved, and invalidate is enough because color does not affect the measured size.
            final ColorPickerDialog cpd = new ColorPickerDialog(activity, activity.clockView.getTimeColor());
            cpd.setTitle(R.string.time_color);
            cpd.listener = new ColorPickerDialog.OnColorChangedListener() {
                @Override public void onColorChanged(int color) {
                    activity.clockView.setTimeColor(color);
                    activity.clockView.invalidate();
                    PreferenceHelper.putInt(EditorSettingsPanel.this.getContext(), "ui", "time_color", color);
                }
            };

            cpd.show();

        } else if (id == R.id.date_color) {
            final ColorPickerDialog cpd = new ColorPickerDialog(activity, activity.clockView.getDateColor());
            cpd.setTitle(R.string.date_color);
            cpd.listener = new ColorPickerDialog.OnColorChangedListener() {
                @Override public void onColorChanged(int color) {
                    activity.clockView.setDateColor(color);
                    activity.clockView.invalidate();
                    PreferenceHelper.putInt(EditorSettingsPanel.this.getContext(), "ui", "date_color", color);
                }
            };

            cpd.show();

        } else if (id == R.id.time_font) {
            // Uses the current time text as the sample and the saved time font as the initial
            // choice.
            final FontPickerDialog d = new FontPickerDialog(
                    activity, activity.clockView.getTime(), UiSettings.getTimeFont(activity),
                    606131, activity);

            d.setTitle("Time font");
            d.show();

        } else if (id == R.id.date_font) {
            final FontPickerDialog d = new FontPickerDialog(
                    activity, activity.clockView.getDate(), UiSettings.getDateFont(activity),
                    606132, activity);

            d.setTitle("Date font");
            d.show();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
        final int id = parent.getId();

        // The position becomes the string code DateUpdater reads: 1 and 2 pick those formats,
        // while 0 or any higher position uses format 0. Selections are ignored while the spinner
        // is disabled.
        if (id == R.id.date_format && parent.isEnabled()) {
            if (activity.clockView != null) {
                final String format = String.valueOf(position);
                activity.clockView.setDateFormatEntryValue(format);
                PreferenceHelper.putString(getContext(), "ui", "date_format2", format);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { /* nop */ }

    /**
     * A position change switches between stacked and side-by-side layout, so it needs
     * requestLayout as well as invalidate; an alignment change only moves parts within the same
     * size, so invalidate suffices.
     */
    @Override
    public void onItemSelected(SingleChoiceGroupView view, String selectedItem) {
        final int id = view.getId();

        if (id == R.id.timePosition) {
            PreferenceHelper.putString(activity, "ui", "t_rel_pos", selectedItem);

            if (activity.clockView != null) {
                activity.clockView.setTimePosition(selectedItem);
                activity.clockView.requestLayout();
                activity.clockView.invalidate();
            }

            // Keeps the alignment icons' rotation in step with the new position.
            updateRotation(selectedItem,
                    (SingleChoiceGroupBitmap) findViewById(R.id.dtAlignment));

        } else if (id == R.id.dtAlignment) {
            // Stored under dt_align, the key read again on the next createContentView.
            PreferenceHelper.putString(activity, "ui", "dt_align", selectedItem);

            if (activity.clockView != null) {
                activity.clockView.setAlignment(selectedItem);
                activity.clockView.invalidate();
            }
        }
    }
}
