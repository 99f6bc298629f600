/*
 * Builds the look of notification cards from the "ui" preferences: tap mode, content visibility,
 * text color and background color. The text color, and the background color when none is stored,
 * are computed once and written back, so later instances read the stored values. applyTheme
 * chooses a dark or light AppCompat theme from the background's luminance and resolves that
 * theme's selectable-item background. applyBackground then gives the content view a background
 * built from the color and gives the footer the themed selectable drawable. applyBackgroundWithTap
 * does the same and also adds tap gestures to the footer.
 */
package raldezo.notification.utils;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.util.DimensionUtils;
import com.utils.prefs.PreferenceHelper;

import raldezo.notification.R;

public final class NotificationTheme {
  public int tapMode;
  public int contentVisibility;
  public int textColor;
  public int backgroundColor;
  public Context context;
  private int selectableBackground;
  private ContextThemeWrapper themeWrapper;

  public NotificationTheme(final Context context) {
    this.context=context;
    this.contentVisibility=getContentVisibility(context);
    tapMode=PreferenceHelper.getInt(context, "ui", "tap_mode", 0);
    textColor=getTextColor(context);
    final SharedPreferences uiPreferences=PreferenceHelper.getPreferences(context, "ui");
    int color;
    if (uiPreferences.contains("notif_bg_color")) {
      color=uiPreferences.getInt("notif_bg_color", 0);
    } else {
      // The default background contrasts with the text: a light translucent white behind dark
      // text, and a darker translucent black behind light text.
      color=isDarkColor(getTextColor(context)) ? 0x55ffffff : 0x88000000;
      // commit writes synchronously, so the default is stored before the constructor goes on.
      uiPreferences.edit().putInt("notif_bg_color", color).commit();
    }
    applyTheme(color);
  }

  public static int getContentVisibility(final Context context) {
    return PreferenceHelper.getInt(context, "ui", "content_visibility", 0);
  }

  /**
   * Depth-first search that returns the first TextView in child order, or null if the tree holds
   * none.
   */
  private static TextView findTextView(final View view) {
    if (view instanceof TextView) return (TextView)view;
    if (view instanceof ViewGroup) {
      final ViewGroup g=(ViewGroup)view;
      for (int i=0; i < g.getChildCount(); i++) {
        final TextView tv=findTextView(g.getChildAt(i));
        if (tv != null) return tv;
      }
    }
    return null;
  }

  // Reads the system notification text color from a sample notification and caches it.
  private static int getTextColor(final Context context) {
    final SharedPreferences uiPreferences=PreferenceHelper.getPreferences(context, "ui");
    if (uiPreferences.contains("notif_text_color")) {
      return uiPreferences.getInt("notif_text_color", 0);
    } else {
      // Builds a throwaway notification and inflates its standard content view, only to read the
      // text color the system gives it.
      final Notification.Builder builder=new Notification.Builder(context);
      builder.setContentTitle("title");
      builder.setContentText("text");
      final View view=
          builder.build().contentView.apply(context.getApplicationContext(), new LinearLayout(context));
      final TextView tv=findTextView(view);
      // If no TextView is found, the fallback is black on Lollipop and later and white before
      // that.
      final int color=tv != null ? tv.getCurrentTextColor() : Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Color.BLACK : Color.WHITE;
      uiPreferences.edit().putInt("notif_text_color", color).commit();
      return color;
    }
  }

  // True when the perceived luminance is at most half.
  private static boolean isDarkColor(final int color) {
    // Example: pure red gives 1 - 0.299 * 255 / 255 = 0.701, so it counts as dark; pure white
    // gives 0 and counts as light.
    final double d=
        1.0 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
    return d >= 0.5;
  }

  public void applyTheme(final int backgroundColor) {
    this.backgroundColor=backgroundColor;
    final int themeStyle=
        isDarkColor(this.backgroundColor) ? R.style.Theme_AppCompat : R.style.Theme_AppCompat_Light;
    // The wrapper is kept because applyBackground must resolve the drawable against this same
    // theme.
    themeWrapper=new ContextThemeWrapper(context, themeStyle);
    final TypedArray a=themeWrapper.obtainStyledAttributes(new int[]{
      android.R.attr.selectableItemBackground
    });
    // Falls back to 0 if the theme does not define the attribute.
    selectableBackground=a.getResourceId(0, 0);
    a.recycle();
  }

  public void applyBackground(final View content, final View footer) {
    content.setBackgroundDrawable(DimensionUtils.createBackground(context, backgroundColor));
    // Uses the themed wrapper so the selectable drawable comes from the light or dark theme chosen
    // in applyTheme.
    footer.setBackgroundDrawable(ContextCompat.getDrawable(themeWrapper, selectableBackground));
  }

  public void applyBackgroundWithTap(final View content, final View footer,
      final GestureHelper.OnTapListener tapListener) {
    applyBackground(content, footer);
    GestureHelper.setupTapListener(footer, tapListener);
  }
}
