package com.synetro.android.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A cluster being created: the name and invitees chosen so far, and the cluster once the server
 * has created it.
 */
public class NewCluster implements Serializable {

    private static final long serialVersionUID = 1L;

    private String clusterName;
    private ArrayList<Contact> invitedContacts;
    private Cluster cluster;

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public ArrayList<Contact> getInvitedContacts() {
        return invitedContacts;
    }

    public void setInvitedContacts(ArrayList<Contact> invitedContacts) {
        this.invitedContacts = invitedContacts;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }
}
