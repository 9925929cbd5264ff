package com.synetro.android.api;

import com.synetro.android.responses.EditEmailResponse;

/** Removes one of the user's addresses: an EditEmailResponse with those left. */
public class DeleteEmailRequest extends ApiRequest {

    public DeleteEmailRequest(String email) {
        super("me/emails/delete", EditEmailResponse.class);
        param("email", email);
    }
}
