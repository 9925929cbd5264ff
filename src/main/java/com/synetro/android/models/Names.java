package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A user's names as the server spells them out (JSON object "names").
 */
public class Names implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("firstName")
    private String firstName;

    @JsonProperty("lastName")
    private String lastName;

    @JsonProperty("fullName")
    private String fullName;

    /**
     * The name shown where space is short, such as the first name.
     */
    @JsonProperty("shortName")
    private String shortName;

    /**
     * Shown in place of an avatar the user has not set.
     */
    @JsonProperty("initials")
    private String initials;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getInitials() {
        return initials;
    }
}
