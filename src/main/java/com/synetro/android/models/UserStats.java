/*
 * Holds one user's counts for a cluster, filled by Jackson from the matching JSON keys. Nothing
 * here sets them, so callers can only read them.
 */
package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A user's activity in one cluster. lastVisitTime is in seconds since the epoch.
 */
public class UserStats {

    /**
     * A key missing from the JSON leaves its field at 0, which reads the same as a real zero.
     */
    @JsonProperty("lastVisitTime")
    private long lastVisitTime;

    @JsonProperty("favoritesCount")
    private int favoritesCount;

    @JsonProperty("commentsCount")
    private int commentsCount;

    @JsonProperty("viewedPhotosCount")
    private int viewedPhotosCount;

    public long getLastVisitTime() {
        return lastVisitTime;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public int getViewedPhotosCount() {
        return viewedPhotosCount;
    }
}
