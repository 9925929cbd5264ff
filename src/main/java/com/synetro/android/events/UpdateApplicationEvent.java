package com.synetro.android.events;

/**
 * A newer version of the app should be installed.
 */
public class UpdateApplicationEvent {
}
