package server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.Spaces.Member;
import server.Spaces.Space;

/**
 * Part of the backend replacement (see BackendServer): posts. Assets reserved for uploads, the files
 * sent to them and served back; photos, videos, notes and places posted in a space, listed for the
 * feed, the grid, the map and the cover chooser in four orders, page by page; comments, favourites,
 * flags, deletes, viewed marks; a space's banner taken from a photo; a member's stats; the activity
 * feed as HTML with links the app follows (spaces://clusters/..., spaces://users/...). Who may see
 * and do what in a space is the spaces part's (Spaces); a space's JSON gets its post-derived fields
 * here ({@link #addSpaceFields}, {@link #addMemberFields}), a member leaving may take their posts
 * along, and the space's archive lists its posts.
 *
 * <pre>
 * POST assets                  {assets: [{type, width, height, timeTaken, latitude, longitude}]}
 *                              → [{id, uploaderCallback, target: {width, height}, quality}], one per asset
 * POST uploads                 ?callbackUrl=, the file as the body; a profile photo (type pp) becomes the avatar
 * GET  assets/{id}/{size}      the file: thumbnail (the first sent), medium, fullscreen, fullsize, video
 * GET  spaces/{id}/posts       ?type=feed|grid|map|banner &amp;sort=upload_time|photographer|time_taken|favorites
 *                              &amp;after=postId &amp;limit= , or ?ids=p1,p2 → {posts, users, invitedMembers}
 * POST spaces/{id}/posts       {assets: [{id, caption}]}  posts uploaded photos and videos
 * POST spaces/{id}/notes       {text}
 * POST spaces/{id}/locations   {name, latitude, longitude, accuracy}
 * GET  spaces/{id}/feed        → {activitiesHtml, feedPhotos, clusterUsers}
 * POST spaces/{id}/banner      {postId} → {cluster}
 * GET  spaces/{id}/members/{userId}/stats → {stats: {lastVisitTime, favoritesCount, commentsCount, viewedPhotosCount}}
 * GET  posts/{id}              → {photo, users}
 * GET  posts/{id}/comments     → {comments, favorites, users}
 * POST posts/{id}/comments     {body} → {comment, photo, users}
 * POST posts/{id}/comments/{commentId}/delete → {photo, users}
 * POST posts/{id}/favorite, posts/{id}/unfavorite, posts/{id}/flag, posts/{id}/unflag, posts/{id}/delete
 * POST posts/viewed            {postIds}
 * </pre>
 */
final class PostsApi {

    private static final int PAGE_SIZE = 20;
    /** The longest side photos are sent at, and profile photos. */
    private static final int PHOTO_SIDE = 2048;
    private static final int AVATAR_SIDE = 512;
    private static final int RECENT_COMMENTS = 3;
    private static final String LINK = "spaces://";

    private PostsApi() {
    }

