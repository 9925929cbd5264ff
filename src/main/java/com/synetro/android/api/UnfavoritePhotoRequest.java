package com.synetro.android.api;

/** Takes one's favourite off a post. */
public class UnfavoritePhotoRequest extends ApiRequest {

    public UnfavoritePhotoRequest(String postId) {
        super("posts/" + postId + "/unfavorite", null);
    }
}
