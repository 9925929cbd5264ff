package com.synetro.android.events;

/**
 * Asks for the profile of a user known only by id.
 */
public class AttachProfileFragmentFromUserIdEvent {

    private String userId;

    public AttachProfileFragmentFromUserIdEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