    static void register(Router router) {
        Spaces spaces = Spaces.of(router.store);
        spaces.leaveListeners.add((space, userId, deletePosts) -> {
            if (deletePosts) {
                posts(router.store).posts.values().removeIf(post -> post.spaceId.equals(space.id) && post.userId.equals(userId));
                if (!posts(router.store).posts.containsKey(space.bannerPostId)) space.bannerPostId = null;
            }
        });
        spaces.archivedPosts = space -> {
            List<Object> archived = new ArrayList<>();
            for (Posts.Post post : spacePosts(router.store, space.id)) {
                archived.add(Call.json("id", post.id, "kind", post.kind, "userId", post.userId, "uploadTime", post.uploadTime,
                        "text", post.text, "latitude", post.latitude, "longitude", post.longitude, "comments", post.comments.size()));
            }
            return archived;
        };

        router.post("assets", PostsApi::reserveAssets);
        router.post("uploads", PostsApi::receiveFile);
        router.get("assets/{id}/{size}", call -> {
            Posts.Asset asset = posts(call).assets.get(call.path("id"));
            if (asset == null || asset.file == null) throw Call.fail(404, "No such file");
            return call.path("size").equals("thumbnail") ? asset.thumbnail : asset.file;
        });

        router.get("spaces/{id}/posts", PostsApi::listPosts);
        router.post("spaces/{id}/posts", PostsApi::postAssets);
        router.post("spaces/{id}/notes", call -> {
            String text = call.required("text");
            Posts.Post note = newPost(call, postingSpace(call), "n");
            note.text = text;
            posted(call, List.of(note));
            return null;
        });
        router.post("spaces/{id}/locations", call -> {
            Space space = postingSpace(call);
            if (!(call.raw("latitude") instanceof Number) || !(call.raw("longitude") instanceof Number)) {
                throw Call.fail(400, "latitude and longitude are missing");
            }
            Posts.Post place = newPost(call, space, "l");
            place.text = call.param("name");
            place.latitude = ((Number) call.raw("latitude")).doubleValue();
            place.longitude = ((Number) call.raw("longitude")).doubleValue();
            place.accuracy = call.raw("accuracy") instanceof Number ? ((Number) call.raw("accuracy")).doubleValue() : 0;
            posted(call, List.of(place));
            return null;
        });
        router.get("spaces/{id}/feed", PostsApi::feed);
        router.post("spaces/{id}/banner", call -> {
            Space space = memberSpace(call);
            Posts.Post post = posts(call).posts.get(call.required("postId"));
            if (post == null || !post.spaceId.equals(space.id) || !post.kind.equals("p")) throw Call.fail(404, "No such photo in this space");
            if (!Spaces.of(call.store).may(space, call.user().id, "edit_metadata")) throw Call.fail(403, "You may not change this space's cover");
            space.bannerPostId = post.id;
            return Call.json("cluster", SpacesApi.clusterJson(call, space, call.user()));
        });
        router.get("spaces/{id}/members/{userId}/stats", call -> {
            Space space = memberSpace(call);
            String userId = call.path("userId");
            Member member = space.members.get(userId);
            int favorites = 0;
            int comments = 0;
            int viewed = 0;
            for (Posts.Post post : spacePosts(call.store, space.id)) {
                if (post.favoritedBy.contains(userId)) favorites++;
                for (Posts.Comment comment : post.comments) {
                    if (comment.userId.equals(userId)) comments++;
                }
                if (post.isMedia() && post.viewedBy.contains(userId)) viewed++;
            }
            return Call.json("stats", Call.json("lastVisitTime", member == null || member.lastVisit == null ? 0 : member.lastVisit.longValue(),
                    "favoritesCount", favorites, "commentsCount", comments, "viewedPhotosCount", viewed));
        });

        router.post("posts/viewed", call -> {
            User user = call.user();
            for (Object id : list(call.raw("postIds"))) {
                Posts.Post post = posts(call).posts.get(String.valueOf(id));
                if (post != null && isMember(call, post.spaceId) && !post.userId.equals(user.id)
                        && !post.viewedBy.contains(user.id)) {
                    post.viewedBy.add(0, user.id);
                }
            }
            return null;
        });
        router.get("posts/{id}", call -> postReply(call, visiblePost(call), null));
        router.get("posts/{id}/comments", call -> {
            Posts.Post post = visiblePost(call);
            List<Object> comments = new ArrayList<>();
            for (Posts.Comment comment : post.comments) comments.add(commentJson(comment));
            List<Object> favorites = new ArrayList<>();
            for (String userId : post.favoritedBy) favorites.add(Call.json("userId", userId));
            return Call.json("comments", comments, "favorites", favorites, "users", users(call, mentioned(call, post)));
        });
        router.post("posts/{id}/comments", call -> {
            Posts.Post post = visiblePost(call);
            Posts.Comment comment = new Posts.Comment(call.store.newId("k"), call.user().id, call.required("body"),
                    System.currentTimeMillis() / 1000.0);
            post.comments.add(comment);
            posts(call).events.add(new Posts.Event(post.spaceId, comment.userId, "comment", List.of(post.id), comment.id, now()));
            return postReply(call, post, commentJson(comment));
        });
        router.post("posts/{id}/comments/{commentId}/delete", call -> {
            Posts.Post post = visiblePost(call);
            String commentId = call.path("commentId");
            Posts.Comment comment = post.comments.stream().filter(c -> c.id.equals(commentId)).findFirst().orElse(null);
            if (comment == null) throw Call.fail(404, "No such comment");
            if (!comment.userId.equals(call.user().id)) throw Call.fail(403, "Only its writer may delete a comment");
            post.comments.remove(comment);
            posts(call).events.removeIf(event -> commentId.equals(event.commentId));
            return postReply(call, post, null);
        });
        router.post("posts/{id}/favorite", call -> {
            Posts.Post post = visiblePost(call);
            String userId = call.user().id;
            if (!post.favoritedBy.contains(userId)) {
                post.favoritedBy.add(0, userId);
                posts(call).events.add(new Posts.Event(post.spaceId, userId, "favorite", List.of(post.id), null, now()));
            }
            return null;
        });
        router.post("posts/{id}/unfavorite", call -> {
            Posts.Post post = visiblePost(call);
            String userId = call.user().id;
            post.favoritedBy.remove(userId);
            posts(call).events.removeIf(event -> event.what.equals("favorite") && event.userId.equals(userId) && event.postIds.contains(post.id));
            return null;
        });
        router.post("posts/{id}/flag", call -> {
            Posts.Post post = visiblePost(call);
            if (!post.flaggedBy.contains(call.user().id)) post.flaggedBy.add(call.user().id);
            return null;
        });
        router.post("posts/{id}/unflag", call -> {
            visiblePost(call).flaggedBy.remove(call.user().id);
            return null;
        });
        router.post("posts/{id}/delete", call -> {
            Posts.Post post = visiblePost(call);
            if (!mayRemove(call, post, call.user().id)) throw Call.fail(403, "You may not delete this post");
            posts(call).posts.remove(post.id);
            Space space = Spaces.of(call.store).spaces.get(post.spaceId);
            if (post.id.equals(space.bannerPostId)) space.bannerPostId = null;
            return null;
        });
    }

