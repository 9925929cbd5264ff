/*
 * Wraps the one ClusterEmail that Jackson reads from the reply's "clusterEmail" key, which stays
 * null if the key is absent.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterEmail;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by AddEmailToUserRequest: the address just added.
 */
public class AddEmailResponse {

    @JsonProperty("clusterEmail")
    private ClusterEmail clusterEmail;

    public ClusterEmail getClusterEmail() {
        return clusterEmail;
    }
}
