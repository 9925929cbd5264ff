package com.synetro.android.responses;

import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;

import java.util.LinkedHashMap;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by GetClusterFeedRequest: the cluster's activity as HTML, with the posts and users it
 * links to, by id.
 */
public class ClusterFeedResponse {

    @JsonProperty("activitiesHtml")
    private String activitiesHtml;

    @JsonProperty("feedPhotos")
    private LinkedHashMap<String, ClusterPost> feedPhotos;

    @JsonProperty("clusterUsers")
    private LinkedHashMap<String, ClusterUser> clusterUsers;

    public String getActivitiesHtml() {
        return activitiesHtml;
    }

    public LinkedHashMap<String, ClusterPost> getFeedPhotos() {
        return feedPhotos;
    }

    public LinkedHashMap<String, ClusterUser> getClusterUsers() {
        return clusterUsers;
    }
}
