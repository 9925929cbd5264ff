package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A user's request to join a cluster, waiting for an admin.
 */
public class MembershipRequest {

    @JsonProperty("id")
    private String id;

    @JsonProperty("userId")
    private String userId;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }
}
