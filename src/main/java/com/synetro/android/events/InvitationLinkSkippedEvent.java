package com.synetro.android.events;

/**
 * The user went past the invitation link screen of a new cluster.
 */
public class InvitationLinkSkippedEvent {
}
