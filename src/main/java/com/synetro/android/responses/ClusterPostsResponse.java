package com.synetro.android.responses;

import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.MinimalClusterMember;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by GetClusterPostsRequest: one page of a cluster's posts, the users they name (by id),
 * and the members invited who have not joined yet.
 */
public class ClusterPostsResponse {

    @JsonProperty("posts")
    private ArrayList<ClusterPost> posts;

    @JsonProperty("users")
    private LinkedHashMap<String, ClusterUser> users;

    @JsonProperty("invitedMembers")
    private ArrayList<ClusterMember> invitedMembers;

    public ArrayList<ClusterPost> getPosts() {
        return posts;
    }

    public LinkedHashMap<String, ClusterUser> getUsers() {
        return users;
    }

    public List<? extends MinimalClusterMember> getInvitedMembers() {
        return invitedMembers;
    }
}
