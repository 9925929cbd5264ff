package com.synetro.android.api;

/** Takes one's flag off a post. */
public class UnflagPhotoRequest extends ApiRequest {

    public UnflagPhotoRequest(String postId) {
        super("posts/" + postId + "/unflag", null);
    }
}
