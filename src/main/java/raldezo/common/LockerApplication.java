/*
 * On each start this turns on event and error reporting. It then acts only when the installed
 * versionCode is greater than the one stored under misc/av, which defaults to -1, so a first run
 * always passes. In that case it stores the new version and sets or removes misc/prt according to
 * PackageVerifier.isTampered. Pro builds installed by any installer other than the one named are
 * marked without running the check.
 */
package raldezo.common;

import android.app.Application;

import com.analytics.events.EventReporter;
import com.crash.report.ErrorReporter;
import com.utils.prefs.PreferenceHelper;

import raldezo.common.utils.PackageVerifier;

public abstract class LockerApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		String appKey = getString(R.string.flurry);
		EventReporter.start(this, appKey);
		ErrorReporter.start(this);

		try {
			int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			int savedVersion = PreferenceHelper.getInt(this, "misc", "av", -1);
			if (version > savedVersion) {
				PreferenceHelper.putInt(this, "misc", "av", version);
				boolean isCracked = true;
				if (getResources().getBoolean(R.bool.pro)) {
					// builds not installed from Play stay marked
					if ("com.android.vending".equals(getPackageManager().getInstallerPackageName(getPackageName())))
						isCracked = PackageVerifier.isTampered(this);
				} else
					isCracked = PackageVerifier.isTampered(this);
				if (isCracked)
					PreferenceHelper.putLong(this, "misc", "prt", 1L);
				else
					PreferenceHelper.remove(this, "misc", "prt");
			}
		} catch (Exception ignored) { }
	}

}
