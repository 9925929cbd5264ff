/*
 * Event object that carries a list of cluster members together with an attached-directly flag;
 * both can be read and replaced through accessors after construction.
 */
package com.synetro.android.events;

import com.synetro.android.models.ClusterMember;

import java.util.ArrayList;

public class AttachAddMembersFragmentEvent {

    /**
     * The reference passed in is kept, not copied, so changes the poster makes to the list show
     * through getClusterMembers.
     */
    private ArrayList<ClusterMember> clusterMembers;

    /**
     * True when the fragment is attached directly rather than from another screen.
     */
    public boolean isAttachedDirectly() {
        return attachedDirectly;
    }

    public void setAttachedDirectly(boolean attachedDirectly) {
        this.attachedDirectly = attachedDirectly;
    }

    /**
     * Backs isAttachedDirectly and setAttachedDirectly above; the constructor sets it together
     * with the member list.
     */
    private boolean attachedDirectly;

    public AttachAddMembersFragmentEvent(ArrayList<ClusterMember> clusterMembers, boolean attachedDirectly) {
        this.clusterMembers = clusterMembers;
        this.attachedDirectly = attachedDirectly;
    }

    public ArrayList<ClusterMember> getClusterMembers() {
        return clusterMembers;
    }

    public void setClusterMembers(ArrayList<ClusterMember> clusterMembers) {
        this.clusterMembers = clusterMembers;
    }

}
