package com.synetro.android.events;

/**
 * Asks for the screen to pick a cluster's cover photo.
 */
public class AttachChooseCoverPhotoFragmentEvent {

    private boolean attachedDirectly;

    public AttachChooseCoverPhotoFragmentEvent(boolean attachedDirectly) {
        this.attachedDirectly = attachedDirectly;
    }

    public boolean isAttachedDirectly() {
        return attachedDirectly;
    }
}
