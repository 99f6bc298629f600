/*
 * Shows the sound preferences from the shared "ui" file under its own toolbar, with an up arrow
 * that pops back and an ad banner in the root layout. The options menu is enabled only to catch
 * the home button, and any menu items added elsewhere are cleared.
 */
package raldezo.gesture.common.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import raldezo.common.free.AdHelper;
import raldezo.gesture.common.R;

public final class SoundSettingsFragment extends AdHelper.AdFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("ui");
        addPreferencesFromResource(R.xml.settings_sound);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Removes items added by other menu owners, so only the toolbar's home arrow does anything
        // here.
        menu.clear();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sound_settings, container, false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.sound);
        // Needed so that the home arrow reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
        addAdBanner((LinearLayout) view.findViewById(R.id.root), R.string.gad3);
        return view;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if(menuItem.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        // Returns true for every item, so no item is passed on to other handlers.
        return true;
    }
}
