/*
 * Wraps the app's default shared preferences. Each call fetches them for the given context, and
 * each write opens an editor and commits it at once, so the change is stored by the time the call
 * returns.
 */
package br.com.cyrorel.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences.
 */
public class SharedPreferencesHelper {

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * @return the stored value, or null when there is none
     */
    public static String getString(Context ctx, String key) {
        return prefs(ctx).getString(key, null);
    }

    public static void setString(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).commit();
    }

    public static void remove(Context ctx, String... keys) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        for (String key : keys) {
            editor.remove(key);
        }
        // A single commit covers all the keys; when no keys are given, an empty edit is committed.
        editor.commit();
    }

    public static void removeAll(Context ctx) {
        prefs(ctx).edit().clear().commit();
    }
}
