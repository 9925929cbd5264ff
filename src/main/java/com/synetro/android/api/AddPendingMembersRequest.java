package com.synetro.android.api;

/** Sends a space's pending invitations, with the inviter's message. */
public class AddPendingMembersRequest extends ApiRequest {

    public AddPendingMembersRequest(String clusterId, String invitationMessage) {
        super("spaces/" + clusterId + "/invitations/send", null);
        param("invitationMessage", invitationMessage);
    }
}
