package com.synetro.android.events;

/**
 * The menu of things to post should close.
 */
public class ClosePostOptionsEvent {
}
