package com.synetro.android.responses;

import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterUser;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by GetClusterInvitationCodeRequest: the cluster an invitation code opens, and the user
 * who shared it.
 */
public class ClusterInvitationCodeResponse {

    @JsonProperty("cluster")
    private Cluster cluster;

    @JsonProperty("clusterUser")
    private ClusterUser clusterUser;

    public Cluster getCluster() {
        return cluster;
    }

    public ClusterUser getClusterUser() {
        return clusterUser;
    }
}
