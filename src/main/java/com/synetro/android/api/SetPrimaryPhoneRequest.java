package com.synetro.android.api;

import com.synetro.android.responses.EditPhoneResponse;

/** Makes one of the user's numbers the primary one: an EditPhoneResponse with them all. */
public class SetPrimaryPhoneRequest extends ApiRequest {

    public SetPrimaryPhoneRequest(String phoneNumber) {
        super("me/phones/primary", EditPhoneResponse.class);
        param("phoneNumber", phoneNumber);
    }
}
