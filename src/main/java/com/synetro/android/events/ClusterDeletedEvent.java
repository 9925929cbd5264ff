package com.synetro.android.events;

/**
 * The current cluster was deleted or left.
 */
public class ClusterDeletedEvent {
}
