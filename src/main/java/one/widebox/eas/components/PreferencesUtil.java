/*
 * Reads and writes boolean flags in one private shared-preferences file.
 */
package one.widebox.eas.components;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Booleans kept in the app's shared preferences.
 */
public class PreferencesUtil {
    private static final String NAME = "eas_preferences";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return preferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
