package com.synetro.android.models;

import java.util.ArrayList;

/**
 * One row of the photo grid: its posts, laid out side by side, and the row's height in pixels.
 */
public class PhotoRowFluid {

    private final ArrayList<ClusterPost> photos;
    private final int rowHeight;

    public PhotoRowFluid(ArrayList<ClusterPost> photos, int rowHeight) {
        this.photos = photos;
        this.rowHeight = rowHeight;
    }

    public ArrayList<ClusterPost> getPhotos() {
        return photos;
    }

    public int getRowHeight() {
        return rowHeight;
    }
}
