package com.synetro.android.events;

/**
 * The choice made in the dialog shown after a cluster is created or photos are posted, with the
 * message to send along when the invitations are sent.
 */
public class SendInvitationsEvent {

    public enum SEND_INVITATIONS_ACTION {INVITE_MORE_MEMBERS, ADD_MORE_PHOTOS, SEND_INVITATIONS, DISMISSED}

    private SEND_INVITATIONS_ACTION action;
    private String invitationMessage;

    public SendInvitationsEvent(SEND_INVITATIONS_ACTION action) {
        this.action = action;
    }

    public SendInvitationsEvent(SEND_INVITATIONS_ACTION action, String invitationMessage) {
        this.action = action;
        this.invitationMessage = invitationMessage;
    }

    public SEND_INVITATIONS_ACTION getAction() {
        return action;
    }

    public String getInvitationMessage() {
        return invitationMessage;
    }
}
