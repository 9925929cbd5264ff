package com.synetro.android.events;

/**
 * The screen's orientation should be locked (true) or follow the device again (false).
 */
public class LockOrientationEvent {

    private boolean shouldLock;

    public LockOrientationEvent(boolean shouldLock) {
        this.shouldLock = shouldLock;
    }

    public boolean isShouldLock() {
        return shouldLock;
    }
}
