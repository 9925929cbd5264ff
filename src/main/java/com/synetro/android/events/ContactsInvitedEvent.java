/*
 * Reports what the invite screen produced, in one of three shapes chosen by constructor: a bare
 * contact list, a full invitation with message and flags, or a skip that carries no contacts. Any
 * field a constructor does not set keeps its Java default, null or false.
 */
package com.synetro.android.events;

import com.synetro.android.models.Contact;

import java.util.ArrayList;

/**
 * People were picked to invite, for a cluster being created or the current one. arePendingMembers
 * is true when they are only proposed, for an admin to approve.
 */
public class ContactsInvitedEvent {

    private ArrayList<Contact> invitedContacts;
    private String invitationMessage;
    private boolean creatingCluster;
    private boolean arePendingMembers;
    private boolean choseToSkip;

    /**
     * Only the contacts are set here; the message is null and all three flags are false, so these
     * invitees are neither pending nor for a cluster being created.
     */
    public ContactsInvitedEvent(ArrayList<Contact> invitedContacts) {
        this.invitedContacts = invitedContacts;
    }

    public ContactsInvitedEvent(ArrayList<Contact> invitedContacts, String invitationMessage, boolean creatingCluster, boolean arePendingMembers) {
        this.invitedContacts = invitedContacts;
        this.invitationMessage = invitationMessage;
        this.creatingCluster = creatingCluster;
        this.arePendingMembers = arePendingMembers;
    }

    /**
     * No contacts are set here, so getInvitedContacts returns null rather than an empty list and
     * must be null-checked before it is iterated.
     */
    public ContactsInvitedEvent(boolean creatingCluster, boolean choseToSkip) {
        this.creatingCluster = creatingCluster;
        this.choseToSkip = choseToSkip;
    }

    public ArrayList<Contact> getInvitedContacts() {
        return invitedContacts;
    }

    public String getInvitationMessage() {
        return invitationMessage;
    }

    public boolean isCreatingCluster() {
        return creatingCluster;
    }

    public boolean isArePendingMembers() {
        return arePendingMembers;
    }

    public boolean isChoseToSkip() {
        return choseToSkip;
    }
}
