/*
 * Runs the preferences screen: it sends clicks on to the gesture, password, editor, background and
 * sound screens, and maps their results back onto preferences. Gesture screens are opened with a
 * request code equal to their state, so onActivityResult can tell which flow ended: 0 checks the
 * gesture box, 21 unchecks it, and 24 tells MainActivity the locker was turned off. On Marshmallow
 * and later, the screen-off timeout preference is intercepted while system settings cannot be
 * written. A one-time dialog then sends the user to the system permission screen, and the request
 * 100 result reopens the preference if permission was granted.
 */
package raldezo.gesture.common.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.MenuItem;

import com.util.DimensionUtils;
import raldezo.common.bg.BackgroundActivity;
import raldezo.gesture.common.MainActivity;
import raldezo.gesture.common.R;
import raldezo.gesture.common.editor.EditorActivity;
import raldezo.material.NavigationDrawerFragment;
import raldezo.material.preference.InterceptablePreference;

public final class SettingsFragment extends NavigationDrawerFragment implements
        Preference.OnPreferenceClickListener, InterceptablePreference.OnClickInterceptor {

    private void showFragment(Fragment nextFragment) {
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, nextFragment)
                .addToBackStack(null).commit();
    }

    private void openGestureDialog(int mode) {
        // The gesture color menu is offered only in the recording states 0 and 1.
        GestureFragment fragment = GestureFragment.newInstance(mode, mode == 1 || mode == 0,
                new FullscreenGestureFragment());
        // The request code equals the state, which is how onActivityResult matches results to
        // flows.
        fragment.setTargetFragment(this, mode);
        showFragment(fragment);
    }

    @Override
    public final void onIntercepted() {
        DialogFragment fragment = DimensionUtils.showDialogOnce(getActivity(),
                WriteSettingsDialog.class, "write_settings");
        // When showDialogOnce returns null no target is set, so only a dialog shown now can route
        // its result back here.
        if(fragment != null) {
            fragment.setTargetFragment(this, 0);
        }
    }

	public static class WriteSettingsDialog extends DialogFragment
			implements DialogInterface.OnClickListener {
		@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
			Context context = getActivity();
			String title = String.format("Allow %s to modify system settings?",
					context.getString(R.string.app_name));
			Spanned message = Html.fromHtml("In the next screen, please turn on " +
					"<b>Allow modify system settings</b>.");
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			int size32dp = (int)DimensionUtils.toPixels(32f, TypedValue.COMPLEX_UNIT_DIP, context);
			builder.setIcon(new BitmapDrawable(context.getResources(),
					DimensionUtils.createIconBitmap(context, size32dp)));

			builder.setTitle(title);
			builder.setMessage(message);
			builder.setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null);
			builder.setPositiveButton(android.R.string.ok, this);
			return builder.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
			// Started from the target fragment, so request 100 comes back to
			// SettingsFragment.onActivityResult.
			getTargetFragment().startActivityForResult(intent, 100);
		}
	}

	/**
	 * Allows keys missing from the resource; the keys bound directly instead must exist or
	 * findPreference returns null.
	 */
	private void bindClickListener(CharSequence preferenceKey) {
		Preference preference = findPreference(preferenceKey);
		if(preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
	}

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same "ui" preferences file as the sound settings screen.
        getPreferenceManager().setSharedPreferencesName("ui");
        addPreferencesFromResource(R.xml.settings);

        findPreference("enable_gesture").setOnPreferenceClickListener(this);
        findPreference("change_gesture").setOnPreferenceClickListener(this);
        findPreference("password").setOnPreferenceClickListener(this);
        bindClickListener("editor");
        findPreference("background").setOnPreferenceClickListener(this);
        bindClickListener("sound");

        InterceptablePreference preference = (InterceptablePreference)
                findPreference("screen_off_timeout");
        if(preference != null) {
            preference.interceptor = this;
            preference.setDialogTitle(Html.fromHtml("Screen off timeout<br/>" +
                    "<small><i>Small values may not work due to security reasons</i></small>"));
        }
    }

	@Override
	public final boolean onPreferenceClick(Preference preference) {
        Activity activity = getActivity();
		String key = preference.getKey();
		if("enable_gesture".equals(key)) {
			CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
			// The click has already toggled the box, so this puts back the old value. The box
			// changes only when the gesture screen reports OK: a checked box means gestures are
			// on, so state 21 verifies and clears, and an unchecked one records a new gesture in
			// state 0.
			checkBoxPreference.setChecked(!checkBoxPreference.isChecked());
			openGestureDialog(checkBoxPreference.isChecked() ? 21 : 0);
		} else if("change_gesture".equals(key)) {
            openGestureDialog(1);
        } else if("password".equals(key)) {
            // No target fragment is set, so this password screen sends no result back here.
            showFragment(GestureChangeFragment.newInstance(1, true, new GestureChangeFragment()));
		} else if("editor".equals(key)) {
			startActivity(new Intent(activity, EditorActivity.class));
		} else if("background".equals(key)) {
			startActivity(new Intent(activity, BackgroundActivity.class));
		} else if("sound".equals(key)) {
            showFragment(new SoundSettingsFragment());
		}
		return true;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 0 && resultCode == Activity.RESULT_OK) {
            ((CheckBoxPreference) findPreference("enable_gesture")).setChecked(true);
		} else if(requestCode == 21 && resultCode == Activity.RESULT_OK) {
            ((CheckBoxPreference) findPreference("enable_gesture")).setChecked(false);
		} else if(requestCode == 24 && resultCode == Activity.RESULT_OK){
            ((MainActivity) getActivity()).onLockerDisabled();
        } else if(requestCode == 100 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runs only for request 100 on Marshmallow and later, where canWrite is available.
            if(Settings.System.canWrite(getActivity())) {
                InterceptablePreference preference =
                        (InterceptablePreference) findPreference("screen_off_timeout");
                // With permission granted, the click that was intercepted is replayed.
                preference.onClick();
            } else {
                DimensionUtils.showToast("Failed to change screen off timeout", getActivity());
            }
        }
	}

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        // The locker item is taken over only when gestures are on, to verify in state 24;
        // otherwise the base class handles it.
        if(item.getItemId() == R.id.enable_locker) {
            if(MainActivity.isGestureEnabled(getActivity())) {
                openGestureDialog(24);
                drawer.closeDrawers();
                return true;
            }
        }
        return super.onNavigationItemSelected(item);
    }

    @Override
    public final boolean shouldIntercept() {
        // Below Marshmallow no write permission is needed, so there is nothing to intercept.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return !Settings.System.canWrite(getContext());
        } else {
            return false;
        }
    }
}
