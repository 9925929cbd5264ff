package com.synetro.android.api;

import com.synetro.android.responses.EditPhoneResponse;

/** Removes one of the user's numbers: an EditPhoneResponse with those left. */
public class DeletePhoneRequest extends ApiRequest {

    public DeletePhoneRequest(String phoneNumber) {
        super("me/phones/delete", EditPhoneResponse.class);
        param("phoneNumber", phoneNumber);
    }
}
