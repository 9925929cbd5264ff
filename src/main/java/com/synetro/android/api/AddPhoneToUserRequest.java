package com.synetro.android.api;

import com.synetro.android.responses.AddPhoneResponse;

/** Adds the number with the code texted to it: an AddPhoneResponse. */
public class AddPhoneToUserRequest extends ApiRequest {

    public AddPhoneToUserRequest(String phoneNumber, String code) {
        super("me/phones", AddPhoneResponse.class);
        param("phoneNumber", phoneNumber);
        param("code", code);
    }
}
