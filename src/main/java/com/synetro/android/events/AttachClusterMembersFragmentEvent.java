package com.synetro.android.events;

/**
 * Asks for the screen of the current cluster's members.
 */
public class AttachClusterMembersFragmentEvent {

    private boolean attachedDirectly;

    public AttachClusterMembersFragmentEvent(boolean attachedDirectly) {
        this.attachedDirectly = attachedDirectly;
    }

    public boolean isAttachedDirectly() {
        return attachedDirectly;
    }
}
