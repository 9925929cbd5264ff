package com.synetro.android.events;

/**
 * The signed-in user changed, so screens showing them redraw.
 */
public class RefreshProfileEvent {
}
