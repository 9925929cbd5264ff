package com.synetro.android.utils;

/**
 * How long ago a moment was, in words: "just now", "5 minutes ago", "yesterday", "3 weeks ago".
 */
public class RelativeTimeCalculator {

    private static final long MINUTE = 60;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    /**
     * @param time seconds since the epoch; a time in the future counts as now
     */
    public static String calculateRelativeTime(long time) {
        long seconds = System.currentTimeMillis() / 1000 - time;
        if (seconds < MINUTE) {
            return "just now";
        } else if (seconds < HOUR) {
            return ago(seconds / MINUTE, "minute");
        } else if (seconds < DAY) {
            return ago(seconds / HOUR, "hour");
        } else if (seconds < 2 * DAY) {
            return "yesterday";
        } else if (seconds < WEEK) {
            return ago(seconds / DAY, "day");
        } else if (seconds < MONTH) {
            return ago(seconds / WEEK, "week");
        } else if (seconds < YEAR) {
            return ago(seconds / MONTH, "month");
        }
        return ago(seconds / YEAR, "year");
    }

    private static String ago(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s") + " ago";
    }
}
