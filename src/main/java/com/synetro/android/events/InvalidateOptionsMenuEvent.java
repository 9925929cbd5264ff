package com.synetro.android.events;

/**
 * The action bar's menu should be built again.
 */
public class InvalidateOptionsMenuEvent {
}
