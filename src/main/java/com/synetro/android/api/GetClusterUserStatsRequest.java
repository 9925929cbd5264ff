package com.synetro.android.api;

import com.synetro.android.responses.ClusterUserStatsResponse;

/** What a member has done in a space: a ClusterUserStatsResponse. */
public class GetClusterUserStatsRequest extends ApiRequest {

    public GetClusterUserStatsRequest(String clusterId, String userId) {
        super("spaces/" + clusterId + "/members/" + userId + "/stats", ClusterUserStatsResponse.class);
    }
}
