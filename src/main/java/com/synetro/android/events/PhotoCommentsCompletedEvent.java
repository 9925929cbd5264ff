/*
 * Event pairing an upload set id with the list of comments written for its photos; both can be
 * replaced through setters.
 */
package com.synetro.android.events;

import java.util.List;

public class PhotoCommentsCompletedEvent {
    
    List<String> photoComments;
    String uploadSetId;
    
    /**
     * Arguments come id first, then comments, the reverse of the field order above.
     */
    public PhotoCommentsCompletedEvent(String uploadSetId, List<String> photoComments){
        this.photoComments = photoComments;
        this.uploadSetId = uploadSetId;
    }

    public List<String> getPhotoComments() {
        return photoComments;
    }

    public void setPhotoComments(List<String> photoComments) {
        this.photoComments = photoComments;
    }

    public String getUploadSetId() {
        return uploadSetId;
    }

    public void setUploadSetId(String uploadSetId) {
        this.uploadSetId = uploadSetId;
    }

}
