package com.synetro.android.responses;

import com.synetro.android.models.ClusterPhone;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by AddPhoneToUserRequest: the verified number just added.
 */
public class AddPhoneResponse {

    @JsonProperty("clusterPhone")
    private ClusterPhone clusterPhone;

    public ClusterPhone getClusterPhone() {
        return clusterPhone;
    }
}
