package com.synetro.android.models;

import java.io.Serializable;

/**
 * A video on the device, picked for upload. videoData is its file path, times are in seconds
 * since the epoch, the duration is in seconds and the trim points are in milliseconds.
 */
public class VideoInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The longest side of an uploaded video, in pixels: larger videos are scaled down to it.
     */
    public static final int MAX_UPLOAD_DIMENSION = 1280;

    private String videoData;
    private String mimeType;
    private long timeTaken;
    private long timeModified;
    private int videoWidth;
    private int videoHeight;
    private Location location;
    private double videoDuration;
    private int trimStartTime;
    private int trimEndTime;

    /**
     * The size the video is uploaded at: its own size, scaled down so that its longest side is at
     * most MAX_UPLOAD_DIMENSION, keeping its shape. Both sides are even, as video encoders need.
     */
    public Size calculateFinalSize() {
        double scale = Math.min(1.0, MAX_UPLOAD_DIMENSION / (double) Math.max(1, Math.max(videoWidth, videoHeight)));
        int width = (int) Math.round(videoWidth * scale) / 2 * 2;
        int height = (int) Math.round(videoHeight * scale) / 2 * 2;
        return new Size(width, height);
    }

    public String getVideoData() {
        return videoData;
    }

    public void setVideoData(String videoData) {
        this.videoData = videoData;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getTimeTaken() {
        return timeTaken;
    }

    public void setTimeTaken(long timeTaken) {
        this.timeTaken = timeTaken;
    }

    public long getTimeModified() {
        return timeModified;
    }

    public void setTimeModified(long timeModified) {
        this.timeModified = timeModified;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public double getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(double videoDuration) {
        this.videoDuration = videoDuration;
    }

    public int getTrimStartTime() {
        return trimStartTime;
    }

    public void setTrimStartTime(int trimStartTime) {
        this.trimStartTime = trimStartTime;
    }

    public int getTrimEndTime() {
        return trimEndTime;
    }

    public void setTrimEndTime(int trimEndTime) {
        this.trimEndTime = trimEndTime;
    }
}
