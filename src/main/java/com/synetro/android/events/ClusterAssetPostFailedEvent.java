package com.synetro.android.events;

/**
 * An upload set could not be posted. title and message say why (empty, not null, when there is
 * nothing to tell the user); the sizes are those of the video before and after it was prepared, 0
 * for photos.
 */
public class ClusterAssetPostFailedEvent {

    private String clusterId;
    private String title;
    private String message;
    private int videoOriginalWidth;
    private int videoOriginalHeight;
    private int width;
    private int height;

    public ClusterAssetPostFailedEvent(String clusterId, String title, String message, int videoOriginalWidth, int videoOriginalHeight, int width, int height) {
        this.clusterId = clusterId;
        this.title = title;
        this.message = message;
        this.videoOriginalWidth = videoOriginalWidth;
        this.videoOriginalHeight = videoOriginalHeight;
        this.width = width;
        this.height = height;
    }

    public String getClusterId() {
        return clusterId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getVideoOriginalWidth() {
        return videoOriginalWidth;
    }

    public int getVideoOriginalHeight() {
        return videoOriginalHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
