package com.synetro.android.events;

import com.synetro.android.models.VideoInformation;

/**
 * A video was picked (and trimmed if needed) to post.
 */
public class VideoSelectedEvent {

    private VideoInformation videoInformation;

    public VideoSelectedEvent(VideoInformation videoInformation) {
        this.videoInformation = videoInformation;
    }

    public VideoInformation getVideoInformation() {
        return videoInformation;
    }
}
