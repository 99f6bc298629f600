/*
 * Static readers and writers for the "ui" preference group; each reader returns a fixed default
 * when its key has never been stored. The size getters share getSizePref, which falls back to an
 * integer resource. getMessage falls back to a string resource when no custom text is set. The
 * class also stores a five-number layout as one semicolon-joined string and applies vertical
 * centering to a RelativeLayout child.
 */
package raldezo.gesture.common.editor;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.utils.prefs.PreferenceHelper;
import raldezo.gesture.common.MainActivity;
import raldezo.gesture.common.R;

public final class UiSettings {

    // Returns the size reduced by one, or the size itself if the result would not stay positive.
    public static float stepDown (float size) {
        final float result = size - 1;
        // For example, 3 becomes 2; 1 stays 1 because 0 is not positive; and 0.5 stays 0.5.
        return  result > 0 ? result  : size;
    }

    public static boolean isShowTime (Context context) {
        return PreferenceHelper.getBoolean(context, "ui", "show_time", true);
    }

    public static boolean is24HourFormat (Context context) {
        return PreferenceHelper .getBoolean(context, "ui", "time_format", false);
    }

    public static String getTimeFont (Context context) {
        // Returns null when no font has been chosen.
        return PreferenceHelper.getString(context, "ui", "time_font", null);
    }

    public static float getTimeSize ( Context context ) {
        return getSizePref( context, "time_size", R.integer.default_time_size);
    }

    public static boolean isShowDate (Context context) {
        return PreferenceHelper.getBoolean(context, "ui", "show_date", true);
    }


    public static String getDateFormat (Context context) {
        return PreferenceHelper.getString(context, "ui", "date_format2", "0");
    }

    public static String getDateFont (Context context) {
        return PreferenceHelper.getString(context, "ui", "date_font", null);
    }

    public static float getDateSize ( Context context ) {
        return getSizePref(context, "date_size", R.integer.default_date_size);
    }

    public static String getTextRelPos (Context context) {
        return PreferenceHelper.getString(context, "ui", "t_rel_pos", "u");
    }

    public static String getDateAlign (Context context) {
        return PreferenceHelper.getString(context, "ui", "dt_align", "c");
    }

    public static boolean isShowMessage (Context context) {
        return PreferenceHelper.getBoolean(context, "ui", "show_message", true);
    }

    public static String getSliderMessage (Context context) {
        return PreferenceHelper.getString(context, "ui", "slider_message", null);
    }

    public static String getMessage (Context context) {
        String slideMsg = getSliderMessage(context);
        // Whitespace-only text is not empty, so it is returned as is. The fallback text depends on
        // MainActivity.isGestureEnabled.
        if ( slideMsg == null || slideMsg.isEmpty()) {
            slideMsg = context.getString( MainActivity.isGestureEnabled(context) ? R.string.app_desc : R.string.app_desc_slide );
        }
        return slideMsg;
    }

    public static String getMessageFont ( Context context ) {
        return PreferenceHelper.getString(context, "ui", "msg_font", null);
    }

    public static float getSliderSize ( Context context ) {
        return getSizePref( context, "slider_size", R.integer.default_slider_size);
    }

    public static boolean isShowBattery (Context context) {
        return PreferenceHelper.getBoolean(context, "ui", "show_battery", true);
    }

    public static float getBatterySize ( Context context ) {
        return getSizePref( context, "battery_size", R.integer.default_battery_size);
    }

    private static float getSizePref (Context context, String key, int defsize) {
        // -1 marks a missing key, and any negative stored value is also treated as unset. For
        // example, a stored 24.5 is returned as is, while -3 gives the resource integer.
        float size = PreferenceHelper.getPreferences(context, "ui").getFloat( key, -1 );
        if ( size < 0 ) {
            size = context.getResources().getInteger( defsize );
        }
        return size;
    }

    public static int[] getLayoutNumbers ( Context context ) {
        // Returns null when nothing was saved. "1;2;3;4;5" gives {1, 2, 3, 4, 5}, and a part that
        // is not a number makes parseInt throw NumberFormatException.
        int[] layout = null;
        String saved = PreferenceHelper.getString(context, "ui", "a_n_l", null);
        if ( saved != null ) {
            final String[] parts = saved.split(";");
            layout = new int[parts.length];
            for ( int i = 0; i < parts.length; i++ ) {
                layout[i] = Integer.parseInt(parts[i]);
            }
        }
        return layout;
    }

    public static void saveLayout ( Context context, int... numbers ) {
        // Needs at least five values and stores only the first five; with fewer, the array access
        // throws.
        PreferenceHelper.putString(context, "ui", "a_n_l", String.format("%d;%d;%d;%d;%d", numbers[0], numbers[1], numbers[2], numbers[3], numbers[4]));
    }

    static void centerVertically ( View view ) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        // Passing 0 removes the bottom alignment rule, which would otherwise pin the view to the
        // bottom instead of centering it.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        // Setting the params back makes the view pick up the changed rules.
        view.setLayoutParams( lp );
    }
}
