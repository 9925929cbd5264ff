package com.synetro.android.events;

/**
 * The cluster detail's action bar should be drawn again.
 */
public class UpdateClusterDetailActionbarEvent {
}
