package com.synetro.android.api;

import android.text.TextUtils;

import com.synetro.android.responses.ClusterPostsResponse;

import java.util.List;
import java.util.Locale;

/**
 * A page of a space's posts for one screen, in one order: a ClusterPostsResponse. The page after a
 * given post continues the same order.
 */
public class GetClusterPostsRequest extends ApiRequest {

    /** The grid's orders; CANCEL only closes the sort dialog. */
    public enum SortAction {
        UPLOAD_TIME, PHOTOGRAPHER, TIME_TAKEN, FAVORITES, CANCEL
    }

    /** The asking screen: the feed takes every post, the grid photos and videos, the map posts with a place, the cover chooser photos. */
    public enum RequestType {
        FEED_REQUEST, GRID_REQUEST, MAP_REQUEST, BANNER_REQUEST
    }

    public GetClusterPostsRequest(String clusterId, RequestType type) {
        this(clusterId, SortAction.UPLOAD_TIME, null, 0, type);
    }

    public GetClusterPostsRequest(String clusterId, String startAfterPostId, RequestType type) {
        this(clusterId, SortAction.UPLOAD_TIME, startAfterPostId, 0, type);
    }

    /** These posts only, as they are now. */
    public GetClusterPostsRequest(String clusterId, List<String> postIds, RequestType type) {
        this(clusterId, SortAction.UPLOAD_TIME, null, 0, type);
        param("ids", TextUtils.join(",", postIds));
    }

    /** limit 0 takes the server's page size. */
    public GetClusterPostsRequest(String clusterId, SortAction sort, String startAfterPostId, int limit, RequestType type) {
        super("spaces/" + clusterId + "/posts", ClusterPostsResponse.class);
        param("type", type.name().replace("_REQUEST", "").toLowerCase(Locale.US));
        param("sort", sort.name().toLowerCase(Locale.US));
        param("after", startAfterPostId);
        param("limit", limit > 0 ? limit : null);
    }
}
