/*
 * Holds a width and height in pixels, built in code with both values or filled by Jackson from the
 * "width" and "height" keys.
 */
package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A width and height in pixels.
 */
public class Size implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("width")
    private int width;

    @JsonProperty("height")
    private int height;

    /**
     * Jackson needs this empty constructor, and a key missing from the JSON leaves that side at 0.
     */
    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
