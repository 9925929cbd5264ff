package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Image URLs of a cluster's cover (Cluster's JSON object "imageUrls").
 */
public class BannerImages implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("banner")
    private String banner;

    public String getBanner() {
        return banner;
    }
}
