package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * URLs of a user's avatar in two sizes (JSON object "avatarUrls"). Either may be null when the
 * user has no avatar.
 */
public class AvatarUrl implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("small")
    private String small;

    @JsonProperty("large")
    private String large;

    public String getSmall() {
        return small;
    }

    public String getLarge() {
        return large;
    }

    public void setLarge(String large) {
        this.large = large;
    }
}
