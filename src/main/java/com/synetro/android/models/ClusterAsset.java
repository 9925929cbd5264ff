package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An asset the server has reserved for an upload: its id, the URL the file is sent to
 * (uploaderCallback), and the size and JPEG quality (0 to 1) the file should be resized to.
 * target is null when the file is sent at its own size.
 */
public class ClusterAsset {

    @JsonProperty("id")
    private String id;

    @JsonProperty("uploaderCallback")
    private String uploaderCallback;

    @JsonProperty("target")
    private Size target;

    @JsonProperty("quality")
    private float quality;

    public String getId() {
        return id;
    }

    public String getUploaderCallback() {
        return uploaderCallback;
    }

    public Size getTarget() {
        return target;
    }

    public float getQuality() {
        return quality;
    }
}
