package com.synetro.android.responses;

import com.synetro.android.models.ClusterEmail;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by SetPrimaryEmailRequest and DeleteEmailRequest: the user's addresses after the
 * change.
 */
public class EditEmailResponse {

    @JsonProperty("clusterEmails")
    private ArrayList<ClusterEmail> clusterEmails;

    public ArrayList<ClusterEmail> getClusterEmails() {
        return clusterEmails;
    }
}
