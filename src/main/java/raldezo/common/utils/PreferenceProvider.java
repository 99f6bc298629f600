package raldezo.common.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

import raldezo.common.R;

/**
 * Serves shared preferences through content URIs of the form
 * content://authority/file/key/type.
 */
public class PreferenceProvider extends ContentProvider {

    private SharedPreferences getPrefs(String name) {
        return getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static MatrixCursor emptyCursor() {
        String[] columns = {
                "value"
        };
        return new MatrixCursor(columns, 1);
    }

    private static <T> MatrixCursor valueCursor(T val) {
        MatrixCursor cursor = emptyCursor();
        cursor.newRow().add(val);
        return cursor;
    }

    static Uri buildUri(Context context, String group, String key, String type) {
        return Uri.parse(String.format(Locale.US, "content://%s/%s/%s/%s",
                context.getString(R.string.mpref_authority),
                group,
                key,
                type));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> pathSegments = uri.getPathSegments();
        SharedPreferences prefs = getPrefs(pathSegments.get(0));
        String key = pathSegments.get(1);
        if (!prefs.contains(key)) {
            return 0;
        }
        prefs.edit().remove(key).commit();
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> pathSegments = uri.getPathSegments();
        SharedPreferences prefs = getPrefs(pathSegments.get(0));
        String key = pathSegments.get(1);
        if ("contains".equals(selection)) {
            return prefs.contains(key) ? emptyCursor() : null;
        }

        if (!prefs.contains(key)) {
            return null;
        }
        String dataType = pathSegments.get(2);
        MatrixCursor result = null;
        if ("str".equals(dataType)) {
            result = valueCursor(prefs.getString(key, null));
        } else if ("long".equals(dataType)) {
            result = valueCursor(prefs.getLong(key, 0));
        } else if ("bool".equals(dataType)) {
            result = valueCursor(prefs.getBoolean(key, false) ? 1L : 0L);
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> pathSegments = uri.getPathSegments();
        SharedPreferences prefs = getPrefs(pathSegments.get(0));
        String key = pathSegments.get(1);
        String dataType = pathSegments.get(2);
        if ("str".equals(dataType)) {
            prefs.edit().putString(key, values.getAsString("value")).commit();
        } else if ("long".equals(dataType)) {
            prefs.edit().putLong(key, values.getAsLong("value")).commit();
        } else if ("bool".equals(dataType)) {
            prefs.edit().putBoolean(key, values.getAsBoolean("value")).commit();
        } else {
            return 0;
        }
        return 1;
    }
}
