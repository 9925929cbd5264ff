package com.synetro.android.events;

/**
 * An album was picked in the album picker; its photos are shown next.
 */
public class AlbumSelectedEvent {

    private String bucketName;

    public AlbumSelectedEvent(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }
}
