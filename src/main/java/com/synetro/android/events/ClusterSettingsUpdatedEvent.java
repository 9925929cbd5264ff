/*
 * Bundles the results of one reload of a cluster's details into a single event, so a receiver gets
 * the cluster, its member list and its permission setting strings together.
 */
package com.synetro.android.events;

import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;

import java.util.ArrayList;

/**
 * A cluster's details were loaded again: the cluster, its members and its permission settings.
 */
public class ClusterSettingsUpdatedEvent {

    private Cluster cluster;
    private ArrayList<ClusterMember> clusterMembers;
    private ArrayList<String> clusterPermissionSettings;

    /**
     * The lists are kept as the references given, not copied, so later changes to them are seen
     * through the getters.
     */
    public ClusterSettingsUpdatedEvent(Cluster cluster, ArrayList<ClusterMember> clusterMembers, ArrayList<String> clusterPermissionSettings) {
        this.cluster = cluster;
        this.clusterMembers = clusterMembers;
        this.clusterPermissionSettings = clusterPermissionSettings;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public ArrayList<ClusterMember> getClusterMembers() {
        return clusterMembers;
    }

    public ArrayList<String> getClusterPermissionSettings() {
        return clusterPermissionSettings;
    }
}
