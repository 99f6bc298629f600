package com.utils.storage;

import android.content.Context;

import java.io.File;

/**
 * Files of the app's private files directory, by name.
 */
public final class FileLocations {

    public static File getFile(String name, Context context) {
        return new File(context.getFilesDir(), name);
    }

    public static void delete(String name, Context context) {
        getFile(name, context).delete();
    }
}
