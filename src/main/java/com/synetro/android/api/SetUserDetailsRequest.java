package com.synetro.android.api;

import com.synetro.android.models.ClusterSettings;
import com.synetro.android.responses.UserDetailsResponse;

/**
 * Changes the user's names and notification settings; a null one stays as it is. The reply is a
 * UserDetailsResponse with the user as saved.
 */
public class SetUserDetailsRequest extends ApiRequest {

    /** avatarAssetId: no caller sets one, and nothing is sent for it; a profile photo goes with its upload. */
    public SetUserDetailsRequest(String firstName, String lastName, String avatarAssetId, ClusterSettings settings) {
        super("me", UserDetailsResponse.class);
        param("firstName", firstName);
        param("lastName", lastName);
        param("settings", settings);
    }
}
