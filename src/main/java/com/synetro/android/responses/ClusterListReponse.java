package com.synetro.android.responses;

import com.synetro.android.models.Cluster;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by GetClusterListRequest: the user's clusters, and the clusters waiting for an e-mail
 * address to be verified, by that address.
 */
public class ClusterListReponse {

    @JsonProperty("clusters")
    private ArrayList<Cluster> clusters;

    @JsonProperty("unverifiedClusters")
    private LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters;

    public ArrayList<Cluster> getClusters() {
        return clusters;
    }

    public LinkedHashMap<String, ArrayList<Cluster>> getUnverifiedClusters() {
        return unverifiedClusters;
    }
}
