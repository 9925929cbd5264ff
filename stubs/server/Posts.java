package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend replacement (see BackendServer): the state of the posts part (PostsApi). The
 * assets reserved for uploads with their files, the posts of every space with their comments,
 * favourites, flags and viewed marks, and what happened in each space, for its activity feed.
 */
final class Posts {

    /** A file reserved for an upload, with what the app told of it, and its bytes once sent. */
    static final class Asset {
        final String id;
        final String ownerId;
        /** The upload's type as AssetUploadTask names it: pt, pf, ps, pp or v. */
        final String type;
        final int width;
        final int height;
        final long timeTaken;
        final Double latitude;
        final Double longitude;
        /** The last segment of the URL the file is sent to. */
        final String uploadKey;
        String mimeType;
        /** The first file sent: a library photo's thumbnail, else the file itself. */
        byte[] thumbnail;
        /** The latest file sent: the full-size photo once it follows its thumbnail. */
        byte[] file;
        boolean posted;

        Asset(String id, String ownerId, String type, int width, int height, long timeTaken, Double latitude, Double longitude, String uploadKey) {
            this.id = id;
            this.ownerId = ownerId;
            this.type = type;
            this.width = width;
            this.height = height;
            this.timeTaken = timeTaken;
            this.latitude = latitude;
            this.longitude = longitude;
            this.uploadKey = uploadKey;
        }
    }

    static final class Comment {
        final String id;
        final String userId;
        final String body;
        /** Seconds since the epoch. */
        final double createTime;

        Comment(String id, String userId, String body, double createTime) {
            this.id = id;
            this.userId = userId;
            this.body = body;
            this.createTime = createTime;
        }
    }

    /** A post of kind p (photo), v (video), n (note) or l (location). */
    static final class Post {
        final String id;
        final String spaceId;
        final String userId;
        final String kind;
        /** Seconds since the epoch. */
        final long uploadTime;
        /** The order posts were made in, which breaks ties of upload time. */
        final int sequence;
        Asset asset;
        /** A note, a photo's caption or a place's name. */
        String text;
        /** When the photo or video was taken (seconds); the upload time for other posts. */
        long timeTaken;
        Double latitude;
        Double longitude;
        double accuracy;
        /** Newest first. */
        final List<String> favoritedBy = new ArrayList<>();
        final List<String> flaggedBy = new ArrayList<>();
        final List<String> viewedBy = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();

        Post(String id, String spaceId, String userId, String kind, long uploadTime, int sequence) {
            this.id = id;
            this.spaceId = spaceId;
            this.userId = userId;
            this.kind = kind;
            this.uploadTime = uploadTime;
            this.sequence = sequence;
            this.timeTaken = uploadTime;
        }

        boolean isMedia() {
            return kind.equals("p") || kind.equals("v");
        }
    }

    /** One line of a space's activity: who posted, commented on or favourited which posts. */
    static final class Event {
        final String spaceId;
        final String userId;
        /** posts, comment or favorite. */
        final String what;
        final List<String> postIds;
        /** The comment's id for a comment. */
        final String commentId;
        final long time;

        Event(String spaceId, String userId, String what, List<String> postIds, String commentId, long time) {
            this.spaceId = spaceId;
            this.userId = userId;
            this.what = what;
            this.postIds = postIds;
            this.commentId = commentId;
            this.time = time;
        }
    }

    final Map<String, Asset> assets = new HashMap<>();
    final Map<String, Asset> assetsByUploadKey = new HashMap<>();
    /** In the order they were made. */
    final Map<String, Post> posts = new LinkedHashMap<>();
    /** Oldest first. */
    final List<Event> events = new ArrayList<>();
}
