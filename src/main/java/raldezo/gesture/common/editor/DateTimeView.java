/*
 * Draws a clock time and a date, either or both, in one view, stacked or side by side. Each part
 * is turned on by enableTime or enableDate, which build its Paint, bounds Rect and a ticking
 * updater. The updater's tick formats the text, requests layout and redraw, then reposts itself on
 * a Handler for the next minute or the next local midnight. onMeasure fills the bounds Rects from
 * the current text and sizes the view from them, and onDraw reuses those Rects, so drawing depends
 * on a prior measure. After enabling a part, callers must start it with restartTime, restartDate
 * or refreshTickers, since only tick sets its text, and must call stopTickers when the view is
 * discarded.
 */
package raldezo.gesture.common.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;

import com.util.DimensionUtils;
import com.utils.prefs.PreferenceHelper;
import raldezo.common.utils.DateFormatter;

import java.util.Calendar;
import java.util.Locale;

/**
 * Dynamically layouted Date/Time-view.
 */
public final class DateTimeView extends View {

    /**
     * Time placement relative to the date: "u" above, "d" below, "l" left, "r" right; onMeasure
     * treats every value other than "u" and "d" as side by side.
     */
    private String position;
    /**
     * Alignment of the smaller part against the larger one: "c" centers it, "e" pushes it to the
     * far end, and any other value leaves it at the start.
     */
    private String alignment;
    /**
     * Gap in pixels between time and date, converted from 8 dp (at a density of 2 it is 16 px); it
     * is fixed at construction.
     */
    private final int spacing;

    /**
     * A part counts as shown exactly when its updater is non-null; enable and disable set or clear
     * the updater together with its Paint and Rect.
     */
    private TimeUpdater  timeUpdater;
    private Paint timePaint;
    /**
     * Filled by onMeasure through getTextBounds and read by onDraw; the box is relative to the
     * text baseline, so its top is normally negative.
     */
    private Rect  timeBounds;

    private DateUpdater  dateUpdater;
    private Paint datePaint;
    private Rect  dateBounds;

    public DateTimeView(Context context) {
        super(context);

        // Initial position and alignment come from saved settings; setTimePosition and
        // setAlignment replace them later.
        position = UiSettings.getTextRelPos(context);
        alignment = UiSettings.getDateAlign(context);
        spacing = (int) DimensionUtils.toPixels(8,
                TypedValue.COMPLEX_UNIT_DIP, context);
    }

    /**
     * Neither setter triggers layout or redraw, so callers request them: a position change alters
     * the measured size, an alignment change does not.
     */
    public void setTimePosition(String position) { this.position = position; }
    public void setAlignment(String alignment) { this.alignment = alignment; }

    /**
     * getTextBounds reports the box relative to the baseline origin, so shifting by -left and -top
     * puts the box's top-left corner at the current origin. Example: left 2 and top -40 draw the
     * baseline at (-2, 40). The translation stays on the canvas, so callers wrap it in
     * save/restore when more drawing follows.
     */
    private static void drawAligned(Canvas canvas, String text, Rect bounds, Paint paint) {
        canvas.translate(-bounds.left, 0);
        canvas.translate(0, -bounds.top);
        canvas.drawText(text, 0, 0, paint);
    }

    /**
     * Shared timer logic: a Handler reposts tick after the delay each subclass computes, so once
     * the first tick has run, text holds the latest formatted value.
     */
    private abstract class TickingText {
        /**
         * Handler() binds to the Looper of the thread that creates the updater, so ticks run on
         * that thread.
         */
        private Handler handler = new Handler();
        private Runnable tick = new Runnable() {
            @Override public void run() {
                tick();
            }
        };

        /**
         * Null until the first tick; onMeasure and onDraw read it directly.
         */
        String text;

        protected abstract String formatText();
        /** @return the delay until the next update. */
        protected abstract long delayMillis();

        /**
         * Removing any pending callback first keeps a single chain of posts, so a direct call from
         * restart or a settings change does not start a second timer. requestLayout is needed
         * because new text can change the width.
         */
        protected final void tick() {
            stop();

            text = formatText();
            requestLayout();
            invalidate();

            handler.postDelayed(tick, delayMillis());
        }

        /**
         * Only cancels the next post; the current text is kept.
         */
        protected final void stop() {
            handler.removeCallbacks(tick);
        }
    }

    /**
     * Formats hours and minutes and fires at each minute boundary.
     */
    private final class TimeUpdater extends TickingText {
        private boolean use24Hour;

        public TimeUpdater(boolean use24Hour) {
            this.use24Hour = use24Hour;
        }

