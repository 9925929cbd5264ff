package com.synetro.android.api;

import com.synetro.android.responses.EditEmailResponse;

/** Makes one of the user's addresses the primary one: an EditEmailResponse with them all. */
public class SetPrimaryEmailRequest extends ApiRequest {

    public SetPrimaryEmailRequest(String email) {
        super("me/emails/primary", EditEmailResponse.class);
        param("email", email);
    }
}
