/*
 * Holds one address with its verified and primary flags, which Jackson fills from JSON fields of
 * the same names; the class has getters only.
 */
package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One e-mail address of the signed-in user.
 */
public class ClusterEmail {

    @JsonProperty("email")
    private String email;

    @JsonProperty("verified")
    private boolean verified;

    @JsonProperty("primary")
    private boolean primary;

    public String getEmail() {
        return email;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isPrimary() {
        return primary;
    }
}
