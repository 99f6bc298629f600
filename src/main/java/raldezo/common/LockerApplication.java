package raldezo.common;

import android.app.Application;

import raldezo.common.utils.PackageVerifier;

public abstract class LockerApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		com.c.a.a_2.a_3 config = new com.c.a.a_2.a_3();
		String appKey = getString(R.string.flurry);
		com.c.a.a_2.a(com.c.a.a_2.a_3.a, config.b, config.c, config.d, config.e, config.f, this, appKey);
		a.a.a.a.c.a(this, new com.b.a.a_2());

		try {
			int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			int savedVersion = com.a.a.d.a(this, "misc", "av", -1);
			if (version > savedVersion) {
				com.a.a.d.b(this, "misc", "av", version);
				boolean isCracked = true;
				if (getResources().getBoolean(R.bool.pro)) {
					// builds not installed from Play stay marked
					if ("com.android.vending".equals(getPackageManager().getInstallerPackageName(getPackageName())))
						isCracked = PackageVerifier.isTampered(this);
				} else
					isCracked = PackageVerifier.isTampered(this);
				if (isCracked)
					com.a.a.d.a(this, "misc", "prt", 1L);
				else
					com.a.a.d.b(this, "misc", "prt");
			}
		} catch (Exception ignored) { }
	}

}
