package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.Spaces.Invitation;
import server.Spaces.Member;
import server.Spaces.Space;

/**
 * Part of the backend replacement (see BackendServer): spaces, their members, invitations, invitation
 * codes and requests to join; the state and its rules are in {@link Spaces}. A space's JSON, as the
 * app's Cluster reads it, is built in {@link #clusterJson} alone.
 *
 * <pre>
 * GET  spaces                                    my spaces; those invited at an address I hold unverified, by address
 * POST spaces                        {name}      creates one, with me as its admin → {cluster}
 * GET  spaces/{id}                               {cluster, members, membershipRequests, users, permissionSettings}
 * POST spaces/{id}                   {name}      renames it
 * POST spaces/{id}/permission-settings {permissionSettings}  what every member may do (admins)
 * POST spaces/{id}/alerts            {receiveAlerts}
 * POST spaces/{id}/visits                        marks my visit (what is unread counts from it)
 * POST spaces/{id}/leave             {deletePhotos}
 * POST spaces/{id}/archive                       mails me a link to the archive
 * GET  spaces/{id}/archive           ?key=       the mailed link: a zip of the space and its posts
 * POST spaces/{id}/members           {contacts: [{name, email, phone, userId, facebookId}], invitationMessage, pending}
 *                                                invites them; pending ones wait until sent
 * POST spaces/{id}/members/remove    {userId, invitationId}  removes a member or an invitation (admins)
 * POST spaces/{id}/admins            {userId, admin}  promotes a member or demotes an admin (admins)
 * POST spaces/{id}/invitations/send  {invitationMessage}     sends the pending invitations
 * POST spaces/{id}/invitations/nudge {invitationId}          reminds an invitee who has not come yet
 * POST spaces/{id}/membership-requests           asks to join
 * POST spaces/{id}/membership-requests/remove {membershipRequestId}  declines a request
 * GET  invitation-codes              ?id=        {invitationCode: {code}}
 * GET  invitation-codes/{code}                   the space the code opens → {cluster, clusterUser}
 * POST invitation-codes/{code}/accept            joins it
 * </pre>
 */
final class SpacesApi {

    /** Where the app opens an invitation code (IntroActivity). */
    static final String INVITATION_LINK = "https://links.appmaker.example/i/";

    private SpacesApi() {
    }

    static void register(Router router) {
        router.store.spaceMates = userId -> Spaces.of(router.store).mates(userId);

        get(router, "spaces", call -> {
            User user = call.user();
            List<Space> mine = new ArrayList<>();
            Map<String, List<Object>> unverified = new LinkedHashMap<>();
            for (Space space : spaces(call).spaces.values()) {
                if (space.members.containsKey(user.id)) mine.add(space);
                for (Invitation invitation : space.invitations) {
                    User.Email email = invitation.email == null ? null : user.email(invitation.email);
                    if (!invitation.pending && email != null && !email.verified) {
                        unverified.computeIfAbsent(email.address, address -> new ArrayList<>()).add(clusterJson(call, space, user));
                    }
                }
            }
            mine.sort(Comparator.comparingDouble((Space space) -> space.updateTime).reversed());
            List<Object> clusters = new ArrayList<>();
            for (Space space : mine) clusters.add(clusterJson(call, space, user));
            return Call.json("clusters", clusters, "unverifiedClusters", unverified);
        });
        post(router, "spaces", call -> {
            User user = call.user();
            return Call.json("cluster", clusterJson(call, spaces(call).create(call.required("name"), user.id), user));
        });
        get(router, "spaces/{id}", call -> {
            User user = call.user();
            Space space = space(call);
            Spaces spaces = spaces(call);
            List<Object> members = new ArrayList<>();
            List<Object> requests = new ArrayList<>();
            Map<String, Object> users = new LinkedHashMap<>();
            if (space.members.containsKey(user.id)) {
                for (Member member : space.members.values()) members.add(memberJson(call, space, member, user));
                for (Invitation invitation : space.invitations) members.add(invitationJson(call, space, invitation, user));
            }
            if (spaces.may(space, user.id, "manage_members")) {
                for (Map.Entry<String, String> request : space.membershipRequests.entrySet()) {
                    requests.add(Call.json("id", request.getKey(), "userId", request.getValue()));
                    users.put(request.getValue(), call.store.users.get(request.getValue()).json());
                }
            }
            Member me = spaces.member(space, user.id);
            return Call.json("cluster", clusterJson(call, space, user), "members", members, "membershipRequests", requests,
                    "users", users, "permissionSettings", me != null && me.admin ? new ArrayList<>(space.permissionSettings) : null);
        });
        post(router, "spaces/{id}", call -> {
            Space space = allowed(call, "edit_metadata");
            space.name = call.required("name");
            return Call.json("cluster", clusterJson(call, space, call.user()));
        });
        post(router, "spaces/{id}/permission-settings", call -> {
            Space space = memberSpace(call);
            if (!spaces(call).member(space, call.user().id).admin) throw Call.fail(403, "Only admins can change this");
            space.permissionSettings.clear();
            for (Object setting : list(call.raw("permissionSettings"))) {
                if (Spaces.SETTINGS.contains(setting)) space.permissionSettings.add((String) setting);
            }
            return null;
        });
        post(router, "spaces/{id}/alerts", call -> {
            Space space = memberSpace(call);
            spaces(call).member(space, call.user().id).muted = !Boolean.parseBoolean(call.required("receiveAlerts"));
            return null;
        });
        post(router, "spaces/{id}/visits", call -> {
            Space space = memberSpace(call);
            spaces(call).member(space, call.user().id).lastVisit = Spaces.now();
            return null;
        });
        post(router, "spaces/{id}/leave", call -> {
            spaces(call).leave(memberSpace(call), call.user().id, Boolean.parseBoolean(call.param("deletePhotos")));
            return null;
        });
        post(router, "spaces/{id}/archive", call -> {
            Space space = memberSpace(call);
            String address = call.user().primaryEmail();
            if (address == null) throw Call.fail(400, "Add an e-mail address to receive the archive");
            String key = call.store.randomToken();
            spaces(call).archiveKeys.put(key, space.id);
            call.store.send(address, "The archive of " + space.name + " is ready: " + call.baseUrl() + "spaces/" + space.id + "/archive?key=" + key);
            return null;
        });
        get(router, "spaces/{id}/archive", call -> {
            Space space = space(call);
            if (!space.id.equals(spaces(call).archiveKeys.get(call.required("key")))) throw Call.fail(404, "This link is unknown");
            call.exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + space.id + ".zip\"");
            return archive(space, spaces(call).archivedPosts.apply(space));
        });

