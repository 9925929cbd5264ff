package com.synetro.android.events;

/**
 * The cluster's toolbar should show (true) or hide (false).
 */
public class ChangeToolbarVisibilityEvent {

    private boolean visible;

    public ChangeToolbarVisibilityEvent(boolean visible) {
        this.visible = visible;
    }
}
