/*
 * Prepares an ActionMenuView for use. setupMenu sets the popup theme, the overflow icon and the
 * click listener, then returns the view's menu. inflateMenu calls setupMenu and fills that menu
 * from a menu resource using the hosting activity's inflater.
 */
package raldezo.material;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.MenuInflater;

public final class MenuUtils {
    public static Menu setupMenu(
        final ActionMenuView toolbar,
        final ActionMenuView.OnMenuItemClickListener listener) {
        toolbar.setPopupTheme(R.style.AppTheme_Menu);
        toolbar.setOverflowIcon(toolbar.getResources().getDrawable(R.drawable.abc_ic_menu_overflow_material));
        toolbar.setOnMenuItemClickListener(listener);
        return toolbar.getMenu();
    }

    public static void inflateMenu(
        final ActionMenuView toolbar,
        final int id,
        final ActionMenuView.OnMenuItemClickListener listener) {
        // The view's context must be an AppCompatActivity, or this cast throws. Its menu inflater fills the
        // prepared menu.
        final AppCompatActivity activity = (AppCompatActivity) toolbar.getContext();
        final MenuInflater inflater = activity.getMenuInflater();
        // Setup runs before inflation, so the theme and listener are already set on the menu that
        // receives the items.
        final Menu menu = setupMenu(toolbar, listener);
        inflater.inflate(id, menu);
    }

}
