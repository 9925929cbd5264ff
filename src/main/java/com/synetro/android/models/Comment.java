package com.synetro.android.models;

import java.io.Serializable;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One comment on a post. createTime is in seconds since the epoch, with a fraction.
 */
public class Comment implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    private String id;

    @JsonProperty("userId")
    private String userId;

    @JsonProperty("body")
    private String body;

    @JsonProperty("createTime")
    private double createTime;

    /**
     * The commenter, looked up by decorateWithUsersMap; null when the map lacks the user.
     */
    private ClusterUser user;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getBody() {
        return body;
    }

    public double getCreateTime() {
        return createTime;
    }

    public void decorateWithUsersMap(Map<String, ClusterUser> usersMap) {
        user = usersMap.get(userId);
    }
}
