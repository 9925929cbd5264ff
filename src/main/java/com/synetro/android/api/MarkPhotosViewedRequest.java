package com.synetro.android.api;

import java.util.List;

/** Marks posts as seen by the user. */
public class MarkPhotosViewedRequest extends ApiRequest {

    public MarkPhotosViewedRequest(List<String> postIds) {
        super("posts/viewed", null);
        param("postIds", postIds);
    }
}
