/*
 * Holds a user's notification preferences as twelve boolean switches, one push and one mail switch
 * for each of six event types, mapped to snake_case JSON keys. Jackson fills the fields directly
 * through the annotations, while the copy constructor builds an independent copy by reading every
 * getter of another instance and passing each value to the matching setter. Because every field is
 * a primitive, that copy shares no state with its source, so editing the copy leaves the original
 * unchanged.
 */
package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

public class ClusterSettings implements Cloneable {

    /**
     * The switches come in push and mail pairs, one pair per event type, and each field takes its
     * name from its JSON key.
     */
    @JsonProperty("enable_push_cluster_invites")
    private boolean enablePushClusterInvites;
    @JsonProperty("enable_mail_cluster_invites")
    private boolean enableMailClusterInvites;

    @JsonProperty("enable_push_members_added")
    private boolean enablePushMembersAdded;
    @JsonProperty("enable_mail_members_added")
    private boolean enableMailMembersAdded;

    @JsonProperty("enable_push_photos_added")
    private boolean enablePushPhotosAdded;
    @JsonProperty("enable_mail_photos_added")
    private boolean enableMailPhotosAdded;

    @JsonProperty("enable_push_favorites")
    private boolean enablePushFavorites;
    @JsonProperty("enable_mail_favorites")
    private boolean enableMailFavorites;

    @JsonProperty("enable_push_messages")
    private boolean enablePushMessages;
    @JsonProperty("enable_mail_messages")
    private boolean enableMailMessages;

    @JsonProperty("enable_push_nudges")
    private boolean enablePushNudges;
    @JsonProperty("enable_mail_nudges")
    private boolean enableMailNudges;

	/**
	 * Leaves every switch false; a flag missing from the JSON keeps that default.
	 */
	public ClusterSettings() {
	}

    /**
     * Copies all twelve flags, the six mail switches first and then the six push switches; a flag
     * added to the class later keeps false in the copy until a line for it is added here.
     */
    public ClusterSettings(ClusterSettings other) {
        setEnableMailClusterInvites(other.isEnableMailClusterInvites());
        setEnableMailFavorites(other.isEnableMailFavorites());
        setEnableMailMembersAdded(other.isEnableMailMembersAdded());
        setEnableMailMessages(other.isEnableMailMessages());
        setEnableMailNudges(other.isEnableMailNudges());
        setEnableMailPhotosAdded(other.isEnableMailPhotosAdded());

        setEnablePushClusterInvites(other.isEnablePushClusterInvites());
        setEnablePushFavorites(other.isEnablePushFavorites());
        setEnablePushMembersAdded(other.isEnablePushMembersAdded());
        setEnablePushMessages(other.isEnablePushMessages());
        setEnablePushNudges(other.isEnablePushNudges());
        setEnablePushPhotosAdded(other.isEnablePushPhotosAdded());
    }

    /**
     * Each accessor reads or writes its field directly, with no check or side effect, so a setter
     * can run in any order.
     */
    public boolean isEnableMailFavorites() {
        return enableMailFavorites;
    }

    public void setEnableMailFavorites(boolean enableMailFavorites) {
        this.enableMailFavorites = enableMailFavorites;
    }

    public boolean isEnablePushFavorites() {
        return enablePushFavorites;
    }

    public void setEnablePushFavorites(boolean enablePushFavorites) {
        this.enablePushFavorites = enablePushFavorites;
    }

    public boolean isEnableMailMembersAdded() {
        return enableMailMembersAdded;
    }

    public void setEnableMailMembersAdded(boolean enableMailMembersAdded) {
        this.enableMailMembersAdded = enableMailMembersAdded;
    }

    public boolean isEnablePushMembersAdded() {
        return enablePushMembersAdded;
    }

    public void setEnablePushMembersAdded(boolean enablePushMembersAdded) {
        this.enablePushMembersAdded = enablePushMembersAdded;
    }

    public boolean isEnableMailMessages() {
        return enableMailMessages;
    }

    public void setEnableMailMessages(boolean enableMailMessages) {
        this.enableMailMessages = enableMailMessages;
    }

    public boolean isEnablePushMessages() {
        return enablePushMessages;
    }

    public void setEnablePushMessages(boolean enablePushMessages) {
        this.enablePushMessages = enablePushMessages;
    }

    public boolean isEnableMailClusterInvites() {
        return enableMailClusterInvites;
    }

    public void setEnableMailClusterInvites(boolean enableMailClusterInvites) {
        this.enableMailClusterInvites = enableMailClusterInvites;
    }

    public boolean isEnablePushClusterInvites() {
        return enablePushClusterInvites;
    }

    public void setEnablePushClusterInvites(boolean enablePushClusterInvites) {
        this.enablePushClusterInvites = enablePushClusterInvites;
    }

    public boolean isEnableMailNudges() {
        return enableMailNudges;
    }

    public void setEnableMailNudges(boolean enableMailNudges) {
        this.enableMailNudges = enableMailNudges;
    }

    /**
     * These one-line accessors behave the same as the longer ones above.
     */
    public boolean isEnablePushNudges() { return enablePushNudges; }

    public void setEnablePushNudges(boolean enablePushNudges) { this.enablePushNudges = enablePushNudges; }

    public boolean isEnableMailPhotosAdded() { return enableMailPhotosAdded; }

    public void setEnableMailPhotosAdded(boolean enableMailPhotosAdded) { this.enableMailPhotosAdded = enableMailPhotosAdded; }

    public boolean isEnablePushPhotosAdded() { return enablePushPhotosAdded; }

    public void setEnablePushPhotosAdded(boolean enablePushPhotosAdded) { this.enablePushPhotosAdded = enablePushPhotosAdded; }
}
