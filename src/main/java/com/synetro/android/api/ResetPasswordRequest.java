package com.synetro.android.api;

/** Asks for the password-reset mail to be sent to the address. */
public class ResetPasswordRequest extends ApiRequest {

    public ResetPasswordRequest(String email) {
        super("password-resets", null);
        param("email", email);
    }
}
