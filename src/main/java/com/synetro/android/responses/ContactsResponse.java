package com.synetro.android.responses;

import com.synetro.android.models.ClusterMember;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by GetContactsRequest: people the user shares clusters with, recent ones first, and
 * friends who use the app.
 */
public class ContactsResponse {

    @JsonProperty("recentMembers")
    private List<ClusterMember> recentMembers;

    @JsonProperty("friendMembers")
    private List<ClusterMember> friendMembers;

    public List<ClusterMember> getRecentMembers() {
        return recentMembers;
    }

    public List<ClusterMember> getFriendMembers() {
        return friendMembers;
    }
}
