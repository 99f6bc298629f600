/*
 * Builds the navigation drawer screen. It inflates the drawer layout, adds an ad banner, makes the
 * toolbar the activity's action bar with a drawer toggle, and routes the navigation menu and
 * floating button to this fragment. Menu picks do one of these: turn off the locker and notify the
 * host, open the store page, share text, write a feedback email with device details, or open the
 * privacy page. Each pick then closes the drawer. The floating button asks LockerService to lock
 * now. The list gets top padding at once and bottom padding once the button has a real size.
 */
package raldezo.material;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Locale;

import com.util.DimensionUtils;
import raldezo.common.LockerService;
import raldezo.common.free.AdHelper.AdFragment;
import raldezo.common.utils.AppPreferences;

public class NavigationDrawerFragment  extends AdFragment
    implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    /**
     * Callbacks the hosting activity must provide. onLockerDisabled runs right after the
     * enable_locker item has written its preference.
     */
    public interface NavigationListener {
        void onLockerEnabled();
        void onLockerDisabled();
    }

    /**
     * Closes every open drawer of the layout. drawer is set in onCreateView, so calling this
     * earlier throws NullPointerException.
     */
    private void closeDrawer() {
        drawer.closeDrawers();
    }

    /**
     * Null until onCreateView assigns it.
     */
    public DrawerLayout drawer;

    /**
     * Every branch, including an unrecognized id, falls through to closeDrawer() and returns
     * true, so the pick always counts as handled.
     */
    @Override public boolean onNavigationItemSelected(final MenuItem item) {
        final Context context = getActivity();

        final int itemId = item.getItemId();
        if (itemId == R.id.enable_locker) {
            // Writes false for the enable_locker item, so the locker is turned off before the host
            // hears of it. The host must implement NavigationListener, or the cast throws.
            AppPreferences.setLockerEnabled(context, false);
            ((NavigationListener) context).onLockerDisabled();
        }
        else if (itemId == R.id.rate) {
            DimensionUtils.openUrl(
                context,
                "market://details?id=" + context.getPackageName(),
                "Google Play is not available.");
        }
        else if (itemId == R.id.share) {
            final String shareBody = getString(R.string.share_message);
            final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            // createChooser shows the system's app picker instead of a saved default app.
            context.startActivity(
                Intent.createChooser(
                    sharingIntent,
                    String.format("Share %s", context.getString(R.string.app_name))));
        }
        else if (itemId == R.id.feedback) {
            try {
                final Intent intent = new Intent(Intent.ACTION_SENDTO);
                // The subject part starts with '?' and the body part with '&'. Appended after
                // mailto: and the address, they form address?subject=...&body=.... Only the body
                // is URI-encoded.
                final String subject = String.format("?subject=%s %s feedback",
                    context.getString(R.string.app_name),
                    DimensionUtils.getAppVersion(context));
                final StringBuilder sb = new StringBuilder("&body=");
                {
                    final StringBuilder info = new StringBuilder();
                    info.append("\n" + "\n" + "------------------------------");
                    info.append("\n" + "Please keep the details below to help us know your feedback better:");
                    info.append("\n" + "Android: " + android.os.Build.VERSION.RELEASE);
                    info.append("\n" + "Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
                    final String countryCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
                    // An empty code gives null, and isEmpty(null) is true, so the Country line is
                    // left out. For example, "us" gives "United States".
                    final String country = TextUtils.isEmpty(countryCode) ? null : new Locale("", countryCode).getDisplayCountry(Locale.ENGLISH);
                    if (!TextUtils.isEmpty(country)) {
                        info.append("\n" + "Country: " + country);
                    }
                    final String language = Locale.getDefault().getDisplayLanguage(Locale.ENGLISH);
                    if (!TextUtils.isEmpty(language)) {
                        info.append("\n" + "Language: " + language);
                    }
                    info.append("\n" + "------------------------------");
                    info.append("\n" + "\n");
                    // Encoded so the newlines, spaces and colons survive inside the mailto URI.
                    sb.append(Uri.encode(info.toString()));
                }
                intent.setData(Uri.parse(
                    "mailto:" + context.getString(R.string.feedback_email)
                        + subject
                        + sb.toString()));
                // Only ActivityNotFoundException is caught here, and it becomes a toast.
                context.startActivity(Intent.createChooser(intent, "Send feedback"));
            }
            catch (final ActivityNotFoundException anfe) {
                DimensionUtils.showToast("Email client is not available.", context);
            }
        }
        else if (itemId == R.id.privacy) {
            DimensionUtils.openUrl(
                context,
                getString(R.string.privacy),
                "Browser is not available.");
        }
        // Runs after every branch, so any pick closes the drawer.
        closeDrawer();

        return true;
    }

    @Override public void onClick(final View view) {
        final int id = view.getId();
        if (R.id.fab == id) {
            LockerService.sendLockNow(view.getContext());
        }
    }

    @Override
    public View onCreateView(
        final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        final View rootView = inflater.inflate(R.layout.drawer, container, false);

        {
            final LinearLayout root = (LinearLayout) rootView.findViewById(R.id.root);
            addAdBanner(root, R.string.gad2);
        }
        drawer = (DrawerLayout) rootView.findViewById(R.id.drawer);
        // The hosting activity must be an AppCompatActivity, or this cast throws ClassCastException.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        final ActionBarDrawerToggle drawerToggle;
        {
            drawerToggle = new ActionBarDrawerToggle(
                activity,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
            );
        }
        drawer.addDrawerListener(drawerToggle);
        // Makes the toggle's icon match the drawer's current open or closed state.
        drawerToggle.syncState();

        final NavigationView navigationView = (NavigationView) rootView.findViewById(R.id.nav);
        {
            // The enable_locker item is always shown checked when the view is built. Its action
            // view must be a CompoundButton, or the cast throws. Making it unclickable leaves taps
            // to the menu item, which goes through onNavigationItemSelected.
            final MenuItem menuItem = navigationView.getMenu().findItem(R.id.enable_locker);
            menuItem.setChecked(true);
            final CompoundButton actionView = (CompoundButton) MenuItemCompat.getActionView(menuItem);
            actionView.setClickable(false);
            actionView.setChecked(true);
        }
        navigationView.setNavigationItemSelectedListener(this);
        final View fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(this);

        // pad the list so that its last items are not hidden behind the fab
        final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        // Rows can scroll into the padding instead of being cut off at its edge.
        listView.setClipToPadding(false);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // 8dp is converted to pixels for the screen density. For example, a density of 2 gives 16
        // px.
        final int padding = (int) DimensionUtils.toPixels(8f, TypedValue.COMPLEX_UNIT_DIP, listView.getContext());
        setVerticalPadding(listView, /*top*/padding, /*bot*/0);
        fab.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                /** {@inheritDoc} */
                @Override public final void onGlobalLayout() {
                    // Early layout passes can report a zero size. The listener waits for a real
                    // size and then removes itself. This matters because setVerticalPadding adds
                    // to the padding, so running it again would stack padding.
                    if ((fab.getWidth() > 0) && (fab.getHeight() > 0)) {
                        final ViewTreeObserver observer = fab.getViewTreeObserver();
                        observer.removeGlobalOnLayoutListener(this);
                        // For example, a 56 px tall button gives (int)(56 × 0.618) = 34 px of
                        // bottom padding.
                        final int scale = (int) (fab.getHeight() * 0.618f); // phi
                        setVerticalPadding(listView, /*top*/0, /*bot*/scale);
                    }
                }
            }
        );

        return rootView;
    }

    /**
     * Adds top and bottom to the view's current padding instead of replacing it, and keeps left
     * and right as they are. For example, calling it with 8 and then with 0 leaves 8 extra on top.
     */
    static void setVerticalPadding(
        final View view,
        final int top,
        final int bottom) {
        view.setPadding(
            view.getPaddingLeft(),
            top + view.getPaddingTop(),
            view.getPaddingRight(),
            bottom + view.getPaddingBottom());
    }
}
