package com.synetro.android.events;

/**
 * The user chose to take a photo to post.
 */
public class StartCameraEvent {
}
