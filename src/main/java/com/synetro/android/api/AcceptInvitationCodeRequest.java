package com.synetro.android.api;

/** Joins the space an invitation code opens. */
public class AcceptInvitationCodeRequest extends ApiRequest {

    public AcceptInvitationCodeRequest(String invitationCode) {
        super("invitation-codes/" + invitationCode + "/accept", null);
    }
}