        post(router, "spaces/{id}/members", call -> {
            User user = call.user();
            Space space = allowed(call, "manage_members");
            boolean pending = Boolean.parseBoolean(call.param("pending"));
            for (Object entry : list(call.raw("contacts"))) {
                Map<?, ?> contact = (Map<?, ?>) entry;
                Invitation invitation = new Invitation(call.store.newId("i"), user.id);
                invitation.name = (String) contact.get("name");
                invitation.email = (String) contact.get("email");
                invitation.phone = contact.get("phone") == null ? null : User.normalized((String) contact.get("phone"));
                invitation.userId = (String) contact.get("userId");
                if (invitation.userId == null && contact.get("facebookId") != null) {
                    User friend = SignInServicesApi.userWithFacebookId(call.store, (String) contact.get("facebookId"));
                    invitation.userId = friend == null ? null : friend.id;
                }
                if (invitation.userId != null && !call.store.users.containsKey(invitation.userId)) throw Call.fail(404, "No such user");
                boolean reachable = invitation.userId != null || invitation.email != null || invitation.phone != null;
                if (!reachable || space.members.containsKey(invitation.userId)) continue;
                invitation.pending = pending;
                space.invitations.add(invitation);
                if (!pending) send(call, space, invitation, call.param("invitationMessage"));
            }
            return null;
        });
        post(router, "spaces/{id}/members/remove", call -> {
            Space space = memberSpace(call);
            String userId = call.param("userId");
            if (!spaces(call).member(space, call.user().id).admin || space.ownerId.equals(userId)) {
                throw Call.fail(403, "You can't remove this member");
            }
            if (!spaces(call).remove(space, userId, call.param("invitationId"))) throw Call.fail(404, "No such member or invitation");
            return null;
        });
        post(router, "spaces/{id}/admins", call -> {
            Space space = memberSpace(call);
            Member member = space.members.get(call.required("userId"));
            if (member == null) throw Call.fail(404, "No such member");
            if (!space.members.get(call.user().id).admin || member.userId.equals(space.ownerId) || member.userId.equals(call.user().id)) {
                throw Call.fail(403, "You can't change this member's role");
            }
            member.admin = Boolean.parseBoolean(call.required("admin"));
            return null;
        });
        post(router, "spaces/{id}/invitations/send", call -> {
            Space space = allowed(call, "manage_members");
            for (Invitation invitation : space.invitations) {
                if (invitation.pending) {
                    invitation.pending = false;
                    send(call, space, invitation, call.param("invitationMessage"));
                }
            }
            return null;
        });
        post(router, "spaces/{id}/invitations/nudge", call -> {
            Space space = allowed(call, "manage_members");
            String invitationId = call.required("invitationId");
            String to = null;
            for (Invitation invitation : space.invitations) {
                if (invitation.id.equals(invitationId) && !invitation.pending) to = address(call, invitation);
            }
            for (Member member : space.members.values()) {
                if (invitationId.equals(member.invitationId) && member.lastVisit == null) to = call.store.users.get(member.userId).primaryEmail();
            }
            if (to == null) throw Call.fail(404, "No such invitation waiting");
            call.store.send(to, "A reminder: " + call.user().names().get("fullName") + " is waiting for you in the space "
                    + space.name + ". " + INVITATION_LINK + space.invitationCode);
            return null;
        });
        post(router, "spaces/{id}/membership-requests", call -> {
            User user = call.user();
            Space space = space(call);
            if (!space.members.containsKey(user.id) && !space.membershipRequests.containsValue(user.id)) {
                space.membershipRequests.put(call.store.newId("r"), user.id);
                String owner = call.store.users.get(space.ownerId).primaryEmail();
                if (owner != null) call.store.send(owner, user.names().get("fullName") + " asks to join the space " + space.name + ".");
            }
            return null;
        });
        post(router, "spaces/{id}/membership-requests/remove", call -> {
            Space space = allowed(call, "manage_members");
            if (space.membershipRequests.remove(call.required("membershipRequestId")) == null) throw Call.fail(404, "No such request");
            return null;
        });

