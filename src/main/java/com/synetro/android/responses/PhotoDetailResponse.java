package com.synetro.android.responses;

import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by GetPhotoDetailRequest and DeleteCommentRequest: the post as it now is, and the users
 * it names, by id.
 */
public class PhotoDetailResponse {

    @JsonProperty("photo")
    private ClusterPost photo;

    @JsonProperty("users")
    private Map<String, ClusterUser> users;

    public ClusterPost getPhoto() {
        return photo;
    }

    public Map<String, ClusterUser> getUsers() {
        return users;
    }
}
