package com.synetro.android.responses;

import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Comment;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by SendCommentRequest: the new comment, the post it was added to, and the users the
 * post names, by id.
 */
public class SendCommentResponse {

    @JsonProperty("comment")
    private Comment comment;

    @JsonProperty("photo")
    private ClusterPost photo;

    @JsonProperty("users")
    private Map<String, ClusterUser> users;

    public Comment getComment() {
        return comment;
    }

    public ClusterPost getPhoto() {
        return photo;
    }

    public Map<String, ClusterUser> getUsers() {
        return users;
    }
}
