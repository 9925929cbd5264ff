package com.synetro.android.api;

import com.synetro.android.responses.ClusterInvitationCodeResponse;

/** The space an invitation code opens: a ClusterInvitationCodeResponse; a 404 when no space has the code. */
public class GetClusterInvitationCodeRequest extends ApiRequest {

    public GetClusterInvitationCodeRequest(String invitationCode) {
        super("invitation-codes/" + invitationCode, ClusterInvitationCodeResponse.class);
    }
}
