/*
 * True for null or zero-length strings; whitespace alone counts as not empty.
 */
package com.synetro.android.utils;

public class StringUtils {

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
