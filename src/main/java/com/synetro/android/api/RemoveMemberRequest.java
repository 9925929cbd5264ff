package com.synetro.android.api;

/** Removes a member (by user id) or an invitation (by invitation id) from a space. */
public class RemoveMemberRequest extends ApiRequest {

    public RemoveMemberRequest(String clusterId, String userId, String invitationId) {
        super("spaces/" + clusterId + "/members/remove", null);
        param("userId", userId);
        param("invitationId", invitationId);
    }
}
