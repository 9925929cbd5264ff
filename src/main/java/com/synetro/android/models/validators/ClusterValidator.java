package com.synetro.android.models.validators;

import com.synetro.android.models.Cluster;

/**
 * Questions the cluster list asks about a cluster's state for the current user.
 */
public class ClusterValidator {

    /**
     * False for a cluster the user was added to and has not opened yet.
     */
    public static boolean hasBeenVisited(Cluster cluster) {
        return cluster.getLastVisitTime() != null;
    }

    public static boolean hasUnreadUpdates(Cluster cluster) {
        return cluster.getUnreadKinds() != null && cluster.getUnreadKinds().getTotalActivityCount() > 0;
    }
}
