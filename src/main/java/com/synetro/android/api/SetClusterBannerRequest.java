package com.synetro.android.api;

import com.synetro.android.responses.ClusterDetailResponse;

/** Makes a photo post the space's cover: a ClusterDetailResponse with the space as it now is. */
public class SetClusterBannerRequest extends ApiRequest {

    public SetClusterBannerRequest(String clusterId, String postId) {
        super("spaces/" + clusterId + "/banner", ClusterDetailResponse.class);
        param("postId", postId);
    }
}
