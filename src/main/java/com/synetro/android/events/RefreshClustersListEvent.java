package com.synetro.android.events;

/**
 * The list of clusters should be fetched again.
 */
public class RefreshClustersListEvent {
}
