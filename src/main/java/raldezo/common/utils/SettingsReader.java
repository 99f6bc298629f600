package raldezo.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.crash.report.ErrorReporter;
import com.utils.prefs.PreferenceHelper;

public final class SettingsReader {

    public static String getStringPref(Context context, String group, String key) {
        String value = null;
        try {
            Uri uri = PreferenceProvider.buildUri(context, group, key, "str");
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("value"));
            }
            closeQuietly(cursor);
        } catch (Exception ex) {
            ErrorReporter.report(ex);
            value = PreferenceHelper.getString(context, group, key, null);
        }
        return value;
    }

    private static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    public static boolean getBoolPref(Context context, String group, String key) {
        boolean value = false;
        try {
            Uri uri = PreferenceProvider.buildUri(context, group, key, "bool");
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getLong(cursor.getColumnIndex("value")) != 0;
            }
            closeQuietly(cursor);
        } catch (Exception ex) {
            ErrorReporter.report(ex);
            value = PreferenceHelper.getBoolean(context, group, key, false);
        }
        return value;
    }
}