    /**
     * A space's fields that come from its posts, for SpacesApi.clusterJson: photosCount (all its posts:
     * the app shows it as the posts count, and its first-post prompt while it is 0), the banner's
     * image, and unreadByKind (posts by kind and comments "c" by others since the member's last visit).
     */
    static void addSpaceFields(Call call, Space space, Member member, Map<String, Object> json) {
        int count = 0;
        Map<String, Integer> unread = new LinkedHashMap<>();
        double lastVisit = member == null || member.lastVisit == null ? 0 : member.lastVisit;
        for (Posts.Post post : spacePosts(call.store, space.id)) {
            count++;
            if (member == null) continue;
            if (!post.userId.equals(member.userId) && post.uploadTime > lastVisit) unread.merge(post.kind, 1, Integer::sum);
            for (Posts.Comment comment : post.comments) {
                if (!comment.userId.equals(member.userId) && comment.createTime > lastVisit) unread.merge("c", 1, Integer::sum);
            }
        }
        Posts.Post banner = space.bannerPostId == null ? null : posts(call).posts.get(space.bannerPostId);
        json.put("photosCount", count);
        json.put("imageUrls", Call.json("banner", banner == null ? null : fileUrl(call.baseUrl(), banner.asset, "fullscreen")));
        json.put("unreadByKind", unread);
    }

    /** A member's fields that come from their posts, for SpacesApi.memberJson: photosCount and hasContributed. */
    static void addMemberFields(Call call, Space space, String userId, Map<String, Object> json) {
        int media = 0;
        boolean contributed = false;
        for (Posts.Post post : spacePosts(call.store, space.id)) {
            if (!post.userId.equals(userId)) continue;
            contributed = true;
            if (post.isMedia()) media++;
        }
        json.put("photosCount", media);
        json.put("hasContributed", contributed);
    }

