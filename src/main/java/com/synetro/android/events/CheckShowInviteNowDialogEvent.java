package com.synetro.android.events;

/**
 * A screen closed after which the cluster may offer to invite people now.
 */
public class CheckShowInviteNowDialogEvent {
}
