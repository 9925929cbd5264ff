package com.synetro.android.api;

import com.synetro.android.responses.ClusterFeedResponse;

/** A space's activity as HTML, with the posts and people it links to: a ClusterFeedResponse. */
public class GetClusterFeedRequest extends ApiRequest {

    public GetClusterFeedRequest(String clusterId) {
        super("spaces/" + clusterId + "/feed", ClusterFeedResponse.class);
    }
}
