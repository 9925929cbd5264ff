package com.synetro.android.events;

/**
 * The photo lists scrolled: hide is true when scrolling down into the content.
 */
public class ChangeNavigationVisibilityEvent {

    private boolean hide;

    public ChangeNavigationVisibilityEvent(boolean hide) {
        this.hide = hide;
    }

    public boolean getHide() {
        return hide;
    }
}
