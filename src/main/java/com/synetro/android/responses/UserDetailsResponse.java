/*
 * Carries the signed-in user's profile in one reply. Jackson fills each annotated field from the
 * key of the same name, and each getter returns that field itself, so a caller that changes a
 * returned list changes the list this response holds.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterEmail;
import com.synetro.android.models.ClusterPhone;
import com.synetro.android.models.ClusterSettings;
import com.synetro.android.models.ClusterUser;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by GetUserDetailsRequest and SetUserDetailsRequest: the signed-in user, their addresses
 * and numbers, and their notification settings.
 */
public class UserDetailsResponse {

    @JsonProperty("user")
    private ClusterUser user;

    /**
     * The lists stay null, not empty, when the reply lacks their key, so check before iterating.
     */
    @JsonProperty("clusterEmails")
    private ArrayList<ClusterEmail> clusterEmails;

    @JsonProperty("clusterPhones")
    private ArrayList<ClusterPhone> clusterPhones;

    @JsonProperty("settings")
    private ClusterSettings settings;

    public ClusterUser getUser() {
        return user;
    }

    public ArrayList<ClusterEmail> getClusterEmails() {
        return clusterEmails;
    }

    public ArrayList<ClusterPhone> getClusterPhones() {
        return clusterPhones;
    }

    public ClusterSettings getSettings() {
        return settings;
    }
}
