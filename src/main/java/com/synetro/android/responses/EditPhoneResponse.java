package com.synetro.android.responses;

import com.synetro.android.models.ClusterPhone;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by SetPrimaryPhoneRequest and DeletePhoneRequest: the user's numbers after the change.
 */
public class EditPhoneResponse {

    @JsonProperty("clusterPhones")
    private ArrayList<ClusterPhone> clusterPhones;

    public ArrayList<ClusterPhone> getClusterPhones() {
        return clusterPhones;
    }
}
