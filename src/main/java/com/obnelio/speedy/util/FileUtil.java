package com.obnelio.speedy.util;

import android.content.Context;

/**
 * Reads and writes string preferences of the file settings, such as the chosen storage.
 */
public class FileUtil {

    private static final String PREFS_NAME = "file_preferences";

    /**
     * defValue is returned when the key has never been written.
     */
    public static String readPreference(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void writePreference(Context context, String key, String value) {
        // apply() writes in the background; reads in this process see the value at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
