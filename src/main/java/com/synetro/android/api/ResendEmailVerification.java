package com.synetro.android.api;

/** Sends the verification mail again to each of the user's unverified addresses. */
public class ResendEmailVerification extends ApiRequest {

    public ResendEmailVerification() {
        super("me/emails/verification", null);
    }
}
