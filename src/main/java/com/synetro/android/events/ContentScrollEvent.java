package com.synetro.android.events;

/**
 * The feed scrolled; top is the new top of its content, in pixels.
 */
public class ContentScrollEvent {

    private int top;

    public ContentScrollEvent(int top) {
        this.top = top;
    }

    public int getTop() {
        return top;
    }
}
