/*
 * Builds the favorite call for one post, with no reply class.
 */
package com.synetro.android.api;

/** Favourites a post. */
public class FavoritePhotoRequest extends ApiRequest {

    public FavoritePhotoRequest(String postId) {
        super("posts/" + postId + "/favorite", null);
    }
}
