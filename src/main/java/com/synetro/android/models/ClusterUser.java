/*
 * Holds a user as read from JSON: id, names, email, a Facebook id, an unverified-email flag and
 * avatar URLs. It also satisfies MinimalClusterMember, so the user maps that ClusterPost decorates
 * from hold these objects and can add them to the member lists it builds.
 */
package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class ClusterUser implements Serializable, MinimalClusterMember {

	private static final long serialVersionUID = -7438016104306321656L;

	@JsonProperty("id")
	private String id;

    @JsonProperty("names")
    private Names names;

    @JsonProperty("email")
    private String email;

    @JsonProperty("facebookId")
    private String facebookId;

    @JsonProperty("hasUnverifiedEmail")
    private boolean hasUnverifiedEmail;

    @JsonProperty("avatarUrls")
	private AvatarUrl avatarUrls;

    @Override
    public Names getNames() {
        return names;
    }

    public void setNames(Names names) {
        this.names = names;
    }

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public boolean isHasUnverifiedEmail() {
        return hasUnverifiedEmail;
    }

    public void setHasUnverifiedEmail(boolean hasUnverifiedEmail) {
        this.hasUnverifiedEmail = hasUnverifiedEmail;
    }

    @Override
	public AvatarUrl getAvatarUrls() {
		return avatarUrls;
	}

	public void setAvatarUrls(AvatarUrl avatarUrls) {
		this.avatarUrls = avatarUrls;
	}


    @Override
    public String getUserId() { return id; }

    @Override
    public String getInvitationId() { return null; }
}