    private static Object reserveAssets(Call call) {
        User user = call.user();
        List<Object> reserved = new ArrayList<>();
        for (Object item : list(call.raw("assets"))) {
            Map<?, ?> wanted = (Map<?, ?>) item;
            String type = String.valueOf(wanted.get("type"));
            Posts.Asset asset = new Posts.Asset(call.store.newId("a"), user.id, type, (int) number(wanted.get("width")),
                    (int) number(wanted.get("height")), (long) number(wanted.get("timeTaken")),
                    wanted.get("latitude") instanceof Number ? number(wanted.get("latitude")) : null,
                    wanted.get("longitude") instanceof Number ? number(wanted.get("longitude")) : null, call.store.randomToken());
            posts(call).assets.put(asset.id, asset);
            posts(call).assetsByUploadKey.put(asset.uploadKey, asset);
            // Videos are sent as they are; photos no larger than the side.
            int side = type.equals("v") ? 0 : type.equals("pp") ? AVATAR_SIDE : PHOTO_SIDE;
            double scale = Math.min(1, side / (double) Math.max(1, Math.max(asset.width, asset.height)));
            reserved.add(Call.json("id", asset.id, "uploaderCallback", call.baseUrl() + "uploads/" + asset.uploadKey,
                    "target", side == 0 ? null : Call.json("width", (int) Math.round(asset.width * scale), "height", (int) Math.round(asset.height * scale)),
                    "quality", side == 0 ? 0 : 0.9));
        }
        return reserved;
    }

    private static Object receiveFile(Call call) {
        User user = call.user();
        String callbackUrl = call.required("callbackUrl");
        Posts.Asset asset = posts(call).assetsByUploadKey.get(callbackUrl.substring(callbackUrl.lastIndexOf('/') + 1));
        if (asset == null || !asset.ownerId.equals(user.id)) throw Call.fail(404, "No such upload");
        if (call.body.length == 0) throw Call.fail(400, "The file is empty");
        asset.mimeType = call.exchange.getRequestHeaders().getFirst("Content-Type");
        if (asset.thumbnail == null) asset.thumbnail = call.body;
        asset.file = call.body;
        if (asset.type.equals("pp")) {
            user.avatarSmall = fileUrl(call.baseUrl(), asset, "fullsize");
            user.avatarLarge = user.avatarSmall;
        }
        return null;
    }

    private static Object postAssets(Call call) {
        Space space = postingSpace(call);
        User user = call.user();
        List<Posts.Asset> assets = new ArrayList<>();
        for (Object item : list(call.raw("assets"))) {
            Posts.Asset asset = posts(call).assets.get(String.valueOf(((Map<?, ?>) item).get("id")));
            if (asset == null || !asset.ownerId.equals(user.id) || asset.file == null || asset.posted) {
                throw Call.fail(400, "Each asset must be yours, uploaded and not yet posted");
            }
            assets.add(asset);
        }
        List<Posts.Post> set = new ArrayList<>();
        for (int i = 0; i < assets.size(); i++) {
            Posts.Asset asset = assets.get(i);
            Object caption = ((Map<?, ?>) list(call.raw("assets")).get(i)).get("caption");
            Posts.Post post = newPost(call, space, asset.type.equals("v") ? "v" : "p");
            asset.posted = true;
            post.asset = asset;
            post.text = caption == null || caption.toString().trim().isEmpty() ? null : caption.toString();
            if (asset.timeTaken > 0) post.timeTaken = asset.timeTaken;
            post.latitude = asset.latitude;
            post.longitude = asset.longitude;
            set.add(post);
        }
        posted(call, set);
        return null;
    }

    private static Posts.Post newPost(Call call, Space space, String kind) {
        Posts posts = posts(call);
        Posts.Post post = new Posts.Post(call.store.newId("p"), space.id, call.user().id, kind, now(), posts.posts.size());
        posts.posts.put(post.id, post);
        space.updateTime = Spaces.now();
        return post;
    }

    /** One line of the space's activity for the posts the caller just made together. */
    private static void posted(Call call, List<Posts.Post> set) {
        List<String> ids = new ArrayList<>();
        for (Posts.Post post : set) ids.add(post.id);
        Posts.Post first = set.get(0);
        posts(call).events.add(new Posts.Event(first.spaceId, first.userId, "posts", ids, null, first.uploadTime));
    }

