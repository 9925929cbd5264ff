package com.synetro.android.api;

import com.synetro.android.responses.SendCommentResponse;

/** Comments on a post: a SendCommentResponse with the comment and the post as it now is. */
public class SendCommentRequest extends ApiRequest {

    public SendCommentRequest(String postId, String body) {
        super("posts/" + postId + "/comments", SendCommentResponse.class);
        param("body", body);
    }
}
