package com.synetro.android.api;

/** Deletes a post: one's own, or any as the space's owner or an admin. */
public class DeletePhotoRequest extends ApiRequest {

    public DeletePhotoRequest(String postId) {
        super("posts/" + postId + "/delete", null);
    }
}
