/*
 * Hosts the settings screens and offers static accessors for the "ui" preferences that the lock
 * screen reads. onCreate chooses the intro, settings or permission screen. The NavigationListener
 * callbacks swap between the settings and permission fragments and start or stop LockerService.
 * onResume pushes the permission screen onto the back stack when a prerequisite is missing.
 * Gesture, sound and animation settings go through PreferenceHelper, and enableGesture and
 * disableGesture keep the gesture flag and GestureManager's stored gesture in step.
 */
package raldezo.gesture.common;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AppCompatActivity;

import com.utils.prefs.PreferenceHelper;

import raldezo.common.LockerService;
import raldezo.common.utils.AppPreferences;
import raldezo.common.utils.OverlayPermissions;
import raldezo.gesture.setup.GestureManager;
import raldezo.gesture.common.settings.IntroFragment;
import raldezo.gesture.common.settings.SettingsFragment;
import raldezo.material.NavigationDrawerFragment;
import raldezo.material.setup.PermissionFragment;

public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationListener {
    @Override
    public final void onLockerEnabled() {
        // The content is replaced without a back-stack entry, and the service is started after the
        // commit is scheduled.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
        LockerService.sendStart(this);
    }

    @Override
    public final void onLockerDisabled() {
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PermissionFragment(), "prerequisite")
                .commit();
        LockerService.sendStop(this);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof SettingsFragment) {
            SettingsFragment settingsFragment = (SettingsFragment) fragment;
            if (settingsFragment.drawer.isDrawerOpen(GravityCompat.START)) {
                settingsFragment.drawer.closeDrawers();
                return;
            }
        } else if (fragment instanceof PermissionFragment
                && PermissionFragment.StepState.getStep(((PermissionFragment) fragment).state) != 0) {
            finish();
            return;
        }
        // An IllegalStateException from the default back handling is swallowed, so that back press
        // does nothing.
        try {
            super.onBackPressed();
        } catch (IllegalStateException ignored) {
        }
    }

    public static void setGestureColor(Context context, int color) {
        PreferenceHelper.putInt(context, "ui", "gesture_color", color);
    }

    public static void enableGesture(Context context, Gesture gesture) {
        // The flag is set before the gesture is saved. saveGesture moves the temporary library
        // file into place.
        PreferenceHelper.putBoolean(context, "ui", "enable_gesture", true);
        GestureManager.saveGesture(context, gesture);
    }

    public static boolean isGestureEnabled(Context context) {
        SharedPreferences preference = PreferenceHelper.getPreferences(context, "ui");
        return preference.getBoolean("enable_gesture", false);
    }

    public static void disableGesture(Context context) {
        // Also deletes the stored gesture and stroke-count files and resets GestureManager's
        // caches.
        PreferenceHelper.putBoolean(context, "ui", "enable_gesture", false);
        GestureManager.clearGestures(context);
    }

    public static boolean isGestureHidden(Context context) {
        return PreferenceHelper.getBoolean(context, "ui", "hide_gesture", false);
    }

    public static int getGestureColor(Context context) {
        int colorInt;
        SharedPreferences prefs = PreferenceHelper.getPreferences(context, "ui");
        // contains() is checked first, so a stored color of 0 is returned as is instead of falling
        // back to the theme color.
        boolean hasColor = prefs.contains("gesture_color");
        if (hasColor) {
            colorInt = prefs.getInt("gesture_color", 0);
        } else {
            colorInt = context.getResources().getColor(R.color.colorTheme);
        }
        return colorInt;
    }

    public static boolean isKeypadIconEnabled(Context context) {
        return PreferenceHelper.getBoolean(context, "ui", "keypad_icon", true);
    }

    public static String getUnlockAnimationName(Context context) {
        // Without a stored choice, the name comes from the default_unlock_animation string
        // resource.
        String folderName = PreferenceHelper.getString(context, "ui", "unlock_animation", null);
        if (folderName == null) {
            return context.getString(R.string.default_unlock_animation);
        } else {
            return folderName;
        }
    }

    public void onResume() {
        super.onResume();
        FragmentManager fragmentManager = getFragmentManager();
        // The permission screen is pushed only when neither the intro nor the permission screen is
        // showing. It is pushed when the accessibility service is off, overlay permission is
        // needed, or either of two manufacturer restrictions applies. It goes on the back stack.
        if ((fragmentManager.findFragmentByTag("intro") == null)
                && (fragmentManager.findFragmentByTag("prerequisite") == null)
                && ((!PermissionFragment.isAccessibilityServiceEnabled(this))
                || (OverlayPermissions.needsOverlayPermission(this))
                || (OverlayPermissions.isManufacturerRestricted(this, "xiaomi"))
                || (OverlayPermissions.isManufacturerRestricted(this, "meizu")))) {

            fragmentManager.beginTransaction()
                    .replace(android.R.id.content, new PermissionFragment(), "prerequisite")
                    .addToBackStack(null)
                    .commit();
        }
    }

    public static boolean isSoundEnabled(Context context) {
        SharedPreferences preferences = PreferenceHelper.getPreferences(context, "ui");
        return preferences.getBoolean("enable_sound", true);
    }

    /**
     * A missing preference falls back to the lock_uri resource. An empty value returns null, and
     * anything else is parsed as a Uri.
     */
    public static Uri getLockSound(Context context) {
        SharedPreferences preferences = PreferenceHelper.getPreferences(context, "ui");
        String pathUri = preferences.getString("lock_sound", null);
        if (pathUri == null) {
            pathUri = context.getString(R.string.lock_uri);
        }
        if (pathUri.equals("")) {
            return null;
        } else {
            return Uri.parse(pathUri);
        }
    }

    /**
     * Same rules as getLockSound, with unlock_uri as the fallback.
     */
    public static Uri getUnlockSound(Context context) {
        SharedPreferences preferences = PreferenceHelper.getPreferences(context, "ui");
        String sound = preferences.getString("unlock_sound", null);
        if (sound == null) {
            sound = context.getString(R.string.unlock_uri);
        }
        if (sound.equals("")) {
            return null;
        } else {
            return Uri.parse(sound);
        }
    }

    /**
     * There is no resource fallback here: a missing or empty value returns null.
     */
    public static Uri getErrorSound(Context context) {
        SharedPreferences preferences = PreferenceHelper.getPreferences(context, "ui");
        String sound = preferences.getString("error_sound", null);
        if ((sound == null) || (sound.equals(""))) {
            return null;
        }
        return Uri.parse(sound);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An instance that is not the task root finishes at once and builds no UI.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        boolean showIntro = false;
        // The intro is shown when the int stored under "ai" in "misc" is zero or less. The locker
        // is then turned off and the service stopped before the intro appears.
        if (PreferenceHelper.getInt(this, "misc", "ai", 0) <= 0) {
            showIntro = true;
        }
        if (showIntro) {
            AppPreferences.setLockerEnabled(this, false);
            LockerService.sendStop(this);
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new IntroFragment(), "intro")
                    .commit();
        } else if (AppPreferences.isLockerEnabled(this)) {
            onLockerEnabled();
        } else {
            onLockerDisabled();
        }
    }
}
