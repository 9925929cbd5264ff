package com.synetro.android.api;

import com.synetro.android.responses.PhotoDetailResponse;

/** Deletes one's own comment: a PhotoDetailResponse with the post as it now is. */
public class DeleteCommentRequest extends ApiRequest {

    public DeleteCommentRequest(String postId, String commentId) {
        super("posts/" + postId + "/comments/" + commentId + "/delete", PhotoDetailResponse.class);
    }
}
