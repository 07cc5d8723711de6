// Stand-in for the outside SafeDK logger, written from this library's calls; replaces
// com.safedk.android.utils.Logger.
package com.safedk.android.utils;

import android.util.Log;

/**
 * Debug log of the call wrappers; writes to logcat only.
 */
public final class Logger {
    private static final String TAG = "SafeDK";

    private Logger() { }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
