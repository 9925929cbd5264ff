package com.synetro.android.events;

/**
 * The cluster list's action bar should be drawn again.
 */
public class UpdateClustersListActionbarEvent {
}
