package com.synetro.android.events;

import com.synetro.android.models.ClusterPost;

/**
 * A post changed here, such as by a new comment, so lists that show it redraw it.
 */
public class ClusterPostUpdatedEvent {

    private ClusterPost post;

    public ClusterPostUpdatedEvent(ClusterPost post) {
        this.post = post;
    }

    public ClusterPost getPost() {
        return post;
    }
}
