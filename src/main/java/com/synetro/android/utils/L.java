package com.synetro.android.utils;

import android.util.Log;

/**
 * Log helper: the parts of a message are joined with spaces under one tag.
 */
public class L {

    private static final String TAG = "Synetro";

    public static void i(Object... parts) {
        Log.i(TAG, join(parts));
    }

    public static void e(Object... parts) {
        Log.e(TAG, join(parts));
    }

    /**
     * Pairs of name and value as "name=value, name=value".
     */
    public static String string(Object... namesAndValues) {
        StringBuilder builder = new StringBuilder("{");
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(namesAndValues[i]).append('=').append(namesAndValues[i + 1]);
        }
        return builder.append('}').toString();
    }

    private static String join(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(part);
        }
        return builder.toString();
    }
}
