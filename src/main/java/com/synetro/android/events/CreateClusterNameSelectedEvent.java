package com.synetro.android.events;

/**
 * The name of the cluster being created was chosen.
 */
public class CreateClusterNameSelectedEvent {

    private String clusterName;

    public CreateClusterNameSelectedEvent(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getClusterName() {
        return clusterName;
    }
}
