package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Text shown over a post, such as a note or a caption (ClusterPost's JSON object "overlay").
 */
public class Overlay implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("text")
    private String text;

    public String getText() {
        return text;
    }
}
