/*
 * Data model for one member of a cluster, read from JSON by Jackson through field-level
 * JsonProperty bindings, and sortable by most recent visit. Its two time setters accept epoch
 * seconds as text and build Calendars, storing null for null or the text null. compareTo puts the
 * newest visit first and members with no visit time last. ClusterMemberPermissions gives each
 * member permission constant its string value.
 */
package com.synetro.android.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonProperty;

public class ClusterMember implements Comparable<ClusterMember>, Serializable, MinimalClusterMember {
    /**
     * Kept fixed so serialized members stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 7883626016595615902L;

    @JsonProperty("names")
    private Names names;

    @JsonProperty("photosCount")
    private int photosCount;

    @JsonProperty("userId")
    private String userId;

    @JsonProperty("phone")
    private String phone;

    @JsonProperty("hasLeftCluster")
    private boolean hasLeftCluster;

    @JsonProperty("invitationId")
    private String invitationId;

    @JsonProperty("avatarUrls")
    private AvatarUrl avatarUrls;

    @JsonProperty("hasContributed")
    private boolean hasContributed;

    @JsonProperty("facebookId")
    private String facebookId;

    /**
     * Stored as Calendar, but setLatestVisitTime and setJoinedTime take text and convert it.
     */
    @JsonProperty("latestVisitTime")
    private Calendar latestVisitTime;

    @JsonProperty("joinedTime")
    private Calendar joinedTime;

    @JsonProperty("inviterUserId")
    private String inviterUserId;

    /**
     * The JSON key is admin, while the field and its accessors use isAdmin, isAdmin() and
     * setAdmin().
     */
    @JsonProperty("admin")
    private boolean isAdmin;

    @JsonProperty("email")
    private String email;

    @JsonProperty("status")
    private String status;

    @JsonProperty("pending")
    private boolean pending; //True if user is waiting to accept an invitation, false otherwise.
    /**
     * Unlike pending, not bound by an annotation; it starts false until setHasRequestedMembership
     * changes it.
     */
    private boolean hasRequestedMembership; //True if user has requested membership / is waiting to be invited, false otherwise.

    /**
     * getPermissions returns this same list, so edits made by a caller change the member.
     */
    @JsonProperty("permissions")
    private ArrayList<String> permissions;

    private String membershipRequestId;

    public ArrayList<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(ArrayList<String> permissions) {
        this.permissions = permissions;
    }

    public String getMembershipRequestId() {
        return membershipRequestId;
    }

    public void setMembershipRequestId(String membershipRequestId) {
        this.membershipRequestId = membershipRequestId;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean hasRequestedMembership() {
        return hasRequestedMembership;
    }

    public void setHasRequestedMembership(boolean hasRequestedMembership) {
        this.hasRequestedMembership = hasRequestedMembership;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Calendar getJoinedTime() {
        return joinedTime;
    }

    /**
     * Same conversion as setLatestVisitTime: epoch seconds as text, with the fraction dropped
     * before scaling, so 1700000000.9 yields 1700000000000 ms. Null or the text null stores null.
     */
    public void setJoinedTime(String joinedTime) {
        if (joinedTime != null && !joinedTime.equals("null")) {
            Calendar joinedTimeCal = Calendar.getInstance();
            joinedTimeCal.setTimeInMillis((long) (Double.parseDouble(joinedTime)) * 1000);
            this.joinedTime = joinedTimeCal;
        } else {
            this.joinedTime = null;
        }
    }

    @Override
    public Names getNames() {
        return names;
    }

    public void setNames(Names names) {
        this.names = names;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public void setPhotosCount(int photosCount) {
        this.photosCount = photosCount;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isHasLeftCluster() {
        return hasLeftCluster;
    }

    public void setHasLeftCluster(boolean hasLeftCluster) {
        this.hasLeftCluster = hasLeftCluster;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public String getInvitationId() {
        return invitationId;
    }

    public void setInvitationId(String invitationId) {
        this.invitationId = invitationId;
    }

    @Override
    public AvatarUrl getAvatarUrls() {
        return avatarUrls;
    }

    public void setAvatarUrls(AvatarUrl avatarUrls) {
        this.avatarUrls = avatarUrls;
    }

    public boolean isHasContributed() {
        return hasContributed;
    }

    public void setHasContributed(boolean hasContributed) {
        this.hasContributed = hasContributed;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public Calendar getLatestVisitTime() {
        return latestVisitTime;
    }

    /**
     * Feeds compareTo, where a null time puts the member at the end of a sort; non-numeric text
     * throws NumberFormatException.
     */
    public void setLatestVisitTime(String latestVisitTime) {
        if (latestVisitTime != null && !latestVisitTime.equals("null")) {
            Calendar latestVisitCal = Calendar.getInstance();
            latestVisitCal.setTimeInMillis((long) (Double.parseDouble(latestVisitTime)) * 1000);
            this.latestVisitTime = latestVisitCal;
        } else {
            this.latestVisitTime = null;
        }
    }

    public String getInviterUserId() {
        return inviterUserId;
    }

    public void setInviterUserId(String inviterUserId) {
        this.inviterUserId = inviterUserId;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Orders by newest visit first by having the other member's time compare against this one's.
     * If this member visited at 100 s and the other at 200 s, 200 s compares greater, the result
     * is positive and this member sorts after the other. Two members without times compare equal,
     * so a stable sort keeps them in their existing order.
     */
    public int compareTo(ClusterMember otherMember) {
        if (getLatestVisitTime() == null && otherMember.getLatestVisitTime() == null) {
            return 0;
        } else if (getLatestVisitTime() == null) {
            return 1; //Members without a visit time sort after those with one
        } else if (otherMember.getLatestVisitTime() == null) {
            return -1;
        } else {
            return otherMember.latestVisitTime.compareTo(latestVisitTime);
        }
    }

    /**
     * Each constant carries its lowercase string, so PROMOTE_ADMIN gives promote_admin from
     * getValue().
     */
    public enum ClusterMemberPermissions {
        REMOVE("remove"),
        NUDGE("nudge"),
        PROMOTE_ADMIN("promote_admin"),
        DEMOTE_ADMIN("demote_admin");

        public String permission;

        ClusterMemberPermissions(String permission) {
            this.permission = permission;
        }

        public String getValue() {
            return this.permission;
        }
    }

}
