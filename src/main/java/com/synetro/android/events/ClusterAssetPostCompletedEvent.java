package com.synetro.android.events;

/**
 * An upload set was posted to the cluster.
 */
public class ClusterAssetPostCompletedEvent {

    private String clusterId;

    public ClusterAssetPostCompletedEvent(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getClusterId() {
        return clusterId;
    }
}
