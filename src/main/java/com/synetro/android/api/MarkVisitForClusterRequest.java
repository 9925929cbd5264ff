package com.synetro.android.api;

/** Records that the user has seen a space now; what is unread counts from there. */
public class MarkVisitForClusterRequest extends ApiRequest {

    public MarkVisitForClusterRequest(String clusterId) {
        super("spaces/" + clusterId + "/visits", null);
    }
}
