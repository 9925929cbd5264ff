package com.synetro.android.api;

/** Flags a post as unwanted. */
public class FlagPhotoRequest extends ApiRequest {

    public FlagPhotoRequest(String postId) {
        super("posts/" + postId + "/flag", null);
    }
}
