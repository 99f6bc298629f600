package raldezo.signature;

import static org.junit.Assert.*;

import android.app.Application;

import com.utils.prefs.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import raldezo.common.utils.PackageVerifier;

/** The app's start: Robolectric creates SignatureApp from the manifest, as the system does. */
@RunWith(RobolectricTestRunner.class)
public class SignatureAppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int versionCode() throws Exception {
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    @Test
    public void startStartsTheStandInsStoresTheVersionAndMarksTheTamperCheck() throws Exception {
        assertTrue(app instanceof SignatureApp);
        assertFalse(ShadowLog.getLogsForTag("EventReporter").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("ErrorReporter").isEmpty());
        assertEquals(versionCode(), PreferenceHelper.getInt(app, "misc", "av", -1));
        assertEquals(1L, PreferenceHelper.getLong(app, "misc", "prt"));
    }

    @Test
    public void theTamperCheckRunsAgainOnlyForANewerVersion() throws Exception {
        assertTrue(PackageVerifier.isTampered(app)); // the placeholder pn names no package
        PreferenceHelper.remove(app, "misc", "prt");
        app.onCreate(); // same version: no check, the cleared mark stays cleared
        assertEquals(0L, PreferenceHelper.getLong(app, "misc", "prt"));

        PreferenceHelper.putInt(app, "misc", "av", versionCode() - 1);
        app.onCreate(); // an update: the version is stored and the check marks again
        assertEquals(versionCode(), PreferenceHelper.getInt(app, "misc", "av", -1));
        assertEquals(1L, PreferenceHelper.getLong(app, "misc", "prt"));
    }
}
