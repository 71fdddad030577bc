/*
 * Writes debug messages to Android's log under one fixed tag.
 */
package one.widebox.eas.components;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "eas";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
