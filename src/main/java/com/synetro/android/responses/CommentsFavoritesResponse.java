package com.synetro.android.responses;

import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Comment;
import com.synetro.android.models.Favorite;

import java.util.LinkedHashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by GetCommentsFavoritesRequest: a post's comments, oldest first, its favorites, and the
 * users they name, by id.
 */
public class CommentsFavoritesResponse {

    @JsonProperty("comments")
    private List<Comment> comments;

    @JsonProperty("favorites")
    private List<Favorite> favorites;

    @JsonProperty("users")
    private LinkedHashMap<String, ClusterUser> users;

    public List<Comment> getComments() {
        return comments;
    }

    public List<Favorite> getFavorites() {
        return favorites;
    }

    public LinkedHashMap<String, ClusterUser> getUsers() {
        return users;
    }
}
