package raldezo.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import raldezo.common.R;

/**
 * Utility class to check if the application package was replaced.
 */
public final class PackageVerifier {

    /**
     * Decodes a string encoded with a fixed character substitution.
     *
     * @param value
     *            Encoded string to decode.
     * @return Decoded string.
     */
    public static String decode(String value) {
        char[] identifier = new char[value.length()];
        String dummy = "RuiHyK/xOnlwpIWQ.MCB-hftSDmJscFrU8NqeAv94P3db012ZG5Y6kVTjXogazEL7";
        String original = "x3R19EWojmft8K-.Lsb2TAweIFpXHO/UJGuMDgqrB4SP5Z7Q0zkVNYvhacCinl6dy";
        for (int ii = 0; ii < value.length(); ii++) {
            int idx = original.indexOf(value.charAt(ii));
            identifier[ii] = dummy.charAt(idx);
        }
        return new String(identifier);
    }

    /**
     * Returns true if the application package is replaced or its version details are malformed.
     */
    public static boolean isTampered(Context context) {
        String identifier = context.getString(R.string.pn);
        boolean verified = !context.getPackageName().equals(decode(identifier));
        if (verified) {
            return true;
        }

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            /*
             * versionName must consist of three numeric parts.
             *
             * versionCode must be at least 70000 and end in two digits from 1 to 31,
             * preceded by two digits from 1 to 12.
             */
            if (isInvalidVersionName(info.versionName)) {
                return true;
            }
            int version = info.versionCode;
            if (version < 70000) {
                return true;
            }
            int rev = version % 100;
            if (rev == 0 || rev > 31) {
                return true;
            }
            int minor = (version - rev) / 100 % 100;
            if (minor == 0 || minor > 12) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // package info unavailable; not reported as replaced
        }
        return false;
    }

    private static boolean isInvalidVersionName(String versionName) {
        String[] parts = versionName.split("\\.");
        if (parts.length != 3) {
            return true;
        }

        try {
            for (String part : parts) {
                Integer.parseInt(part);
            }
        } catch (NumberFormatException ex) {
            return true;
        }

        return false;
    }
}
