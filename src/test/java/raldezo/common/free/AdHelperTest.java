/*
 * Runs the main screen with the locker enabled, LockerService listed as an accessibility service
 * and overlay drawing granted. It then takes the banner that each screen adds last to its root. A
 * shadow replaces AdView's loadAd, pause, resume and destroy, so each call is only logged per
 * banner and no ad is requested. The test fires onAdLoaded itself to make the banner appear. It
 * then runs the activity through pause, resume, pause, stop and destroy to see which calls reach
 * each banner.
 */
package raldezo.common.free;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.utils.prefs.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import raldezo.common.LockerService;
import raldezo.common.R;
import raldezo.common.utils.AppPreferences;
import raldezo.gesture.common.MainActivity;
import raldezo.gesture.common.settings.SettingsFragment;
import raldezo.gesture.common.settings.SoundSettingsFragment;

/** The banners of the settings drawer and the sound settings (free build: R.bool.pro is false). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.ads", shadows = AdHelperTest.BannerCalls.class)
public class AdHelperTest {
    /** Records what each banner is asked to do; a load stays pending until the test completes it. */
    @Implements(AdView.class)
    public static class BannerCalls extends ShadowView {
        /**
         * Static, so the log outlives the shadow instances. It is keyed by the real AdView, so the
         * two banners keep separate logs.
         */
        static final Map<View, String> calls = new HashMap<>();
        @RealObject AdView banner;

        private void record(String call) {
            // merge starts an entry on the first call and appends after that, each call followed
            // by ';'. For example, load then resume gives "load;resume;".
            calls.merge(banner, call + ";", String::concat);
        }

        /**
         * Only logs, so the load stays pending until the test fires onAdLoaded.
         */
        @Implementation protected void loadAd(AdRequest request) { record("load"); }
        @Implementation protected void pause() { record("pause"); }
        @Implementation protected void resume() { record("resume"); }
        @Implementation protected void destroy() { record("destroy"); }
    }

    private static AdView loadedBanner(Fragment screen) {
        ViewGroup root = (ViewGroup) screen.getView().findViewById(R.id.root);
        // The banner must be the last child of R.id.root, because it is found by position.
        AdView banner = (AdView) root.getChildAt(root.getChildCount() - 1);
        assertEquals(View.GONE, banner.getVisibility());
        ((AdListener) ReflectionHelpers.getField(banner, "listener")).onAdLoaded();
        // onAdLoaded is taken from the banner's listener field and fired by hand to finish the
        // pending load, which must make the banner VISIBLE.
        assertEquals(View.VISIBLE, banner.getVisibility());
        return banner;
    }

    @Test
    public void drawerAndSoundSettingsShowABannerOnceLoadedThatFollowsTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.putInt(app, "misc", "ai", 1);
        AppPreferences.setLockerEnabled(app, true);
        // With the service listed and overlays allowed, the test expects SettingsFragment in
        // android.R.id.content after launch.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, LockerService.class).flattenToString());
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs the posted fragment transaction, so findFragmentById can see the fragment.
        ShadowLooper.idleMainLooper();
        SettingsFragment settings = (SettingsFragment) main.get().getFragmentManager().findFragmentById(android.R.id.content);
        AdView drawer = loadedBanner(settings);

        // The click replaces the content fragment with SoundSettingsFragment, which loads a banner
        // of its own.
        settings.findPreference("sound").performClick(settings.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
        AdView sound = loadedBanner((SoundSettingsFragment) main.get().getFragmentManager().findFragmentById(android.R.id.content));
        // The drawer banner's resume, pause and destroy all happen before this lifecycle run: it
        // is shown and then replaced by the sound screen. The sound banner follows the activity:
        // resume when shown, then pause, resume and pause from this line, and destroy at the end,
        // while stop logs nothing.
        main.pause().resume().pause().stop().destroy();
        assertEquals("load;resume;pause;destroy;", BannerCalls.calls.get(drawer));
        assertEquals("load;resume;pause;resume;pause;destroy;", BannerCalls.calls.get(sound));
    }
}
