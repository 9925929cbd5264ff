/*
 * Jackson fills the four URL strings from JSON fields of the same names; with getters only, the
 * values come from deserialization alone, and a size absent from the JSON stays null.
 */
package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * URLs of one posted photo, from the smallest to the original (ClusterPost's JSON object
 * "imageUrls").
 */
public class ImageUrls implements Serializable {

    /**
     * A fixed id keeps earlier serialized copies readable as long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    @JsonProperty("thumbnail")
    private String thumbnail;

    @JsonProperty("medium")
    private String medium;

    @JsonProperty("fullscreen")
    private String fullscreen;

    @JsonProperty("fullsize")
    private String fullsize;

    public String getThumbnail() {
        return thumbnail;
    }

    public String getMedium() {
        return medium;
    }

    public String getFullscreen() {
        return fullscreen;
    }

    public String getFullsize() {
        return fullsize;
    }
}
