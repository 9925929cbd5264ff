package com.synetro.android.api;

import com.synetro.android.responses.AddEmailResponse;

/** Adds an address, which the backend then asks to verify: an AddEmailResponse. */
public class AddEmailToUserRequest extends ApiRequest {

    public AddEmailToUserRequest(String email) {
        super("me/emails", AddEmailResponse.class);
        param("email", email);
    }
}
