/*
 * Wraps the one Cluster read from the reply's "cluster" key, which stays null if the key is
 * absent.
 */
package com.synetro.android.responses;

import com.synetro.android.models.Cluster;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by CreateClusterRequest: the new cluster.
 */
public class CreateClusterResponse {

    @JsonProperty("cluster")
    private Cluster cluster;

    public Cluster getCluster() {
        return cluster;
    }
}