    private static Object listPosts(Call call) {
        Space space = memberSpace(call);
        String type = call.param("type") == null ? "feed" : call.param("type");
        List<Posts.Post> shown = new ArrayList<>();
        for (Posts.Post post : spacePosts(call.store, space.id)) {
            boolean fits = type.equals("grid") ? post.isMedia()
                    : type.equals("map") ? post.latitude != null
                    : type.equals("banner") ? post.kind.equals("p") : true;
            if (fits) shown.add(post);
        }
        List<Posts.Post> page = new ArrayList<>();
        if (call.param("ids") != null) {
            for (String id : call.param("ids").split(",")) {
                for (Posts.Post post : shown) {
                    if (post.id.equals(id)) page.add(post);
                }
            }
        } else {
            shown.sort(order(call, call.param("sort")));
            int start = 0;
            if (call.param("after") != null) {
                start = shown.size();
                for (int i = 0; i < shown.size(); i++) {
                    if (shown.get(i).id.equals(call.param("after"))) start = i + 1;
                }
            }
            int limit = call.param("limit") == null ? PAGE_SIZE : Integer.parseInt(call.param("limit"));
            page.addAll(shown.subList(start, Math.min(shown.size(), start + limit)));
        }
        List<Object> json = new ArrayList<>();
        Set<String> mentioned = new LinkedHashSet<>();
        for (Posts.Post post : page) {
            json.add(postJson(call, post));
            mentioned.addAll(mentioned(call, post));
        }
        List<Object> invited = new ArrayList<>();
        for (Spaces.Invitation invitation : space.invitations) invited.add(SpacesApi.invitationJson(call, space, invitation, call.user()));
        return Call.json("posts", json, "users", users(call, mentioned), "invitedMembers", invited);
    }

    /** Newest upload first, unless the grid asks for the photographer's name, the time taken (newest first) or the favourites count. */
    private static Comparator<Posts.Post> order(Call call, String sort) {
        Comparator<Posts.Post> newest = Comparator.<Posts.Post>comparingLong(post -> post.uploadTime)
                .thenComparingInt(post -> post.sequence).reversed();
        if ("photographer".equals(sort)) {
            return Comparator.<Posts.Post, String>comparing(post -> {
                User user = call.store.users.get(post.userId);
                return user == null ? "" : (user.firstName + " " + user.lastName).toLowerCase();
            }).thenComparing(post -> post.userId).thenComparing(newest);
        }
        if ("time_taken".equals(sort)) return Comparator.<Posts.Post>comparingLong(post -> -post.timeTaken).thenComparing(newest);
        if ("favorites".equals(sort)) return Comparator.<Posts.Post>comparingInt(post -> -post.favoritedBy.size()).thenComparing(newest);
        return newest;
    }

