package com.synetro.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.synetro.android.api.GetClusterPostsRequest;

/**
 * The user's own settings on this device, kept across restarts.
 */
public class Prefs {

    private static final String PREFERENCES_NAME = "prefs";
    private static final String FCM_SENT = "fcm_sent";
    private static final String SORT_MODE = "sort_mode";

    private final SharedPreferences preferences;

    public Prefs(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Whether this device's push token has been registered with the server.
     */
    public boolean getFcmSent() {
        return preferences.getBoolean(FCM_SENT, false);
    }

    public void setFcmSent(boolean fcmSent) {
        preferences.edit().putBoolean(FCM_SENT, fcmSent).apply();
    }

    /**
     * How the photo grid is sorted, newest upload first until the user picks another order.
     */
    public GetClusterPostsRequest.SortAction getSortMode() {
        return GetClusterPostsRequest.SortAction.valueOf(
                preferences.getString(SORT_MODE, GetClusterPostsRequest.SortAction.UPLOAD_TIME.name()));
    }

    public void setSortMode(GetClusterPostsRequest.SortAction sortMode) {
        preferences.edit().putString(SORT_MODE, sortMode.name()).apply();
    }
}
