package com.synetro.android.events;

/**
 * The kind of the cluster being created was picked (a key of Utils.clusterTypesMap).
 */
public class AttachCreateClusterTypeSelectedEvent {

    private String type;

    public AttachCreateClusterTypeSelectedEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
