/*
 * Holds one post in a cluster, a photo, video or location chosen by the kind code, as read from
 * JSON through the annotated fields. After parsing, decorateWithUserMap turns the raw user-id
 * lists into user objects taken from a map and records whether the post and its favorite belong to
 * the current user. The decorated getters and the favorite and view mark methods depend on that
 * call having run. Those mark methods then mirror a local favorite, unfavorite or view by editing
 * the raw id lists and the decorated lists together. compareTo orders posts newest first, and the
 * nested enum maps permission strings to constants.
 */
package com.synetro.android.models;

import android.support.annotation.Nullable;

import com.synetro.android.utils.L;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;

@SuppressWarnings("UnusedDeclaration")
public class ClusterPost implements Comparable<ClusterPost>, Serializable {
	private static final long serialVersionUID = 6199821052207599154L;
    /**
     * Shared unmodifiable placeholder for the decorated lists when a raw id list is absent; the
     * mark methods test for it by identity and swap in a fresh ArrayList before adding, because
     * add on this list throws UnsupportedOperationException.
     */
    public static List<MinimalClusterMember> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<MinimalClusterMember>(0));

	@JsonProperty("clusterId")
	private String clusterId;

	@JsonProperty("userId")
	private String userId;

	@JsonProperty("assetId")
	private String assetId;

	@JsonProperty("id")
	private String id;

	@JsonProperty("uploadTime")
	private long uploadTime;

	@JsonProperty("location")
	private Location location;

	@JsonProperty("favoritesCount")
	private int favoritesCount;

    @JsonProperty("favoritedBy")
    private ArrayList<String> favoritedBy; // ids of users who've favorited it

	@JsonProperty("commentsCount")
	private int commentsCount;

	@JsonProperty("imageUrls")
	private ImageUrls imageUrls;

	@JsonProperty("videoUrls")
	private VideoUrls videoUrls;

    @JsonProperty("overlay")
    private Overlay overlay;

    @JsonProperty("kind")
    private String kind;

    @JsonProperty("flaggedBy")
    private ArrayList<String> flaggedBy; // ids of users who've flagged it

    @JsonProperty("viewedBy")
    private ArrayList<String> viewedBy; // ids of users who've viewed it

    @JsonProperty("assetUrl")
    private String originalAssetUrl;

    @JsonProperty("aspectRatio")
    private double aspectRatio;

    @JsonProperty("comments")
    private Comments comments;

    @JsonProperty("notViewedBy")
    private ArrayList<String> notViewedBy; //ids of users who've not viewed it

    @JsonProperty("permissions")
    private ArrayList<ClusterPhotoPermissions> permissions;

    @JsonProperty("tags")
    private ArrayList<String> tags;

    @JsonProperty("animated")
    private boolean isAnimated;

    /**
     * None of the fields below has a JsonProperty; they are filled only by decorateWithUserMap and
     * the mark methods, yet they are not transient, so Java serialization writes them too.
     */
    private ClusterUser decoratedUploader;
    private ClusterUser decoratedFlaggedByUser;
    private List<MinimalClusterMember> decoratedFavoritedByUsers;
    private List<MinimalClusterMember> decoratedViewedByUsers;
    private List<MinimalClusterMember> decoratedNotViewedByUsers;
    private boolean currentUserFavorited;
    private boolean myPost;
    /**
     * Starts false and changes only through the setter; nothing else in this class reads or sets
     * it.
     */
    private boolean shouldBeUpdated = false;

    public boolean isShouldBeUpdated() {
        return shouldBeUpdated;
    }

    public void setShouldBeUpdated(boolean shouldBeUpdated) {
        this.shouldBeUpdated = shouldBeUpdated;
    }

    public ArrayList<ClusterPhotoPermissions> getPermissions() {
        return permissions;
    }

    public VideoUrls getVideoUrls() {
        return videoUrls;
    }

    public String getKind() {
        return kind;
    }

    public ImageUrls getImageUrls() {
        return imageUrls;
    }

    public String getClusterId() {
        return clusterId;
    }

    public String getUserId() {
        return userId;
    }

    public String getId() {
        return id;
    }

    public String getAssetId() {
        return assetId;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public Location getLocation() {
        return location;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    public Comments getComments() {
        return comments;
    }

    public boolean isAnimatedGif() {
        return isAnimated;
    }

    // newest posts first
	@Override
	public int compareTo(ClusterPost otherPost) {
		// The same id compares equal whatever the times. Otherwise the larger uploadTime sorts
		// first, and equal times with different ids sort by id.
		if (otherPost.getId().equals(this.getId())) {
			return 0;
		}
		// With this post at uploadTime 200 and the other at 100 the result is -1, so this post
		// sorts ahead of the older one.
		if (this.getUploadTime() > otherPost.getUploadTime()) {
			return -1;
		}
		if (this.getUploadTime() == otherPost.getUploadTime()) {
			return this.getId().compareTo(otherPost.getId());
		}
		return 1;
	}

	@Override
	public String toString() {
		// Passes the JSON-backed fields as name and value pairs; the decorated users and the local
		// flags are left out.
		return L.string(
		"clusterId", clusterId,
		"userId", userId,
		"assetId", assetId,
		"id", id,
		"uploadTime", uploadTime,
		"location", location,
		"favoritesCount", favoritesCount,
		"commentsCount", commentsCount,
		"imageUrls", imageUrls,
		"videoUrls", videoUrls,
		"kind", kind,
		"flaggedBy", flaggedBy,
		"originalAssetUrl", originalAssetUrl,
		"aspectRatio", aspectRatio,
		"comments", comments,
		"viewedBy", viewedBy,
		"favoritedBy", favoritedBy,
		"overlay", overlay,
		"notViewedBy", notViewedBy,
		"permissions", permissions,
		"tags", tags,
		"isAnimated", isAnimated);
	}

    public String getText() {
        // Null when the post has no overlay.
        return overlay == null ? null : overlay.getText();
    }

    public boolean hasBeenFlagged() {
        return flaggedBy != null && flaggedBy.size() > 0;
    }

    public boolean isVideo() {
        // The kind codes are "v", "p" and "l"; kind must be non-null, since equals is called on
        // it.
        return kind.equals("v");
    }

    public boolean isPhoto() {
        return kind.equals("p");
    }

    public boolean isLocation() {
        return kind.equals("l");
    }

	@Nullable
	public ClusterUser getUploader() {
		return decoratedUploader;
	}

    public ClusterUser getFlaggedByUser() {
        return decoratedFlaggedByUser;
    }

    public List<MinimalClusterMember> getFavoritedByUsers() {
        return decoratedFavoritedByUsers;
    }

    public List<MinimalClusterMember> getViewedByUsers() {
        return decoratedViewedByUsers;
    }

    public List<MinimalClusterMember> getNotViewedByUsers() {
        return decoratedNotViewedByUsers;
    }

    public boolean isMyPost() {
        return myPost;
    }

    public boolean currentUserHasFavorited() {
        return currentUserFavorited;
    }

    public void decorateWithUserMap(ClusterUser user, Map<String, ClusterUser> userMap) {
        decorateWithUserMap(user == null ? "" : user.getId(), userMap);
    }

    /**
     * Must run before the decorated getters or any mark* method is used, or they see null. Each
     * user id lands in at most one of the favorited, viewed and not-viewed lists, with that
     * priority. Ids missing from userMap are left out of the decorated lists.
     */
    public void decorateWithUserMap(String currentUserId, Map<String, ClusterUser> userMap) {
        decoratedUploader = userMap.get(userId); //NOTE: we may not have uploader

        myPost = userId.equals(currentUserId);
        if (favoritedBy != null) {
            // Updated only when a favoritedBy list exists; otherwise any earlier value is kept.
            currentUserFavorited = favoritedBy.contains(currentUserId);
        }

        // Holds every id already placed in a decorated list, which is how the favorited, viewed,
        // not-viewed priority is enforced.
        Set<String> userIds = new HashSet<String>(10);
        if (favoritedBy != null) {
            decoratedFavoritedByUsers = new ArrayList<MinimalClusterMember>(favoritedBy.size());
            for (String userId : favoritedBy) {
                if (userMap.get(userId) != null) {
                    decoratedFavoritedByUsers.add(userMap.get(userId));
                }
                // Added even when the user is missing from userMap, so such an id is still kept
                // out of the viewed and not-viewed lists.
                userIds.add(userId);
            }
        } else {
            decoratedFavoritedByUsers = EMPTY_LIST;
        }
        if (viewedBy != null) {
            decoratedViewedByUsers = new ArrayList<MinimalClusterMember>(viewedBy.size());
            for (String userId : viewedBy) {
                // Example: favoritedBy [a], viewedBy [a, b], notViewedBy [b, c], with a, b and c
                // all in the map, gives favorited [a], viewed [b] and not-viewed [c].
                if (!userIds.contains(userId) && userMap.get(userId) != null) {
                    decoratedViewedByUsers.add(userMap.get(userId));
                    userIds.add(userId);
                }
            }
        } else {
            decoratedViewedByUsers = EMPTY_LIST;
        }

        // Dedupe against viewedBy and favoritedBy.
        if (notViewedBy != null) {
            decoratedNotViewedByUsers = new ArrayList<MinimalClusterMember>(notViewedBy.size());
            for (String userId : notViewedBy) {
                if (!userIds.contains(userId) && userMap.get(userId) != null) {
                    decoratedNotViewedByUsers.add(userMap.get(userId));
                    userIds.add(userId);
                }
            }
        } else {
            decoratedNotViewedByUsers = EMPTY_LIST;
        }

        if (flaggedBy != null && flaggedBy.size() > 0) {
            // Only the first flagger is resolved to a user.
            decoratedFlaggedByUser = userMap.get(flaggedBy.get(0));
        }

        // The first comment and the recent comments are decorated from the same map, so their
        // users resolve together with the post's.
        if (comments != null) {
            Comment firstComment = comments.getFirstComment();
            if (firstComment != null) {
                firstComment.decorateWithUsersMap(userMap);
            }

            List<Comment> recentComments = comments.getRecentComments();
            if (recentComments != null) {
                for (Comment comment : recentComments) {
                    comment.decorateWithUsersMap(userMap);
                }
            }
        }
    }

    // used for favoriting LOCALLY
    public void markFavorited(@Nullable MinimalClusterMember user) {
        if (user == null) {
            return;
        }
        String userId = user.getUserId();
        // Returning early on a repeat keeps favoritesCount from being counted twice for one user.
        if (favoritedBy != null && favoritedBy.contains(userId)) {
            return;
        }
        currentUserFavorited = true;
        favoritesCount++;

        if (favoritedBy == null) {
            favoritedBy = new ArrayList<String>(1);
        }
        // Prepending in both the id list and the decorated list keeps the newest favoriter at
        // index 0 of each.
        favoritedBy.add(0, userId);
        if (decoratedFavoritedByUsers == EMPTY_LIST) {
            decoratedFavoritedByUsers = new ArrayList<MinimalClusterMember>(1);
        }
        decoratedFavoritedByUsers.add(0, user);

        // remove from viewed list, when you favorite
        if (viewedBy != null && viewedBy.contains(userId)) {
            // Clearing the viewed and not-viewed entries keeps each user in at most one list; only
            // the first matching decorated entry is removed.
            viewedBy.remove(userId);
            ListIterator<MinimalClusterMember> iter = decoratedViewedByUsers.listIterator();
            while (iter.hasNext()) {
                if (iter.next().getUserId().equals(userId)) {
                    iter.remove();
                    break;
                }
            }
        }
        // remove from not-viewed list, when you favorite
        if (notViewedBy != null && notViewedBy.contains(userId)) {
            notViewedBy.remove(userId);
            ListIterator<MinimalClusterMember> iter = decoratedNotViewedByUsers.listIterator();
            while (iter.hasNext()) {
                if (iter.next().getUserId().equals(userId)) {
                    iter.remove();
                    break;
                }
            }
        }
    }

    // used for UNfavoriting LOCALLY
    public void markUnfavorited(MinimalClusterMember user) {
        // Unlike markFavorited, user must not be null, and the decorated lists must already exist.
        String userId = user.getUserId();
        if (favoritedBy != null && favoritedBy.contains(userId)) {
            currentUserFavorited = false;
            favoritesCount--;
            favoritedBy.remove(userId);
            ListIterator<MinimalClusterMember> iter = decoratedFavoritedByUsers.listIterator();
            while (iter.hasNext()) {
                if (iter.next().getUserId().equals(userId)) {
                    iter.remove();
                    break;
                }
            }

            // place in viewed list, when you unfavorite
            if (viewedBy == null) {
                viewedBy = new ArrayList<String>(1);
            }
            // The user goes to the front of both viewed lists, matching the newest-first order
            // that markFavorited uses.
            viewedBy.add(0, userId);
            if (decoratedViewedByUsers == EMPTY_LIST) {
                decoratedViewedByUsers = new ArrayList<MinimalClusterMember>(1);
            }
            decoratedViewedByUsers.add(0, user);
        }
    }

    // used for VIEWING LOCALLY
    public void markViewed(MinimalClusterMember user) {
        String userId = user.getUserId();
        // Only users currently in notViewedBy are moved; a user in neither list is left as it is.
        if (notViewedBy != null && notViewedBy.contains(userId)) {
            notViewedBy.remove(userId);
            ListIterator<MinimalClusterMember> iter = decoratedNotViewedByUsers.listIterator();
            while (iter.hasNext()) {
                if (iter.next().getUserId().equals(userId)) {
                    iter.remove();
                    break;
                }
            }


            if (viewedBy == null) {
                viewedBy = new ArrayList<String>(1);
            }
            viewedBy.add(0, userId);
            if (decoratedViewedByUsers == EMPTY_LIST) {
                decoratedViewedByUsers = new ArrayList<MinimalClusterMember>(1);
            }
            decoratedViewedByUsers.add(0, user);
        }
    }

    // used for FLAGGING LOCALLY
    public void markFlagged(MinimalClusterMember user) {
        String userId = user.getUserId();
        if (flaggedBy != null && flaggedBy.contains(userId)) {
            return;
        }
        // The list is replaced rather than appended to, so afterwards it holds only this user's
        // id.
        flaggedBy = new ArrayList<String>(1);
        flaggedBy.add(userId);
    }

    // used for unflagging LOCALLY
    public void markUnflagged(MinimalClusterMember user) {
        String userId = user.getUserId();
        if (flaggedBy != null && flaggedBy.contains(userId)) {
            // Removes the first occurrence; once the list is empty, hasBeenFlagged returns false.
            flaggedBy.remove(userId);
        }
    }

    /**
     * Jackson reads and writes each constant as its lowercase string through forValue and
     * getValue.
     */
    public enum ClusterPhotoPermissions {
        REMOVE("remove"), FLAG("flag"), DOWNLOAD("download"), COMMENT("comment"), FAVORITE("favorite"), SHARE("share");

        public String permission;

        ClusterPhotoPermissions(String value) {
            this.permission = value;
        }

        /**
         * Declared above the static block, so it is initialised before the block fills it;
         * reordering the two would leave the map null there.
         */
        private static HashMap<String, ClusterPhotoPermissions> valueByString = new HashMap<String, ClusterPhotoPermissions>();

        static {
            for (ClusterPhotoPermissions permission : ClusterPhotoPermissions.values()) {
                valueByString.put(permission.getValue(), permission);
            }
        }

        @JsonCreator
        public static ClusterPhotoPermissions forValue(String value) {
            // Returns null for a string with no matching constant, so an unknown permission
            // reaches the list as null.
            return valueByString.get(value);
        }

        @JsonValue
        public String getValue() {
            return permission;
        }
    }
}