        @Override
        protected String formatText() {
            final Calendar cal = Calendar.getInstance();
            final int hour;

            if (use24Hour) {
                hour = cal.get(Calendar.HOUR_OF_DAY);
            } else {
                // Calendar.HOUR runs 0 to 11, so 0 is shown as 12: at 00:05 this gives "12:05" and
                // at 13:07 "1:07"; in 24-hour mode the same times give "0:05" and "13:07".
                int hourTemp = cal.get(Calendar.HOUR);
                if (hourTemp == 0)
                    hourTemp = 12;

                hour = hourTemp;
            }

            // Locale.US keeps ASCII digits whatever the device locale; minutes are zero-padded,
            // hours are not.
            return String.format(Locale.US, "%d:%02d", hour,
                    cal.get(Calendar.MINUTE));
        }

        /**
         * Example: 42,500 ms past the minute, the next tick comes 17,500 ms later; exactly on a
         * boundary it waits a full 60,000 ms.
         */
        @Override
        protected long delayMillis() {
            // Delay until the beginning of the next minute.
            return 60000 - System.currentTimeMillis() % 60000;
        }

        /**
         * Reformats at once in the new mode and restarts the minute schedule from now.
         */
        public void setUse24Hour(boolean use24Hour) {
            stop();

            this.use24Hour = use24Hour;

            tick();
        }
    }

    /**
     * Formats the date with one of three DateUtils flag sets and fires at the next local midnight.
     */
    private final class DateUpdater extends TickingText {
        private String format;

        public DateUpdater(String format) {
            this.format = format;
        }

        @Override
        protected String formatText() {
            final long millis = System.currentTimeMillis();

            // "1" and "2" pick those entries of FORMAT_IDS; any other value, including "0" or
            // null, falls back to entry 0. These are the spinner positions the settings panel
            // stores as text.
            if ("1".equals(format)) {
                return DateUtils.formatDateTime(getContext(), millis, DateFormatter.DateFormatSamples.FORMAT_IDS[1]);
            } else if ("2".equals(format)) {
                return DateUtils.formatDateTime(getContext(), millis, DateFormatter.DateFormatSamples.FORMAT_IDS[2]);
            } else {
                return DateUtils.formatDateTime(getContext(), millis, DateFormatter.DateFormatSamples.FORMAT_IDS[0]);
            }
        }

        @Override
        protected long delayMillis() {
            final Calendar cal = Calendar.getInstance();
            // The current instant is saved before the calendar is moved to the start of tomorrow.
            // Example: at 22:30 local time the delay is 1.5 h, that is 5,400,000 ms.
            final long millis = cal.getTimeInMillis();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DATE, 1);

            return cal.getTimeInMillis() - millis;
        }

