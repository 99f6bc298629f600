/*
 * Drives MainActivity from launch, where the "misc" counter "ai", the locker switch in
 * AppPreferences and two system prerequisites decide which fragment fills android.R.id.content.
 * The two prerequisites are the LockerService entry in the enabled accessibility services and the
 * overlay permission. grant() sets both, launch() builds a new activity, resume() pauses and
 * resumes the current one, and shown() reads the content fragment after idling the main looper.
 * sent() strips the package prefix from broadcast actions and clears them, so each assertion sees
 * only what was sent since the previous call; started() takes the next started activity. Settings
 * rows are clicked through the PreferenceFragment's ListView, and drawer items through the
 * NavigationView menu.
 */
package raldezo.gesture.common;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.utils.prefs.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import raldezo.common.LockerService;
import raldezo.common.bg.BackgroundActivity;
import raldezo.common.utils.AppPreferences;
import raldezo.gesture.common.editor.EditorActivity;
import raldezo.gesture.common.settings.GestureChangeFragment;
import raldezo.gesture.common.settings.GestureFragment;
import raldezo.gesture.common.settings.IntroFragment;
import raldezo.gesture.common.settings.SettingsFragment;
import raldezo.gesture.common.settings.SoundSettingsFragment;
import raldezo.material.setup.PermissionFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so resume() can pause and resume the same activity instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void clearSystem() {
        // Every test starts without the overlay permission until grant() gives it.
        ShadowSettings.setCanDrawOverlays(false);
    }

    private void grant(boolean accessibility, boolean overlay) {
        // The enabled list is colon-separated: with accessibility the locker's flattened component
        // follows a placeholder entry, and without it only the placeholder remains, so the setting
        // is never empty.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                accessibility ? "a.b/.C:" + new ComponentName(app, LockerService.class).flattenToString() : "a.b/.C");
        ShadowSettings.setCanDrawOverlays(overlay);
    }

    private MainActivity launch() {
        // setup() runs create, start, post-create, resume and visible in order.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs fragment transactions and other work posted during startup.
        ShadowLooper.idleMainLooper();
        return activity = controller.get();
    }

    /** Intro seen, both prerequisites met, locker on: the settings screen. */
    private SettingsFragment launchSettings() {
        // The value that the intro's start button writes in
        // firstRunShowsIntroThenPermissionScreen.
        PreferenceHelper.putInt(app, "misc", "ai", 1);
        AppPreferences.setLockerEnabled(app, true);
        grant(true, true);
        launch();
        return (SettingsFragment) shown();
    }

    private void resume() {
        // Pausing and resuming makes the activity recheck the prerequisites, as happens when
        // returning from a system screen; the step assertions after each resume depend on this.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    private Fragment shown() {
        ShadowLooper.idleMainLooper();
        // The fragment currently in the content frame, or null when there is none.
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void back() {
        // onBackPressed is called directly, then the looper runs the back-stack pop or finish it
        // causes.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /** The broadcasts sent since the last call, as actions without the package prefix. */
    private List<String> sent() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // For example, "<package>.action.STOP" becomes ".action.STOP".
            actions.add(intent.getAction().replace(app.getPackageName(), ""));
        }
        // Clearing here is what limits each call to broadcasts sent since the last one.
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    private Intent started() {
        // getNextStartedActivity removes the intent from the queue, so each call returns the next
        // one; if nothing was started the test fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private int step() {
        // Fails with a ClassCastException when the content fragment is not the permission screen.
        return PermissionFragment.StepState.getStep(((PermissionFragment) shown()).state);
    }

    private void clickNext() {
        activity.findViewById(R.id.next).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks a preference's row in the list, as a tap does. */
    private void click(PreferenceFragment fragment, String key) {
        // The standard list of a PreferenceFragment; its adapter may also hold items that are not
        // Preferences, hence the instanceof check.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // With a null view, performItemClick still calls the list's item-click listener,
                // which handles the preference click as a tap would.
                list.performItemClick(null, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached when no row carries the key, for example when the preference is hidden.
        fail("no preference " + key);
    }

    private void select(int itemId) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav);
        // performIdentifierAction runs the item's handler as a tap on the drawer entry would, with
        // flags 0.
        nav.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstRunShowsIntroThenPermissionScreen() {
        // The locker is switched on but the intro was never seen, so launch must switch it off and
        // send STOP.
        AppPreferences.setLockerEnabled(app, true);
        launch();
        assertTrue(shown() instanceof IntroFragment);
        assertFalse(AppPreferences.isLockerEnabled(app));
        assertEquals("[.action.STOP]", sent().toString());

        // The start button records the intro as seen and swaps in the prerequisite screen under
        // the tag "prerequisite".
        activity.findViewById(R.id.start).performClick();
        assertEquals(1, PreferenceHelper.getInt(app, "misc", "ai", 0));
        assertSame(shown(), activity.getFragmentManager().findFragmentByTag("prerequisite"));
        assertEquals(PermissionFragment.StepState.ACCESSIBILITY, step());
    }

    @Test
    public void permissionStepsOpenSystemScreensThenTurnLockerOn() {
        PreferenceHelper.putInt(app, "misc", "ai", 1);
        launch();
        assertEquals(PermissionFragment.StepState.ACCESSIBILITY, step());
        // On the accessibility step, next opens the system accessibility settings.
        clickNext();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().getAction());

        // Accessibility alone moves the screen to the overlay step once the activity resumes.
        grant(true, false);
        resume();
        assertEquals(PermissionFragment.StepState.OVERLAY, step());
        clickNext();
        Intent overlay = started();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay request targets this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        grant(true, true);
        resume();
        assertEquals(PermissionFragment.StepState.ENABLE, step());
        // Drops earlier broadcasts so only the START caused by enabling is checked.
        sent();
        clickNext();
        assertTrue(AppPreferences.isLockerEnabled(app));
        assertTrue(shown() instanceof SettingsFragment);
        assertEquals("[.action.START]", sent().toString());
    }

    @Test
    public void eachSettingOpensItsScreen() {
        // A gesture is already enabled, so change_gesture opens the gesture screen instead of
        // asking to set one.
        PreferenceHelper.putBoolean(app, "ui", "enable_gesture", true);
        SettingsFragment settings = launchSettings();
        click(settings, "change_gesture");
        // The state argument is compared as a plain number; each row passes its own value.
        assertEquals(1, shown().getArguments().getInt("state"));
        assertTrue(shown() instanceof GestureFragment);
        back();
        click(settings, "enable_gesture");
        assertEquals(21, shown().getArguments().getInt("state"));
        // The enable_gesture preference stays true while the gesture screen opened by its row is
        // shown.
        assertTrue(PreferenceHelper.getBoolean(app, "ui", "enable_gesture", false));
        back();
        click(settings, "password");
        assertTrue(shown() instanceof GestureChangeFragment);
        back();
        click(settings, "editor");
        // The editor and background rows start activities instead of fragments, so no back() is
        // needed between them.
        assertEquals(EditorActivity.class.getName(), started().getComponent().getClassName());
        click(settings, "background");
        assertEquals(BackgroundActivity.class.getName(), started().getComponent().getClassName());
        click(settings, "sound");
        assertTrue(shown() instanceof SoundSettingsFragment);
        back();
        // Back from the sound screen returns the same SettingsFragment instance, not a new one.
        assertSame(settings, shown());
        click(settings, "keypad_icon");
        // One click on keypad_icon turns the icon setting off, so it must have started on.
        assertFalse(MainActivity.isKeypadIconEnabled(app));
    }

    @Test
    public void screenOffTimeoutAsksForWriteSettingsFirst() {
        SettingsFragment settings = launchSettings();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(AppOpsManager.class);
        // With the write-settings op errored, the screen-off-timeout row asks first through the
        // "write_settings" dialog.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        click(settings, "screen_off_timeout");
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("write_settings");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent write = started();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, write.getAction());
        assertEquals("package:" + app.getPackageName(), write.getDataString());
    }

    @Test
    public void drawerLocksNowTurnsLockerOffAndOpensLinks() {
        launchSettings();
        // Discards the START sent during launch.
        sent();
        activity.findViewById(R.id.fab).performClick();
        assertEquals("[.action.LOCK_NOW]", sent().toString());

        select(R.id.rate);
        assertEquals("market://details?id=" + app.getPackageName(), started().getDataString());
        select(R.id.share);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));
        select(R.id.feedback);
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getDataString().startsWith("mailto:" + app.getString(R.string.feedback_email) + "?subject="));
        select(R.id.privacy);
        assertEquals(app.getString(R.string.privacy), started().getDataString());

        // With checkActivities on, starting an intent that no activity resolves fails, and each
        // link falls back to a toast.
        shadowOf(app).checkActivities(true);
        select(R.id.rate);
        assertEquals("Google Play is not available.", ShadowToast.getTextOfLatestToast());
        select(R.id.feedback);
        assertEquals("Email client is not available.", ShadowToast.getTextOfLatestToast());
        select(R.id.privacy);
        assertEquals("Browser is not available.", ShadowToast.getTextOfLatestToast());

        // With no gesture saved, the drawer's switch turns the locker off at once: STOP is sent
        // and the permission screen is shown.
        select(R.id.enable_locker);
        assertFalse(AppPreferences.isLockerEnabled(app));
        assertTrue(shown() instanceof PermissionFragment);
        assertEquals("[.action.STOP]", sent().toString());
    }

    @Test
    public void soundSettingsStoreWhatTheLockScreenPlays() {
        SettingsFragment settings = launchSettings();
        click(settings, "sound");
        SoundSettingsFragment sound = (SoundSettingsFragment) shown();
        assertEquals("Sound", activity.getSupportActionBar().getTitle());
        // The default lock sound is the lock_uri string resource.
        assertEquals(app.getString(R.string.lock_uri), MainActivity.getLockSound(app).toString());

        android.net.Uri picked = android.net.Uri.parse("content://media/internal/audio/media/7");
        click(sound, "lock_sound");
        Intent picker = started();
        // The picker's result stores the picked URI as the lock sound.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked, MainActivity.getLockSound(app));
        click(sound, "error_sound");
        // A result without EXTRA_RINGTONE_PICKED_URI leaves the error sound null.
        shadowOf(activity).receiveResult(started(), Activity.RESULT_OK, new Intent());
        assertNull(MainActivity.getErrorSound(app));

        // The action bar's home item leaves the sound screen for the same settings instance.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        assertSame(settings, shown());
    }

    @Test
    public void introCounterAndLockerChooseTheFirstScreen() {
        // A negative counter still shows the intro, while the values 1 and 2 both skip it.
        PreferenceHelper.putInt(app, "misc", "ai", -1);
        assertTrue(launch() != null && shown() instanceof IntroFragment);
        PreferenceHelper.putInt(app, "misc", "ai", 2);
        AppPreferences.setLockerEnabled(app, true);
        grant(true, true);
        sent();
        // Launching with the locker on and both prerequisites met shows settings and sends START.
        assertTrue(launch() != null && shown() instanceof SettingsFragment);
        assertEquals("[.action.START]", sent().toString());
        AppPreferences.setLockerEnabled(app, false);
        // With the locker off, launch shows the permission screen and sends STOP.
        assertTrue(launch() != null && shown() instanceof PermissionFragment);
        assertEquals("[.action.STOP]", sent().toString());

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class);
        // An instance that is not the task root finishes during setup without adding any fragment.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.setup();
        assertTrue(second.get().isFinishing());
        assertNull(second.get().getFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void eachMissingPrerequisiteReturnsToPermissionScreen() throws Exception {
        SettingsFragment settings = launchSettings();
        resume();
        assertSame(settings, shown());
        // With the drawer open, back closes it instead of leaving the screen.
        settings.drawer.openDrawer(GravityCompat.START, false);
        back();
        assertFalse(activity.isFinishing());
        assertSame(settings, shown());

        // Revoking accessibility sends the next resume back to the first step.
        grant(false, true);
        resume();
        assertEquals(PermissionFragment.StepState.ACCESSIBILITY, step());
        shadowOf(app).checkActivities(true);
        // Only this placeholder activity answers APPLICATION_DETAILS_SETTINGS with a package URI,
        // so with checkActivities on, next falls back to the app details screen.
        ComponentName details = new ComponentName(app, "Details");
        android.content.IntentFilter filter = new android.content.IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addDataScheme("package");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(details);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(details, filter);
        clickNext();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
        // Back from the permission screen returns to the settings fragment still under it.
        back();
        assertFalse(activity.isFinishing());
        assertSame(settings, shown());

        grant(true, false);
        resume();
        assertEquals(PermissionFragment.StepState.OVERLAY, step());
        // At the overlay step reached this way, back finishes the activity.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turningOnAgainAfterAPermissionCameBackLeavesOneSettingsScreen() {
        launchSettings();
        grant(true, false); // the overlay permission revoked in the system settings
        resume();
        assertEquals(PermissionFragment.StepState.OVERLAY, step());
        grant(true, true);
        resume();
        clickNext();
        SettingsFragment settings = (SettingsFragment) shown();
        back(); // nothing left to pop: back goes to the system, which leaves the app
        assertSame(settings, shown());
        // The content frame holds one view, so re-enabling did not stack a second settings screen.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void writeSettingsInterceptionOnAndOff() {
        SettingsFragment settings = launchSettings();
        // The write-settings op is allowed by default here, so the timeout's list dialog opens
        // directly and no "write_settings" dialog is added.
        click(settings, "screen_off_timeout");
        android.preference.ListPreference timeout = (android.preference.ListPreference) settings.findPreference("screen_off_timeout");
        assertTrue(timeout.getDialog().isShowing());
        timeout.getDialog().dismiss();
        assertNull(activity.getFragmentManager().findFragmentByTag("write_settings"));

        AppOpsManager ops = (AppOpsManager) app.getSystemService(AppOpsManager.class);
        int uid = app.getApplicationInfo().uid;
        // Both rounds start errored and ask through the dialog; when the system screen returns
        // canceled, the op is errored in the first round and allowed in the second. Only the first
        // round shows the failure toast, and the second opens the list dialog.
        for (int mode : new int[] {AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_ALLOWED}) {
            shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
            click(settings, "screen_off_timeout");
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("write_settings");
            ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, app.getPackageName(), mode);
            shadowOf(activity).receiveResult(started(), Activity.RESULT_CANCELED, null);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Failed to change screen off timeout", ShadowToast.getTextOfLatestToast());
        // One toast in total proves the allowed round showed none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(timeout.getDialog().isShowing());
    }

    @Test
    public void turningLockerOffVerifiesASavedGestureFirst() {
        PreferenceHelper.putBoolean(app, "ui", "enable_gesture", true);
        SettingsFragment settings = launchSettings();
        sent();
        // With a saved gesture, turning off first opens the gesture screen with state 24; the
        // drawer closes, the locker stays on and nothing is sent.
        select(R.id.enable_locker);
        Fragment gesture = shown();
        assertEquals(24, gesture.getArguments().getInt("state"));
        assertFalse(settings.drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(AppPreferences.isLockerEnabled(app));
        assertEquals("[]", sent().toString());

        // Plays the gesture screen reporting success to its target fragment, which then finishes
        // the turn-off.
        gesture.getTargetFragment().onActivityResult(gesture.getTargetRequestCode(), Activity.RESULT_OK, null);
        assertTrue(shown() instanceof PermissionFragment);
        assertEquals("[.action.STOP]", sent().toString());
    }
}
