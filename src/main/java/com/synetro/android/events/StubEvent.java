package com.synetro.android.events;

/**
 * An event that does nothing.
 */
public class StubEvent {
}
