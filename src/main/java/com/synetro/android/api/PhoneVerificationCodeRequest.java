package com.synetro.android.api;

/** Texts a verification code to the number, for AddPhoneToUserRequest. */
public class PhoneVerificationCodeRequest extends ApiRequest {

    public PhoneVerificationCodeRequest(String phoneNumber) {
        super("me/phones/code", null);
        param("phoneNumber", phoneNumber);
    }
}
