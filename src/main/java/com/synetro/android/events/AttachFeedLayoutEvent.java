package com.synetro.android.events;

/**
 * Asks for the feed layout of the current cluster.
 */
public class AttachFeedLayoutEvent {
}
