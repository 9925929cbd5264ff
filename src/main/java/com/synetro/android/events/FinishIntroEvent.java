package com.synetro.android.events;

/**
 * The user signed in, so the intro screen under the signed-in screens closes.
 */
public class FinishIntroEvent {
}
