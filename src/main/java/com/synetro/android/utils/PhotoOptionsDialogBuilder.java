/*
 * Turns a post's kind, its permission list and its flag state into an ordered map from localized
 * row labels to PhotoOptions values, then wraps that map in a ListDialog tagged with the caller
 * id. The constructor only stores its inputs; every decision happens in build, which makes a new
 * map and dialog on each call.
 */
package com.synetro.android.utils;

import android.content.res.Resources;

import com.synetro.android.R;
import com.synetro.android.dialogs.ListDialog;
import com.synetro.android.models.ClusterPost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the options list of one post from what the user may do with it. The chosen option comes
 * back as an ActionSelectedEvent carrying a PhotoOptions value and the caller id.
 */
public class PhotoOptionsDialogBuilder {

    public enum PhotoOptions {
        SET_PHOTO, SAVE_PHOTO, SAVE_VIDEO, DELETE_PHOTO, FLAG_PHOTO
    }

    /**
     * Kinds are compared with equals on these constants, so a null or unknown kind gets neither
     * the cover row nor a save row.
     */
    private static final String PHOTO_KIND = "p";
    private static final String VIDEO_KIND = "v";

    private final String callerId;
    private final ArrayList<ClusterPost.ClusterPhotoPermissions> permissions;
    private final boolean isFlagged;
    private final String kind;
    private final Resources resources;

    public PhotoOptionsDialogBuilder(String callerId, ArrayList<ClusterPost.ClusterPhotoPermissions> permissions,
                                     boolean isFlagged, String kind, Resources resources) {
        this.callerId = callerId;
        // A null permission list counts as empty, so a photo then offers only the cover row and a
        // video offers no rows at all.
        this.permissions = permissions != null ? permissions : new ArrayList<>(0);
        this.isFlagged = isFlagged;
        this.kind = kind;
        this.resources = resources;
    }

    public ListDialog build() {
        // Linked, so the rows keep this order.
        Map<String, Enum<?>> options = new LinkedHashMap<>();
        if (PHOTO_KIND.equals(kind)) {
            options.put(resources.getString(R.string.set_as_cover), PhotoOptions.SET_PHOTO);
        }
        // Example: a video that has DOWNLOAD and FLAG and is not flagged yields the save-video
        // row, then the flag-post row.
        if (permissions.contains(ClusterPost.ClusterPhotoPermissions.DOWNLOAD)) {
            if (PHOTO_KIND.equals(kind)) {
                options.put(resources.getString(R.string.save_photo), PhotoOptions.SAVE_PHOTO);
            } else if (VIDEO_KIND.equals(kind)) {
                options.put(resources.getString(R.string.save_video), PhotoOptions.SAVE_VIDEO);
            }
        }
        if (permissions.contains(ClusterPost.ClusterPhotoPermissions.REMOVE)) {
            options.put(resources.getString(R.string.delete_post), PhotoOptions.DELETE_PHOTO);
        }
        // One FLAG_PHOTO value serves both ways; only the label changes, reading unflag when the
        // post is already flagged.
        if (permissions.contains(ClusterPost.ClusterPhotoPermissions.FLAG)) {
            options.put(resources.getString(isFlagged ? R.string.unflag_post : R.string.flag_post), PhotoOptions.FLAG_PHOTO);
        }
        // Rows are keyed by their label, so two options with identical text would collapse into
        // one entry.
        return ListDialog.newInstance(options, callerId, 0);
    }
}
