package com.synetro.android.events;

import com.synetro.android.models.ClusterMember;

/**
 * Asks for the screen that makes a member an admin or takes that away.
 */
public class AttachPromoteDemoteMemberFragmentEvent {

    private ClusterMember clusterMember;

    public AttachPromoteDemoteMemberFragmentEvent(ClusterMember clusterMember) {
        this.clusterMember = clusterMember;
    }

    public ClusterMember getClusterMember() {
        return clusterMember;
    }
}
