package com.synetro.android.api;

/** Asks the admins of a space the user is not a member of to let them in. */
public class RequestClusterAccessRequest extends ApiRequest {

    public RequestClusterAccessRequest(String clusterId) {
        super("spaces/" + clusterId + "/membership-requests", null);
    }
}
