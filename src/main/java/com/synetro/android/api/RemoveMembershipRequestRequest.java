package com.synetro.android.api;

/** Declines a request to join a space. */
public class RemoveMembershipRequestRequest extends ApiRequest {

    public RemoveMembershipRequestRequest(String clusterId, String membershipRequestId) {
        super("spaces/" + clusterId + "/membership-requests/remove", null);
        param("membershipRequestId", membershipRequestId);
    }
}
