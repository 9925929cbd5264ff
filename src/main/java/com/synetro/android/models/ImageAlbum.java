package com.synetro.android.models;

import java.io.Serializable;

/**
 * A folder ("bucket") of photos on the device, offered in the album picker. imageId is the
 * MediaStore id of the photo that stands for the album.
 */
public class ImageAlbum implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bucketName;
    private int imageId;
    private int imageCount;

    public ImageAlbum(String bucketName, int imageId, int imageCount) {
        this.bucketName = bucketName;
        this.imageId = imageId;
        this.imageCount = imageCount;
    }

    public String getBucketName() {
        return bucketName;
    }

    public int getImageCount() {
        return imageCount;
    }
}
