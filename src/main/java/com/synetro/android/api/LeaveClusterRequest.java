package com.synetro.android.api;

/** Leaves a space, keeping or deleting the user's posts there. */
public class LeaveClusterRequest extends ApiRequest {

    public LeaveClusterRequest(String clusterId, boolean deletePhotos) {
        super("spaces/" + clusterId + "/leave", null);
        param("deletePhotos", deletePhotos);
    }
}
