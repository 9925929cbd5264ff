package com.synetro.android.api;

/** Reminds someone invited to a space who has not come yet. */
public class NudgeUserRequest extends ApiRequest {

    public NudgeUserRequest(String clusterId, String invitationId) {
        super("spaces/" + clusterId + "/invitations/nudge", null);
        param("invitationId", invitationId);
    }
}
