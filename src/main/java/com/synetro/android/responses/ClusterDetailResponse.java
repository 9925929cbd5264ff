package com.synetro.android.responses;

import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.MembershipRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by GetClusterDetailRequest and SetClusterBannerRequest: the cluster, its members, the
 * open requests to join it with the users who made them (by id), and what every member may do
 * (values of ClusterPermissionSettings).
 */
public class ClusterDetailResponse {

    @JsonProperty("cluster")
    private Cluster cluster;

    @JsonProperty("members")
    private ArrayList<ClusterMember> members;

    @JsonProperty("membershipRequests")
    private ArrayList<MembershipRequest> membershipRequests;

    @JsonProperty("users")
    private LinkedHashMap<String, ClusterUser> users;

    @JsonProperty("permissionSettings")
    private ArrayList<String> permissionSettings;

    public Cluster getCluster() {
        return cluster;
    }

    public ArrayList<ClusterMember> getMembers() {
        return members;
    }

    public ArrayList<MembershipRequest> getMembershipRequests() {
        return membershipRequests;
    }

    public LinkedHashMap<String, ClusterUser> getUsers() {
        return users;
    }

    public ArrayList<String> getPermissionSettings() {
        return permissionSettings;
    }

    /**
     * The strings of the permission settings list: a value in the list lets every member, not
     * only admins, do that. Compare them using getValue.
     */
    public enum ClusterPermissionSettings {
        EDIT_METADATA("edit_metadata"),
        MANAGE_MEMBERS("manage_members"),
        POST("post");

        private final String value;

        ClusterPermissionSettings(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
