package com.synetro.android.api;

import com.synetro.android.responses.CommentsFavoritesResponse;

/** A post's comments and favourites: a CommentsFavoritesResponse. */
public class GetCommentsFavoritesRequest extends ApiRequest {

    public GetCommentsFavoritesRequest(String postId) {
        super("posts/" + postId + "/comments", CommentsFavoritesResponse.class);
    }
}
