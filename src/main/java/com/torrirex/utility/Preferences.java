package com.torrirex.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings in one SharedPreferences file.
 */
public class Preferences {
    private static final String PREFERENCES_NAME = "torrirex_prefs";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "N/A". Storing null removes the key, so it reads as "N/A" too.
     */
    public static String getStringPreference(Context context, String key) {
        return getPreferences(context).getString(key, "N/A");
    }

    public static void setStringPreference(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
