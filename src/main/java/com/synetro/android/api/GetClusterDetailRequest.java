package com.synetro.android.api;

import com.synetro.android.responses.ClusterDetailResponse;

/** A space with its members and open requests to join: a ClusterDetailResponse. */
public class GetClusterDetailRequest extends ApiRequest {

    public GetClusterDetailRequest(String clusterId) {
        super("spaces/" + clusterId, ClusterDetailResponse.class);
    }
}
