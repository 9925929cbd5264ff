package com.synetro.android.events;

/**
 * Asks for the first screen of creating a cluster, choosing its kind.
 */
public class AttachCreateClusterChooseFragmentEvent {

    private boolean firstCluster;

    public AttachCreateClusterChooseFragmentEvent(boolean firstCluster) {
        this.firstCluster = firstCluster;
    }

    public boolean isFirstCluster() {
        return firstCluster;
    }
}
