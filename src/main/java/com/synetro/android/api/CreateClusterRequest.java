package com.synetro.android.api;

import com.synetro.android.responses.CreateClusterResponse;

/** Creates a space, the user its admin: a CreateClusterResponse. */
public class CreateClusterRequest extends ApiRequest {

    public CreateClusterRequest(String clusterName) {
        super("spaces", CreateClusterResponse.class);
        param("name", clusterName);
    }
}
