package com.synetro.android.models;

/**
 * What ClusterUser and ClusterMember have in common, so that both can sit in the decorated user
 * lists of a ClusterPost (favorited by, viewed by, invited).
 */
public interface MinimalClusterMember {

    Names getNames();

    String getUserId();

    /**
     * Set only for a member who was invited and has not joined yet.
     */
    String getInvitationId();

    AvatarUrl getAvatarUrls();
}
