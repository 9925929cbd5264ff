package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Part of the backend replacement (see BackendServer): the spaces' state, and the rules the spaces part
 * and the posts part both follow (who is a member, who may do what). One per server: {@link #of(Store)}.
 *
 * An invitation names a person by user id, e-mail address or phone number. Once sent, it turns into a
 * membership as soon as a user holds it: that user, a verified address of theirs, or their number
 * ({@link #claimInvitations()}, run before each spaces call). An address that a user holds unverified
 * shows that user the space as waiting for the address to be verified.
 */
public final class Spaces {

    /** What an admin lets every member do: the values of ClusterDetailResponse.ClusterPermissionSettings. */
    static final List<String> SETTINGS = List.of("edit_metadata", "manage_members", "post");

    /** Hears that someone left a space, and whether they chose to have their posts deleted. */
    public interface LeaveListener {
        void left(Space space, String userId, boolean deletePosts);
    }

    public static final class Space {
        public final String id;
        public String name;
        public String ownerId;
        /** The post shown as the space's banner, or null; the posts part sets it. */
        public String bannerPostId;
        /** Seconds since the epoch of the space's last change (creation, a post). */
        public double updateTime = now();
        /** The SETTINGS values that every member has, not only admins. */
        public final Set<String> permissionSettings = new LinkedHashSet<>(SETTINGS);
        public final String invitationCodeId;
        public final String invitationCode;
        /** By user id, in the order they came. */
        public final Map<String, Member> members = new LinkedHashMap<>();
        /** Invitations not yet held by a user, or not sent yet. */
        public final List<Invitation> invitations = new ArrayList<>();
        /** Open requests to join: request id → user id. */
        public final Map<String, String> membershipRequests = new LinkedHashMap<>();

        Space(String id, String invitationCodeId, String invitationCode) {
            this.id = id;
            this.invitationCodeId = invitationCodeId;
            this.invitationCode = invitationCode;
        }
    }

    public static final class Member {
        public final String userId;
        public boolean admin;
        /** Alerts for this space turned off. */
        public boolean muted;
        public final double joinedTime = now();
        /** Seconds since the epoch of the member's last visit; null until they open the space. */
        public Double lastVisit;
        /** Who invited them and with which invitation; null for the creator, a code or an allowed request. */
        String inviterUserId;
        String invitationId;

        Member(String userId) {
            this.userId = userId;
        }
    }

    public static final class Invitation {
        final String id;
        final String inviterUserId;
        String name;
        String userId;
        String email;
        String phone;
        /** Kept back until the inviter sends the space's pending invitations. */
        boolean pending;

        Invitation(String id, String inviterUserId) {
            this.id = id;
            this.inviterUserId = inviterUserId;
        }
    }

    public final Map<String, Space> spaces = new LinkedHashMap<>();
    /** Told of every departure, in order; the posts part adds itself here. */
    public final List<LeaveListener> leaveListeners = new ArrayList<>();
    /** A space's posts as the archive holds them (posts.json); the posts part sets it. */
    public Function<Space, Object> archivedPosts = space -> List.of();
    /** The key in a mailed archive link → the space's id. */
    final Map<String, String> archiveKeys = new HashMap<>();
    private final Store store;

    private Spaces(Store store) {
        this.store = store;
    }

    public static Spaces of(Store store) {
        return store.part(Spaces.class, () -> new Spaces(store));
    }

    static double now() {
        return System.currentTimeMillis() / 1000.0;
    }

    public Member member(Space space, String userId) {
        return space.members.get(userId);
    }

    /** Whether the user is an admin, or a member with the given setting (a SETTINGS value) granted to all. */
    public boolean may(Space space, String userId, String setting) {
        Member member = member(space, userId);
        return member != null && (member.admin || space.permissionSettings.contains(setting));
    }

    Space create(String name, String ownerId) {
        String code;
        do {
            code = store.randomToken().substring(0, 8);
        } while (byCode(code) != null);
        Space space = new Space(store.newId("s"), store.newId("ic"), code);
        space.name = name;
        space.ownerId = ownerId;
        Member owner = join(space, ownerId);
        owner.admin = true;
        owner.lastVisit = now();
        spaces.put(space.id, space);
        return space;
    }

    Space byCode(String code) {
        for (Space space : spaces.values()) {
            if (space.invitationCode.equalsIgnoreCase(code)) return space;
        }
        return null;
    }

    /** Makes the user a member, once; their open request and any invitation addressed to them are done with. */
    Member join(Space space, String userId) {
        Member member = space.members.get(userId);
        if (member == null) {
            member = new Member(userId);
            space.members.put(userId, member);
        }
        space.membershipRequests.values().remove(userId);
        User user = store.users.get(userId);
        space.invitations.removeIf(invitation -> userId.equals(invitation.userId)
                || invitation.email != null && user.email(invitation.email) != null
                || invitation.phone != null && user.phone(invitation.phone) != null);
        return member;
    }

    void leave(Space space, String userId, boolean deletePosts) {
        space.members.remove(userId);
        if (userId.equals(space.ownerId)) {
            Member heir = null;
            for (Member member : space.members.values()) {
                if (heir == null || member.admin && !heir.admin) heir = member;
            }
            if (heir == null) {
                spaces.remove(space.id);
            } else {
                heir.admin = true;
                space.ownerId = heir.userId;
            }
        }
        for (LeaveListener listener : leaveListeners) listener.left(space, userId, deletePosts);
    }

    /** Turns each sent invitation that a user now holds into that user's membership. */
    void claimInvitations() {
        for (Space space : spaces.values()) {
            for (Invitation invitation : new ArrayList<>(space.invitations)) {
                User user = invitation.pending ? null : holder(invitation);
                if (user != null) {
                    Member member = join(space, user.id);
                    if (member.inviterUserId == null) {
                        member.inviterUserId = invitation.inviterUserId;
                        member.invitationId = invitation.id;
                    }
                }
            }
        }
    }

    /** The user the invitation is for: by id, number or verified address; null while nobody holds it. */
    User holder(Invitation invitation) {
        if (invitation.userId != null) return store.users.get(invitation.userId);
        for (User user : store.users.values()) {
            if (invitation.phone != null && user.phone(invitation.phone) != null) return user;
            User.Email email = invitation.email == null ? null : user.email(invitation.email);
            if (email != null && email.verified) return user;
        }
        return null;
    }

    /** The ids of the people who share a space with the user. */
    Set<String> mates(String userId) {
        claimInvitations();
        Set<String> mates = new LinkedHashSet<>();
        for (Space space : spaces.values()) {
            if (space.members.containsKey(userId)) mates.addAll(space.members.keySet());
        }
        mates.remove(userId);
        return mates;
    }

    /** Removes a member or an invitation; true when there was one. */
    boolean remove(Space space, String userId, String invitationId) {
        if (userId != null && space.members.remove(userId) != null) return true;
        Iterator<Invitation> invitations = space.invitations.iterator();
        while (invitationId != null && invitations.hasNext()) {
            if (invitations.next().id.equals(invitationId)) {
                invitations.remove();
                return true;
            }
        }
        return false;
    }
}
