package com.synetro.android.events;

/**
 * The user has no cluster, so the detail shows an empty state.
 */
public class SetupEmptyClusterDetailEvent {
}
