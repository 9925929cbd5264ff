/*
 * A mutable holder filled by setters and add calls: each setter replaces its field, while the
 * phone and e-mail lists only grow. The getters return the lists themselves, so a caller that
 * changes a returned list changes the contact.
 */
package com.synetro.android.models;

import java.util.ArrayList;

/**
 * One person to invite, merged from every contact source under one display name: all their phone
 * numbers and e-mail addresses (null entries included, as added).
 */
public class InvitedContact {

    private String name;
    private String facebookId;
    private String clusterUserId;
    private String photoUri;
    /**
     * Nothing is removed or de-duplicated: adding the same number twice keeps both entries, in the
     * order added.
     */
    private final ArrayList<String> phones = new ArrayList<String>();
    private final ArrayList<String> emails = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getClusterUserId() {
        return clusterUserId;
    }

    public void setClusterUserId(String clusterUserId) {
        this.clusterUserId = clusterUserId;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public ArrayList<String> getPhones() {
        return phones;
    }

    public void addPhone(String phone) {
        phones.add(phone);
    }

    public ArrayList<String> getEmails() {
        return emails;
    }

    public void addEmail(String email) {
        emails.add(email);
    }
}
