/*
 * Data model for a cluster, read from JSON by Jackson, with each annotated field bound to the
 * named key, plus two unannotated flags. Most members are plain getters and setters. The only one
 * with logic is setLastVisitTime, which turns a timestamp string in seconds into a Calendar.
 * ClusterPermissions pairs each permission constant with its lowercase string value.
 */
package com.synetro.android.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.codehaus.jackson.annotate.JsonProperty;

public class Cluster implements Serializable {

    /**
     * Kept fixed so instances written by Java serialization can still be read after compatible
     * field changes.
     */
    private static final long serialVersionUID = 5638553384713404426L;

    @JsonProperty("id")
    private String id;

    @JsonProperty("userId")
    private String userId;

    @JsonProperty("name")
    private String name;

    /**
     * Bound to the JSON key imageUrls, not bannerImages.
     */
    @JsonProperty("imageUrls")
    private BannerImages bannerImages;

    @JsonProperty("updateTime")
    private String updateTime;

    @JsonProperty("photosCount")
    private int photosCount;

    @JsonProperty("membersCount")
    private int membersCount;

    /**
     * ID of the photo that is the banner image of the cluster
     */
    @JsonProperty("bannerPhotoId")
    private String bannerPhotoId;

    @JsonProperty("lastVisitTime")
    private Calendar lastVisitTime;

    @JsonProperty("bannerPhotoOriginalAssetUrl")
    private String bannerPhotoOriginalAssetUrl;

    /**
     * Bound to the JSON key isMuted; the accessors are isMuted() and setMuted().
     */
    @JsonProperty("isMuted")
    private boolean muted;

    @JsonProperty("hasRequestedToJoin")
    private boolean hasRequestedToJoin;

    /**
     * Bound to the JSON key isMember; the setter is named setMember.
     */
    @JsonProperty("isMember")
    private boolean isMember;

    @JsonProperty("permissions")
    private ArrayList<String> permissions;

    @JsonProperty("invitationCodeId")
    private String invitationCodeId;

    @JsonProperty("invitationCodeEnabled")
    private boolean invitationCodeEnabled;

    /**
     * LinkedHashMap keeps feature entries in the order they were inserted.
     */
    @JsonProperty("features")
    private LinkedHashMap<String, String> features;

    /**
     * Filled from the JSON key unreadByKind.
     */
    @JsonProperty("unreadByKind")
    private UnreadKinds unreadKinds;

    /**
     * Not annotated; visible starts true and selected starts false until a setter changes them.
     */
    private boolean visible = true;
    private boolean selected = false;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getBannerPhotoId() {
        return bannerPhotoId;
    }

    public void setBannerPhotoId(String bannerPhotoId) {
        this.bannerPhotoId = bannerPhotoId;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getBannerPhotoOriginalAssetUrl() {
        return bannerPhotoOriginalAssetUrl;
    }

    public void setBannerPhotoOriginalAssetUrl(String bannerPhotoOriginalAssetUrl) {
        this.bannerPhotoOriginalAssetUrl = bannerPhotoOriginalAssetUrl;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    public boolean isHasRequestedToJoin() {
        return hasRequestedToJoin;
    }

    public void setHasRequestedToJoin(boolean hasRequestedToJoin) {
        this.hasRequestedToJoin = hasRequestedToJoin;
    }

    public boolean isMember() {
        return isMember;
    }

    public void setMember(boolean member) {
        isMember = member;
    }

    public LinkedHashMap<String, String> getFeatures() {
        return features;
    }

    public void setFeatures(LinkedHashMap<String, String> features) {
        this.features = features;
    }

    public UnreadKinds getUnreadKinds() {
        return unreadKinds;
    }

    public void setUnreadKinds(UnreadKinds unreadKinds) {
        this.unreadKinds = unreadKinds;
    }

    public boolean isInvitationCodeEnabled() {
        return invitationCodeEnabled;
    }

    public void setInvitationCodeEnabled(boolean invitationCodeEnabled) {
        this.invitationCodeEnabled = invitationCodeEnabled;
    }

    public String getInvitationCodeId() {
        return invitationCodeId;
    }

    public void setInvitationCodeId(String invitationCodeId) {
        this.invitationCodeId = invitationCodeId;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public void setPhotosCount(int photosCount) {
        this.photosCount = photosCount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BannerImages getBannerImages() {
        return bannerImages;
    }

    public void setBannerImages(BannerImages bannerImages) {
        this.bannerImages = bannerImages;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Null after setLastVisitTime received null or the text null.
     */
    public Calendar getLastVisitTime() {
        return lastVisitTime;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public enum ClusterPermissions {
        POST("post"),
        EDIT_NAME("edit_name"),
        EDIT_TIME_LOCATION("edit_time_location"),
        EDIT_VISIBILITY("edit_visibility"),
        EDIT_BANNER("edit_banner"),
        INVITE_MEMBERS("invite_members"),
        /**
         * Its string is manage_code, which is not derived from the constant name, so match on
         * getValue() rather than name().
         */
        MANAGE_INVITATION_CODE("manage_code"),
        ARCHIVE("archive"),
        EDIT_PERMISSIONS("edit_permissions");

        public String permission;

        ClusterPermissions(String permission) {
            this.permission = permission;
        }

        /**
         * Returns the lowercase string, so EDIT_BANNER gives edit_banner.
         */
        public String getValue() {
            return this.permission;
        }
    }

    /**
     * Returns the stored list itself, so edits made by a caller change this cluster.
     */
    public ArrayList<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(ArrayList<String> permissions) {
        this.permissions = permissions;
    }

    /**
     * Takes epoch seconds as text, possibly with a fraction. The long cast drops the fraction
     * before the value is scaled to milliseconds, so 1500000000.75 gives 1500000000000 ms. A null
     * argument or the literal text null clears the time, and any other non-numeric text throws
     * NumberFormatException from Double.parseDouble.
     */
    public void setLastVisitTime(String lastVisitTime) {
        if (lastVisitTime != null && !lastVisitTime.equals("null")) {
            // Calendar.getInstance uses the default time zone and locale; the next line then
            // replaces only the instant.
            Calendar lastVisitCal = Calendar.getInstance();
            lastVisitCal.setTimeInMillis((long) (Double.parseDouble(lastVisitTime)) * 1000);
            this.lastVisitTime = lastVisitCal;
        } else {
            this.lastVisitTime = null;
        }
    }
}
