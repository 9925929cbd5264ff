package com.synetro.android.events;

import com.synetro.android.models.Cluster;

/**
 * A cluster was picked in the list; first is true for the one opened by itself at start.
 */
public class ClusterSelectedEvent {

    private Cluster cluster;
    private boolean first;

    public ClusterSelectedEvent(Cluster cluster, boolean first) {
        this.cluster = cluster;
        this.first = first;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public boolean isFirst() {
        return first;
    }
}
