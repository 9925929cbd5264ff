package com.synetro.android.api;

import com.synetro.android.responses.UserDetailsResponse;

/** The signed-in user, their e-mails, phones and notification settings: a UserDetailsResponse. */
public class GetUserDetailsRequest extends ApiRequest {

    public GetUserDetailsRequest() {
        super("me", UserDetailsResponse.class);
    }
}