        get(router, "invitation-codes", call -> {
            String id = call.required("id");
            for (Space space : spaces(call).spaces.values()) {
                if (space.invitationCodeId.equals(id)) {
                    if (!spaces(call).may(space, call.user().id, "manage_members")) throw Call.fail(403, "You can't share this space's code");
                    return Call.json("invitationCode", Call.json("code", space.invitationCode));
                }
            }
            throw Call.fail(404, "No such invitation code");
        });
        get(router, "invitation-codes/{code}", call -> {
            User user = call.user();
            Space space = codeSpace(call);
            return Call.json("cluster", clusterJson(call, space, user), "clusterUser", call.store.users.get(space.ownerId).json());
        });
        post(router, "invitation-codes/{code}/accept", call -> {
            User user = call.user();
            Space space = codeSpace(call);
            spaces(call).join(space, user.id);
            return Call.json("cluster", clusterJson(call, space, user));
        });
    }

    /**
     * A space as the app's Cluster reads it, for the given user. The posts part adds here what comes
     * from the posts: photosCount, imageUrls.banner (the banner post's image) and unreadByKind (what was
     * posted since the member's lastVisit).
     */
    static Map<String, Object> clusterJson(Call call, Space space, User user) {
        Spaces spaces = spaces(call);
        Member member = spaces.member(space, user.id);
        List<String> permissions = new ArrayList<>();
        if (member != null) {
            if (spaces.may(space, user.id, "post")) permissions.add("post");
            if (spaces.may(space, user.id, "edit_metadata")) permissions.addAll(List.of("edit_name", "edit_banner"));
            if (spaces.may(space, user.id, "manage_members")) permissions.addAll(List.of("invite_members", "manage_code"));
            permissions.add("archive");
            if (member.admin) permissions.add("edit_permissions");
        }
        Map<String, Object> json = Call.json("id", space.id, "userId", space.ownerId, "name", space.name, "imageUrls", Call.json("banner", null),
                "updateTime", space.updateTime, "photosCount", 0, "membersCount", space.members.size(),
                "bannerPhotoId", space.bannerPostId, "lastVisitTime", member == null ? null : member.lastVisit,
                "isMuted", member != null && member.muted, "hasRequestedToJoin", space.membershipRequests.containsValue(user.id),
                "isMember", member != null, "permissions", permissions, "invitationCodeId", space.invitationCodeId);
        PostsApi.addSpaceFields(call, space, member, json);
        return json;
    }

    /** A member as the app's ClusterMember reads it, with what the viewer may do to them. The posts part adds photosCount and hasContributed. */
    static Map<String, Object> memberJson(Call call, Space space, Member member, User viewer) {
        Map<String, Object> json = call.store.users.get(member.userId).memberJson();
        json.putAll(Call.json("admin", member.admin, "latestVisitTime", member.lastVisit, "joinedTime", member.joinedTime,
                "inviterUserId", member.inviterUserId, "invitationId", member.invitationId, "photosCount", 0,
                "permissions", memberPermissions(call, space, member.userId, member.lastVisit == null, viewer)));
        PostsApi.addMemberFields(call, space, member.userId, json);
        return json;
    }

    /** An invitation nobody holds yet, or not sent yet, as a ClusterMember. */
    static Map<String, Object> invitationJson(Call call, Space space, Invitation invitation, User viewer) {
        User holder = invitation.userId == null ? null : call.store.users.get(invitation.userId);
        String name = invitation.name != null && !invitation.name.trim().isEmpty() ? invitation.name
                : invitation.email != null ? invitation.email : invitation.phone;
        String[] names = name.trim().split("\\s+", 2);
        User invited = new User(null, names[0], names.length > 1 ? names[1] : "");
        Map<String, Object> json = holder != null ? holder.memberJson()
                : Call.json("names", invited.names(), "email", invitation.email, "phone", invitation.phone, "avatarUrls", invited.avatarUrls());
        json.putAll(Call.json("invitationId", invitation.id, "inviterUserId", invitation.inviterUserId, "pending", invitation.pending,
                "permissions", memberPermissions(call, space, null, !invitation.pending, viewer)));
        return json;
    }

    /** What the viewer may do to a member (userId) or an invitation (null); waiting: invited and not come yet. */
    private static List<String> memberPermissions(Call call, Space space, String userId, boolean waiting, User viewer) {
        Member me = spaces(call).member(space, viewer.id);
        Member member = userId == null ? null : space.members.get(userId);
        boolean other = !viewer.id.equals(userId) && !space.ownerId.equals(userId);
        List<String> permissions = new ArrayList<>();
        if (me.admin && other) permissions.add("remove");
        if (waiting && other && spaces(call).may(space, viewer.id, "manage_members")) permissions.add("nudge");
        if (me.admin && other && member != null) permissions.add(member.admin ? "demote_admin" : "promote_admin");
        return permissions;
    }

    /** Sends the invitation: a mail or text with the space's link, to the address, number or user. */
    private static void send(Call call, Space space, Invitation invitation, String message) {
        String to = address(call, invitation);
        if (to == null) return;
        String inviter = (String) call.store.users.get(invitation.inviterUserId).names().get("fullName");
        call.store.send(to, (message == null || message.trim().isEmpty() ? "" : message.trim() + "\n") + inviter
                + " invites you to the space " + space.name + ": " + call.mailLink(INVITATION_LINK + space.invitationCode));
    }

    private static String address(Call call, Invitation invitation) {
        if (invitation.email != null) return invitation.email;
        if (invitation.phone != null) return invitation.phone;
        return call.store.users.get(invitation.userId).primaryEmail();
    }

    /** A zip of the space (space.json) and its posts (posts.json). */
    private static byte[] archive(Space space, Object posts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("space.json"));
            zip.write(Call.MAPPER.writeValueAsBytes(Call.json("id", space.id, "name", space.name)));
            zip.putNextEntry(new ZipEntry("posts.json"));
            zip.write(Call.MAPPER.writeValueAsBytes(posts));
        }
        return bytes.toByteArray();
    }

    private static Spaces spaces(Call call) {
        return Spaces.of(call.store);
    }

    private static Space space(Call call) {
        Space space = spaces(call).spaces.get(call.path("id"));
        if (space == null) throw Call.fail(404, "No such space");
        return space;
    }

    private static Space memberSpace(Call call) {
        Space space = space(call);
        if (!space.members.containsKey(call.user().id)) throw Call.fail(403, "You are not a member of this space");
        return space;
    }

    /** The space, when the caller may do what the setting covers there. */
    private static Space allowed(Call call, String setting) {
        Space space = memberSpace(call);
        if (!spaces(call).may(space, call.user().id, setting)) throw Call.fail(403, "An admin of this space has not allowed this");
        return space;
    }

    private static Space codeSpace(Call call) {
        Space space = spaces(call).byCode(call.path("code"));
        if (space == null) throw Call.fail(404, "No space has this invitation code");
        return space;
    }

    private static List<?> list(Object value) {
        return value instanceof List ? (List<?>) value : List.of();
    }

    /** Routes a call after the invitations that users now hold have become memberships. */
    private static void get(Router router, String pattern, Router.Handler handler) {
        router.get(pattern, claimingFirst(handler));
    }

    private static void post(Router router, String pattern, Router.Handler handler) {
        router.post(pattern, claimingFirst(handler));
    }

    private static Router.Handler claimingFirst(Router.Handler handler) {
        return call -> {
            Spaces.of(call.store).claimInvitations();
            return handler.handle(call);
        };
    }
}