        /**
         * Reformats at once with the new format and reschedules for the next midnight.
         */
        public void setFormat(String format) {
            stop();

            this.format = format;

            tick();
        }
    }

    /**
     * Builds only the drawing state: text stays null until restartTime ticks and no layout is
     * requested, so the caller must start the ticker before the next measure. Color, size (sp
     * converted to px) and font come from saved settings, with a thin sans-serif fallback font.
     */
    public void enableTime() {
        if (getShowTime()) { // already shown
            return;
        }

        final Context context = getContext();
        timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timePaint.setColor(PreferenceHelper.getInt(context, "ui", "time_color", Color.WHITE));
        timePaint.setTextSize(DimensionUtils.toPixels(
                UiSettings.getTimeSize(context), TypedValue.COMPLEX_UNIT_SP, context));
        timePaint.setTypeface(FontPickerDialog.loadTypeface(UiSettings.getTimeFont(context), "sans-serif-thin", context));
        timeUpdater = new TimeUpdater(UiSettings.is24HourFormat(context));
        timeBounds = new Rect();
    }

    /**
     * The pending tick is cancelled before the updater is dropped so no callback outlives it;
     * requestLayout shrinks the view to the remaining part.
     */
    public void disableTime() {
        if (!getShowTime()) { // not shown yet
            return;
        }

        timePaint = null;
        timeBounds = null;
        timeUpdater.stop();
        timeUpdater = null;
        requestLayout();
    }

    /**
     * Same order rule as enableTime: restartDate must run before the next measure. The fallback
     * font here is plain sans-serif.
     */
    public void enableDate() {
        if (getShowDate()) { // already shown
            return;
        }

        final Context context = getContext();
        datePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        datePaint.setColor(PreferenceHelper.getInt(context, "ui", "date_color", Color.WHITE));
        datePaint.setTextSize(DimensionUtils.toPixels(
                UiSettings.getDateSize(context), TypedValue.COMPLEX_UNIT_SP, context));
        datePaint.setTypeface(
                FontPickerDialog.loadTypeface(UiSettings.getDateFont(context), "sans-serif", context));
        dateUpdater = new DateUpdater(UiSettings.getDateFormat(context));
        dateBounds = new Rect();
    }

    /**
     * Cancels the date tick before dropping it, then relayouts to the time part alone.
     */
    public void disableDate() {
        if (!getShowDate()) { // not shown yet
            return;
        }

        datePaint = null;
        dateBounds = null;
        dateUpdater.stop();
        dateUpdater = null;
        requestLayout();
    }

    /**
     * Forces an immediate update of each enabled part and reschedules it; disabled parts are
     * skipped.
     */
    public void refreshTickers() {
        restartTime();
        restartDate();
    }

    public void restartTime() {
        if (timeUpdater != null) {
            timeUpdater.tick();
        }
    }

    public void restartDate() {
        if (dateUpdater != null) {
            dateUpdater.tick();
        }
    }

    /**
     * Call when the view is removed; otherwise each handler keeps reposting its runnable, which
     * holds the view through its enclosing instance.
     */
    public void stopTickers() {
        // Stop both time and date updates.
        if (timeUpdater != null) {
            timeUpdater.stop();
        }
        if (dateUpdater != null) {
            dateUpdater.stop();
        }
    }
    /**
     * These accessors and the setters below dereference the part's updater or Paint, so they are
     * valid only while that part is enabled.
     */
    public String getDate() { return dateUpdater.text; }
    public int getDateColor() { return datePaint.getColor(); }
    public boolean getShowDate() { return dateUpdater != null; }
    public boolean getShowTime() { return timeUpdater != null; }
    public String getTime() { return timeUpdater.text; }
    public int getTimeColor() { return timePaint.getColor(); }
    /**
     * Size, color and font setters change the Paint only; callers request layout for size or font
     * and invalidate for color.
     */
    public void setTimeSize(float timeTextSize) {
        this.timePaint.setTextSize(timeTextSize);
    }
    public void setDateSize(float dateTextSize) {
        this.datePaint.setTextSize(dateTextSize);
    }
    public void setDateColor(int dateColor) {
        this.datePaint.setColor(dateColor);
    }

    public void setDateFont(Typeface font) {
        datePaint.setTypeface(font);
    }

    public void setTimeColor(int color) {
        timePaint.setColor(color);
    }

    public void setTimeFont(Typeface font) {
        timePaint.setTypeface(font);
    }

    /**
     * No-op while time is disabled; otherwise the text is reformatted immediately.
     */
    public void setUse24Hour(boolean use24Hour) {
        if (timeUpdater != null) {
            timeUpdater.setUse24Hour(use24Hour);
        }
    }

    public void setDateFormatEntryValue(String value) {
        if (dateUpdater != null) {
            dateUpdater.setFormat(value);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Padding is applied once here; every later offset is relative to the padded origin.
        canvas.translate(getPaddingLeft(), getPaddingTop());

        final boolean showTime = getShowTime();
        final boolean showDate = getShowDate();

        if (showTime && showDate) {
            if ("u".equals(position)) {
                // Stacked case: the narrower part is offset horizontally within the wider one's
                // width. Example: with time 100 px and date 160 px wide, "c" shifts the time by 30
                // px and "e" by 60 px; equal widths count as time wider, so neither moves.
                final boolean timeWider = timeBounds.width() >= dateBounds.width();
                canvas.save();
                {
                    if (!timeWider) { // centering
                        if ("c".equals(alignment)) {
                            canvas.translate((dateBounds.width() - timeBounds.width()) * 0.5f, 0);
                        } else if ("e".equals(alignment)) {
                            canvas.translate(dateBounds.width() - timeBounds.width(), 0);
                        }
                    }
                    drawAligned(canvas, timeUpdater.text, timeBounds, timePaint);
                }
                canvas.restore();
                canvas.save();
                {
                    if (timeWider) { // centering
                        if ("c".equals(alignment)) {
                            canvas.translate((timeBounds.width() - dateBounds.width()) * 0.5f, 0);
                        } else if ("e".equals(alignment)) {
                            canvas.translate(timeBounds.width() - dateBounds.width(), 0);
                        }
                    }
                    // The date starts below the time's box plus the gap.
                    canvas.translate(0, timeBounds.height() + spacing);
                    drawAligned(canvas, dateUpdater.text, dateBounds, datePaint);
                }
                canvas.restore();
            } else if ("d".equals(position)) {
                // Mirror of the "u" case, with the date drawn on top.
                final boolean timeWider = timeBounds.width() >= dateBounds.width();
                canvas.save();
                {
                    if (timeWider) { // centering
                        if ("c".equals(alignment)) {
                            canvas.translate((timeBounds.width() - dateBounds.width()) * 0.5f, 0);
                        } else if ("e".equals(alignment)) {
                            canvas.translate(timeBounds.width() - dateBounds.width(), 0);
                        }
                    }
                    drawAligned(canvas, dateUpdater.text, dateBounds, datePaint);
                }
                canvas.restore();
                canvas.save();
                {
                    if (!timeWider) { // centering
                        if ("c".equals(alignment)) {
                            canvas.translate((dateBounds.width() - timeBounds.width()) * 0.5f, 0);
                        } else if ("e".equals(alignment)) {
                            canvas.translate(dateBounds.width() - timeBounds.width(), 0);
                        }
                    }
                    // The time starts below the date's box plus the gap.
                    canvas.translate(0, dateBounds.height() + spacing);
                    drawAligned(canvas, timeUpdater.text, timeBounds, timePaint);
                }
                canvas.restore();
            } else if ("l".equals(position)) {
                // Side by side: alignment acts vertically, offsetting the shorter part within the
                // taller one's height, with the time on the left.
                final boolean timeTaller = timeBounds.height() >= dateBounds.height();
                canvas.save();
                {
                    if (!timeTaller) { // centering
                        if ("c".equals(alignment)) {
                            canvas.translate(0, (dateBounds.height() - timeBounds.height()) * 0.5f);
                        } else if ("e".equals(alignment)) {
                            canvas.translate(0, dateBounds.height() - timeBounds.height());
                        }
                    }
                    drawAligned(canvas, timeUpdater.text, timeBounds, timePaint);
                }
                canvas.restore();
                canvas.save();
                {
                    if (timeTaller) { // centering
                        if ("c".equals(alignment)) {
                            canvas.translate(0, (timeBounds.height() - dateBounds.height()) * 0.5f);
                        } else if ("e".equals(alignment)) {
                            canvas.translate(0, timeBounds.height() - dateBounds.height());
                        }
                    }
                    // The date starts right of the time's box plus the gap.
                    canvas.translate(timeBounds.width() + spacing, 0);
                    drawAligned(canvas, dateUpdater.text, dateBounds, datePaint);
                }
                canvas.restore();
            } else if ("r".equals(position)) {
                // Mirror of the "l" case, with the date on the left.
                final boolean timeTaller = timeBounds.height() >= dateBounds.height();
                canvas.save();
                {
                    if (timeTaller) { // centering
                        if ("c".equals(alignment)) {
                            canvas.translate(0, (timeBounds.height() - dateBounds.height()) * 0.5f);
                        } else if ("e".equals(alignment)) {
                            canvas.translate(0, timeBounds.height() - dateBounds.height());
                        }
                    }
                    drawAligned(canvas, dateUpdater.text, dateBounds, datePaint);
                }
                canvas.restore();
                canvas.save();
                {
                    if (!timeTaller) { // centering
                        if ("c".equals(alignment)) {
                            canvas.translate(0, (dateBounds.height() - timeBounds.height()) * 0.5f);
                        } else if ("e".equals(alignment)) {
                            canvas.translate(0, dateBounds.height() - timeBounds.height());
                        }
                    }
                    canvas.translate(dateBounds.width() + spacing, 0);
                    drawAligned(canvas, timeUpdater.text, timeBounds, timePaint);
                }
                canvas.restore();
            } 
        } else if (showTime) {
            // With one part there is nothing to align against, so it is drawn at the padded
            // origin; no save/restore is needed because nothing is drawn after it.
            drawAligned(canvas, timeUpdater.text, timeBounds, timePaint);
        } else if (showDate) {
            drawAligned(canvas, dateUpdater.text, dateBounds, datePaint);
        }
    }

    /**
     * Ignores the measure specs and reports the text size plus padding; the getTextBounds calls
     * here also refresh the Rects that onDraw relies on.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;

        final boolean showTime = getShowTime();
        final boolean showDate = getShowDate();

        if (showTime && showDate) {
            timePaint.getTextBounds(timeUpdater.text, 0, timeUpdater.text.length(), timeBounds);
            datePaint.getTextBounds(dateUpdater.text, 0, dateUpdater.text.length(), dateBounds);

            // Example: time 100x40, date 160x20, spacing 16 px: "u" or "d" gives 160x76, any other
            // position gives 276x40, before padding.
            if ("u".equals(position) || "d".equals(position)) {
                width = Math.max(timeBounds.width(), dateBounds.width());
                height = timeBounds.height() + dateBounds.height() + spacing;
            } else {
                width = timeBounds.width() + dateBounds.width() + spacing;
                height = Math.max(timeBounds.height(), dateBounds.height());
            }
        } else if (showTime) {
            timePaint.getTextBounds(timeUpdater.text, 0, timeUpdater.text.length(), timeBounds);

            width = timeBounds.width();
            height = timeBounds.height();
        } else if (showDate) {
            datePaint.getTextBounds(dateUpdater.text, 0, dateUpdater.text.length(), dateBounds);

            width = dateBounds.width();
            height = dateBounds.height();
        }

        // With neither part enabled, the measured size is just the padding.
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(width, height);
    }
}
