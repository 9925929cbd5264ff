package com.synetro.android.api;

import com.synetro.android.responses.PhotoDetailResponse;

/** One post as it now is: a PhotoDetailResponse. */
public class GetPhotoDetailRequest extends ApiRequest {

    public GetPhotoDetailRequest(String postId) {
        super("posts/" + postId, PhotoDetailResponse.class);
    }
}
