package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * URL of one posted video (ClusterPost's JSON object "videoUrls").
 */
public class VideoUrls implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("fullsize")
    private String fullsize;

    public String getFullsize() {
        return fullsize;
    }
}
