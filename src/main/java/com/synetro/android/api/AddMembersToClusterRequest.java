package com.synetro.android.api;

import com.synetro.android.models.Contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Invites people to a space: app users (also a user whose request to join is allowed), Facebook friends
 * on the app, e-mail addresses and phone numbers. Pending invitations wait until AddPendingMembersRequest
 * sends them.
 */
public class AddMembersToClusterRequest extends ApiRequest {

    public AddMembersToClusterRequest(String clusterId, ArrayList<Contact> contacts, String invitationMessage, boolean isPending) {
        super("spaces/" + clusterId + "/members", null);
        List<Map<String, String>> people = new ArrayList<>();
        for (Contact contact : contacts) {
            Map<String, String> person = new LinkedHashMap<>();
            person.put("name", contact.getName());
            person.put("email", contact.getEmailAddress());
            person.put("phone", contact.getPhoneNumber());
            person.put("userId", contact.getClusterUserId());
            person.put("facebookId", contact.getFacebookId());
            people.add(person);
        }
        param("contacts", people);
        param("invitationMessage", invitationMessage);
        param("pending", isPending);
    }

    /** While a space is being created: the invitations wait, pending, until the "invite now" prompt sends them. */
    public AddMembersToClusterRequest(String clusterId, ArrayList<Contact> contacts) {
        this(clusterId, contacts, null, true);
    }
}
