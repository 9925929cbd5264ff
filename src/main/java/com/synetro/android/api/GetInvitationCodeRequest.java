package com.synetro.android.api;

import com.synetro.android.responses.InvitationCodeResponse;

/** A space's invitation code, by the id its Cluster gives: an InvitationCodeResponse. */
public class GetInvitationCodeRequest extends ApiRequest {

    public GetInvitationCodeRequest(String invitationCodeId) {
        super("invitation-codes", InvitationCodeResponse.class);
        param("id", invitationCodeId);
    }
}
