package com.synetro.android.utils;

import android.util.Log;

import java.util.Locale;

/**
 * Notes of what the app was doing, kept in the log so that a crash report can be read against
 * them. The message is a String.format pattern filled with the arguments.
 */
public class CrashLog {

    private static final String TAG = "CrashLog";

    public static void log(String format, Object... args) {
        Log.i(TAG, String.format(Locale.US, format, args));
    }
}
