package com.synetro.android.events;

/**
 * A posting screen opened or closed: hide is true while it is open.
 */
public class ChangeTabsVisibilityEvent {

    private boolean hide;

    public ChangeTabsVisibilityEvent(boolean hide) {
        this.hide = hide;
    }
}
