package com.ixmetia.hr2vp.plugin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the game's own preferences, the file Unity keeps as PlayerPrefs.
 */
public class UnityPreferences {
    private static Context context;

    public static void setContext(Context c) {
        context = c;
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }

    public static String getPreferenceString(String key) {
        return preferences().getString(key, "");
    }

    public static void setPreferenceString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static int getPreferenceInt(String key) {
        return preferences().getInt(key, -1);
    }

    public static void setPreferenceInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }
}
