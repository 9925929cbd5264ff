package com.synetro.android.events;

/**
 * The cluster's post button should hide, or show as a plus (the post options closed) or as a
 * cross (the options open).
 */
public class TogglePostButtonEvent {

    private boolean shouldHidePostButton;
    private boolean shouldShowPlusButton = true;

    public TogglePostButtonEvent(boolean shouldHidePostButton) {
        this.shouldHidePostButton = shouldHidePostButton;
    }

    public TogglePostButtonEvent(boolean shouldHidePostButton, boolean shouldShowPlusButton) {
        this.shouldHidePostButton = shouldHidePostButton;
        this.shouldShowPlusButton = shouldShowPlusButton;
    }

    public boolean isShouldHidePostButton() {
        return shouldHidePostButton;
    }

    public boolean isShouldShowPlusButton() {
        return shouldShowPlusButton;
    }
}
