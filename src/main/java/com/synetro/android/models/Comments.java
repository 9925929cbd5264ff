package com.synetro.android.models;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The comments a post carries with it in lists: the first one and the latest few (ClusterPost's
 * JSON object "comments"). All comments come from the comments request.
 */
public class Comments implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("firstComment")
    private Comment firstComment;

    @JsonProperty("recentComments")
    private List<Comment> recentComments;

    public Comment getFirstComment() {
        return firstComment;
    }

    public List<Comment> getRecentComments() {
        return recentComments;
    }
}
