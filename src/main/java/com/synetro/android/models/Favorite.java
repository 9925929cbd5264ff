package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One user's favorite of a post.
 */
public class Favorite {

    @JsonProperty("userId")
    private String userId;

    public String getUserId() {
        return userId;
    }
}
