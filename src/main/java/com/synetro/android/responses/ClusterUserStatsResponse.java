package com.synetro.android.responses;

import com.synetro.android.models.UserStats;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by GetClusterUserStatsRequest: one member's activity in a cluster.
 */
public class ClusterUserStatsResponse {

    @JsonProperty("stats")
    private UserStats stats;

    public UserStats getStats() {
        return stats;
    }
}
