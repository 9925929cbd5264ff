package com.synetro.android.events;

/**
 * A post's comments or favorites changed, so the post is fetched again.
 */
public class ReloadPhotoInformationEvent {
}
