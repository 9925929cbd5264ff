package com.synetro.android.models;

import java.io.Serializable;

/**
 * A photo on the device, picked in the gallery or taken with the camera, before it is uploaded.
 * Times are in seconds since the epoch. imageManagerId is the MediaStore id, 0 for a camera photo
 * and for the empty slots of the gallery grid.
 */
public class PhotoInformation implements Comparable<PhotoInformation>, Serializable {

    private static final long serialVersionUID = 1L;

    private int imageManagerId;
    private double aspectRatio;
    private String originalAssetUrl;
    private long photoTime;
    private long photoModifiedTime;
    private String mimeType;
    private Location location;
    private int originalWidth;
    private int originalHeight;
    private boolean selected;
    private boolean cameraPhoto;

    public int getImageManagerId() {
        return imageManagerId;
    }

    public void setImageManagerId(int imageManagerId) {
        this.imageManagerId = imageManagerId;
    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public String getOriginalAssetUrl() {
        return originalAssetUrl;
    }

    public void setOriginalAssetUrl(String originalAssetUrl) {
        this.originalAssetUrl = originalAssetUrl;
    }

    public long getPhotoTime() {
        return photoTime;
    }

    public void setPhotoTime(long photoTime) {
        this.photoTime = photoTime;
    }

    public long getPhotoModifiedTime() {
        return photoModifiedTime;
    }

    public void setPhotoModifiedTime(long photoModifiedTime) {
        this.photoModifiedTime = photoModifiedTime;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Size getOriginalSize() {
        return new Size(originalWidth, originalHeight);
    }

    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setCameraPhoto(boolean cameraPhoto) {
        this.cameraPhoto = cameraPhoto;
    }

    /**
     * Newest photo first, as the gallery lists them; photos taken in the same second are ordered
     * by file path. Only the same file compares equal, so a TreeSet keeps every distinct photo
     * and finds a selected one again to remove it.
     */
    @Override
    public int compareTo(PhotoInformation other) {
        if (photoTime != other.photoTime) {
            return photoTime > other.photoTime ? -1 : 1;
        }
        if (originalAssetUrl == null || other.originalAssetUrl == null) {
            return originalAssetUrl == null ? (other.originalAssetUrl == null ? 0 : 1) : -1;
        }
        return originalAssetUrl.compareTo(other.originalAssetUrl);
    }
}
