package com.synetro.android.api;

/** Makes a member of a space an admin (admin true), or an admin a plain member again. */
public class PromoteDemoteMemberRequest extends ApiRequest {

    public PromoteDemoteMemberRequest(String clusterId, String userId, boolean admin) {
        super("spaces/" + clusterId + "/admins", null);
        param("userId", userId);
        param("admin", admin);
    }
}