    private static Object feed(Call call) {
        String spaceId = memberSpace(call).id;
        Posts posts = posts(call);
        StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"><style>"
                + "body{font-family:sans-serif;margin:0;opacity:.6}body.active{opacity:1}div{padding:12px 16px;border-bottom:1px solid #ddd}"
                + "a{color:#1565c0;text-decoration:none}small{color:#777;display:block}</style>"
                + "<script>function activate(){document.body.className='active';}</script></head><body>");
        Map<String, Object> feedPhotos = new LinkedHashMap<>();
        Set<String> actors = new LinkedHashSet<>();
        long now = now();
        for (int i = posts.events.size() - 1; i >= 0; i--) {
            Posts.Event event = posts.events.get(i);
            if (!event.spaceId.equals(spaceId)) continue;
            List<Posts.Post> about = new ArrayList<>();
            for (String id : event.postIds) {
                if (posts.posts.containsKey(id)) about.add(posts.posts.get(id));
            }
            User actor = call.store.users.get(event.userId);
            if (about.isEmpty() || actor == null) continue;
            actors.add(actor.id);
            String space = LINK + "clusters/" + spaceId;
            Posts.Post first = about.get(0);
            html.append("<div><a href=\"").append(LINK).append("users/").append(actor.id).append("\">")
                    .append(escape(actor.firstName + " " + actor.lastName)).append("</a> ");
            if (event.what.equals("posts") && first.kind.equals("n")) {
                html.append("wrote: ").append(escape(first.text));
            } else if (event.what.equals("posts") && first.kind.equals("l")) {
                html.append("shared a place: ").append(escape(first.text == null ? "" : first.text));
            } else if (event.what.equals("posts")) {
                List<String> ids = new ArrayList<>();
                for (Posts.Post post : about) {
                    ids.add(post.id);
                    feedPhotos.put(post.id, postJson(call, post));
                }
                String noun = about.stream().allMatch(post -> post.kind.equals("v")) ? "video" : about.stream().allMatch(post -> post.kind.equals("p")) ? "photo" : "post";
                html.append("posted <a href=\"").append(space).append("/photos?photos=").append(String.join(",", ids)).append("\">")
                        .append(about.size() == 1 ? "a " + noun : about.size() + " " + noun + "s").append("</a>");
            } else {
                feedPhotos.put(first.id, postJson(call, first));
                boolean comment = event.what.equals("comment");
                User poster = call.store.users.get(first.userId);
                html.append(comment ? "commented on " : "favourited ").append("<a href=\"").append(space).append("/photos/").append(first.id)
                        .append(comment ? "?target=comments" : "").append("\">")
                        .append(poster == null ? "a" : escape(poster.firstName) + "'s").append(first.kind.equals("v") ? " video" : first.isMedia() ? " photo" : " post").append("</a>");
            }
            html.append("<small>").append(ago(now - event.time)).append("</small></div>");
        }
        html.append("<div><a href=\"").append(LINK).append("clusters/").append(spaceId).append("/members\">See the members</a></div></body></html>");
        return Call.json("activitiesHtml", html.toString(), "feedPhotos", feedPhotos, "clusterUsers", users(call, actors));
    }

    private static String ago(long seconds) {
        if (seconds < 60) return "just now";
        if (seconds < 3600) return seconds / 60 + " min ago";
        if (seconds < 86400) return seconds / 3600 + " h ago";
        return seconds / 86400 + " d ago";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The post as ClusterPost reads it, for the caller. Every post has imageUrls (null URLs without a file): the slider reads them first. */
    private static Map<String, Object> postJson(Call call, Posts.Post post) {
        String viewerId = call.user().id;
        List<String> notViewed = new ArrayList<>();
        for (String memberId : Spaces.of(call.store).spaces.get(post.spaceId).members.keySet()) {
            if (!memberId.equals(post.userId) && !post.viewedBy.contains(memberId)) notViewed.add(memberId);
        }
        List<String> permissions = new ArrayList<>();
        if (mayRemove(call, post, viewerId)) permissions.add("remove");
        if (!post.userId.equals(viewerId)) permissions.add("flag");
        if (post.isMedia()) permissions.addAll(List.of("download", "share"));
        permissions.addAll(List.of("comment", "favorite"));
        Map<String, Object> comments = null;
        if (!post.comments.isEmpty()) {
            List<Object> recent = new ArrayList<>();
            for (Posts.Comment comment : post.comments.subList(Math.max(1, post.comments.size() - RECENT_COMMENTS), post.comments.size())) {
                recent.add(commentJson(comment));
            }
            comments = Call.json("firstComment", commentJson(post.comments.get(0)), "recentComments", recent);
        }
        Posts.Asset asset = post.asset;
        String base = call.baseUrl();
        return Call.json("clusterId", post.spaceId, "userId", post.userId, "assetId", asset == null ? null : asset.id,
                "id", post.id, "uploadTime", post.uploadTime,
                "location", post.latitude == null ? null : Call.json("latitude", post.latitude, "longitude", post.longitude, "accuracy", post.accuracy),
                "favoritesCount", post.favoritedBy.size(), "favoritedBy", post.favoritedBy, "commentsCount", post.comments.size(),
                "imageUrls", Call.json("thumbnail", fileUrl(base, asset, "thumbnail"), "medium", fileUrl(base, asset, "medium"),
                        "fullscreen", fileUrl(base, asset, "fullscreen"), "fullsize", fileUrl(base, asset, "fullsize")),
                "videoUrls", post.kind.equals("v") ? Call.json("fullsize", fileUrl(base, asset, "video")) : null,
                "overlay", post.text == null ? null : Call.json("text", post.text), "kind", post.kind,
                "flaggedBy", post.flaggedBy, "viewedBy", post.viewedBy, "notViewedBy", notViewed,
                "aspectRatio", asset == null || asset.height <= 0 ? 1.0 : asset.width / (double) asset.height,
                "comments", comments, "permissions", permissions, "tags", List.of(),
                "animated", asset != null && "image/gif".equals(asset.mimeType));
    }

    private static Map<String, Object> commentJson(Posts.Comment comment) {
        return Call.json("id", comment.id, "userId", comment.userId, "body", comment.body, "createTime", comment.createTime);
    }

    /** {photo, users}, and the comment when one was added. */
    private static Map<String, Object> postReply(Call call, Posts.Post post, Map<String, Object> comment) {
        Map<String, Object> reply = Call.json("photo", postJson(call, post), "users", users(call, mentioned(call, post)));
        if (comment != null) reply.put("comment", comment);
        return reply;
    }

    /** Everyone a post's JSON names: poster, members, and whoever favourited, flagged or commented. */
    private static Set<String> mentioned(Call call, Posts.Post post) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(post.userId);
        ids.addAll(Spaces.of(call.store).spaces.get(post.spaceId).members.keySet());
        ids.addAll(post.favoritedBy);
        ids.addAll(post.flaggedBy);
        for (Posts.Comment comment : post.comments) ids.add(comment.userId);
        return ids;
    }

    private static Map<String, Object> users(Call call, Collection<String> ids) {
        Map<String, Object> users = new LinkedHashMap<>();
        for (String id : ids) {
            User user = call.store.users.get(id);
            if (user != null) users.put(id, user.json());
        }
        return users;
    }

    private static String fileUrl(String baseUrl, Posts.Asset asset, String size) {
        return asset == null ? null : baseUrl + "assets/" + asset.id + "/" + size;
    }

    private static boolean mayRemove(Call call, Posts.Post post, String userId) {
        Member member = Spaces.of(call.store).spaces.get(post.spaceId).members.get(userId);
        return post.userId.equals(userId) || member != null && member.admin;
    }

    /** The space of the path, which the caller must be a member of. */
    private static Space memberSpace(Call call) {
        Spaces spaces = Spaces.of(call.store);
        spaces.claimInvitations();
        Space space = spaces.spaces.get(call.path("id"));
        if (space == null) throw Call.fail(404, "No such space");
        if (!space.members.containsKey(call.user().id)) throw Call.fail(403, "You are not a member of this space");
        return space;
    }

    /** The space of the path, which the caller must be allowed to post to. */
    private static Space postingSpace(Call call) {
        Space space = memberSpace(call);
        if (!Spaces.of(call.store).may(space, call.user().id, "post")) throw Call.fail(403, "An admin of this space has not allowed posting");
        return space;
    }

    /** The post of the path, in a space the caller is a member of. */
    private static Posts.Post visiblePost(Call call) {
        Posts.Post post = posts(call).posts.get(call.path("id"));
        if (post == null || !isMember(call, post.spaceId)) throw Call.fail(404, "No such post");
        return post;
    }

    private static boolean isMember(Call call, String spaceId) {
        Space space = Spaces.of(call.store).spaces.get(spaceId);
        return space != null && space.members.containsKey(call.user().id);
    }

    private static List<Posts.Post> spacePosts(Store store, String spaceId) {
        List<Posts.Post> found = new ArrayList<>();
        for (Posts.Post post : posts(store).posts.values()) {
            if (post.spaceId.equals(spaceId)) found.add(post);
        }
        return found;
    }

    private static List<?> list(Object value) {
        if (!(value instanceof List)) throw Call.fail(400, "A list is missing");
        return (List<?>) value;
    }

    private static double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Posts posts(Call call) {
        return posts(call.store);
    }

    private static Posts posts(Store store) {
        return store.part(Posts.class, Posts::new);
    }
}
