package com.synetro.android.events;

/**
 * The toolbar should hide (true) or show (false).
 */
public class ChangeToolbarVisibilityEvent {

    private boolean hide;

    public ChangeToolbarVisibilityEvent(boolean hide) {
        this.hide = hide;
    }

    public boolean getHide() {
        return hide;
    }
}
