package com.synetro.android.events;

/**
 * The cluster's tab bar should hide (true) or show (false).
 */
public class NavigationHideEvent {

    private boolean hide;

    public NavigationHideEvent(boolean hide) {
        this.hide = hide;
    }

    public boolean getHide() {
        return hide;
    }
}
