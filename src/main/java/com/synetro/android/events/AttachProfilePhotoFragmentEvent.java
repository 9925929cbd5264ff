/*
 * Carries the person whose profile photo screen should open. Each of the two constructors sets one
 * reference and leaves the other null, and attachedDirectly is passed through unchanged.
 */
package com.synetro.android.events;

import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterUser;

/**
 * Asks for a person's profile, given as a cluster member or as a user; the other stays null.
 */
public class AttachProfilePhotoFragmentEvent {

    private ClusterMember clusterMember;
    private ClusterUser clusterUser;
    private boolean attachedDirectly;

    /**
     * Only clusterMember is set here, so getClusterUser returns null; a receiver must test which
     * getter is non-null to know which form it got.
     */
    public AttachProfilePhotoFragmentEvent(ClusterMember clusterMember, boolean attachedDirectly) {
        this.clusterMember = clusterMember;
        this.attachedDirectly = attachedDirectly;
    }

    public AttachProfilePhotoFragmentEvent(ClusterUser clusterUser, boolean attachedDirectly) {
        this.clusterUser = clusterUser;
        this.attachedDirectly = attachedDirectly;
    }

    public ClusterMember getClusterMember() {
        return clusterMember;
    }

    public ClusterUser getClusterUser() {
        return clusterUser;
    }

    public boolean isAttachedDirectly() {
        return attachedDirectly;
    }
}
