package com.synetro.android.events;

import com.synetro.android.models.PhotoInformation;

import java.util.TreeSet;

/**
 * Photos were picked in the gallery to post, in the order of PhotoInformation.
 */
public class PhotosSelectedEvent {

    private TreeSet<PhotoInformation> selectedPhotos;

    public PhotosSelectedEvent(TreeSet<PhotoInformation> selectedPhotos) {
        this.selectedPhotos = selectedPhotos;
    }

    public TreeSet<PhotoInformation> getSelectedPhotos() {
        return selectedPhotos;
    }
}
