package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One phone number of the signed-in user: as stored (E.164) and as shown.
 */
public class ClusterPhone {

    @JsonProperty("phoneNumber")
    private String phoneNumber;

    @JsonProperty("prettyPhoneNumber")
    private String prettyPhoneNumber;

    @JsonProperty("primary")
    private boolean primary;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPrettyPhoneNumber() {
        return prettyPhoneNumber;
    }

    public boolean isPrimary() {
        return primary;
    }
}
