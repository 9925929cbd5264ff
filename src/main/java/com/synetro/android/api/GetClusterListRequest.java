package com.synetro.android.api;

import com.synetro.android.responses.ClusterListReponse;

/** The user's spaces, and those waiting for an e-mail address to be verified: a ClusterListReponse. */
public class GetClusterListRequest extends ApiRequest {

    public GetClusterListRequest() {
        super("spaces", ClusterListReponse.class);
    }
}
