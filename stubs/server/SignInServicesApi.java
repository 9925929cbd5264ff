package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend replacement (see BackendServer): plays the servers behind the sign-in stand-ins
 * in stubs/com/facebook and stubs/com/google/android/gms/auth, which can't be reached here. The stand-in
 * asks the person who they are (e-mail and name) and gets a token for that identity here; the backend's
 * own sign-in endpoints (AccountsApi) accept such tokens. Facebook friends: every other Facebook identity
 * this server knows is a friend. Also serves the outbox of mail and SMS the server "sent", plays the mail
 * host whose click tracking the links in those mails go through (email.appmaker.example, which the tests'
 * and the start command's hosts file, src/test/resources/hosts, point at this machine), and takes the
 * oldest app version the backend still serves.
 *
 * <pre>
 * POST stub/facebook/token  {email, name}  → {token, expires (epoch ms), id}
 * GET  stub/facebook/me      access_token   → {id, name, email}
 * GET  stub/facebook/friends access_token   → {data: [{id, name, installed, picture: {data: {url}}}]}
 * POST stub/google/token    {email, name}  → {idToken}
 * GET  stub/outbox           to             → [{to, text}], what was sent to that address or number
 * GET or POST t/{id}                        a tracked link in a mail: the click is logged, a 302 to the link
 * POST stub/app-version      {minimum, updateUrl}  app versions (codes) below minimum are told to update there
 * </pre>
 */
final class SignInServicesApi {

    static final long FACEBOOK_TOKEN_LIFETIME_MS = 60L * 24 * 3600 * 1000;
    static final long GOOGLE_TOKEN_LIFETIME_MS = 3600L * 1000;

    /** A person as Facebook or Google knows them. */
    static final class Identity {
        final String provider;
        final String id;
        final String email;
        String name;
        long expires;

        Identity(String provider, String id, String email) {
            this.provider = provider;
            this.id = id;
            this.email = email;
        }
    }

    static final class Identities {
        final Map<String, Identity> byToken = new HashMap<>();
        final Map<String, Identity> facebookByEmail = new LinkedHashMap<>();
    }

    private SignInServicesApi() {
    }

    static void register(Router router) {
        router.post("stub/facebook/token", call -> {
            Identities identities = identities(call.store);
            String email = call.required("email").toLowerCase();
            Identity identity = identities.facebookByEmail.get(email);
            if (identity == null) {
                identity = new Identity("facebook", String.valueOf(100000000000L + identities.facebookByEmail.size() + 1), email);
                identities.facebookByEmail.put(email, identity);
            }
            identity.name = call.required("name");
            identity.expires = System.currentTimeMillis() + FACEBOOK_TOKEN_LIFETIME_MS;
            String token = call.store.randomToken();
            identities.byToken.put(token, identity);
            return Call.json("token", token, "expires", identity.expires, "id", identity.id);
        });
        router.get("stub/facebook/me", call -> {
            Identity me = facebookCaller(call);
            return Call.json("id", me.id, "name", me.name, "email", me.email);
        });
        router.get("stub/facebook/friends", call -> {
            Identity me = facebookCaller(call);
            List<Object> friends = new ArrayList<>();
            for (Identity friend : identities(call.store).facebookByEmail.values()) {
                if (friend == me) continue;
                User user = userWithFacebookId(call.store, friend.id);
                friends.add(Call.json("id", friend.id, "name", friend.name, "installed", user != null,
                        "picture", Call.json("data", Call.json("url", user == null ? null : user.avatarSmall))));
            }
            return Call.json("data", friends);
        });
        router.post("stub/google/token", call -> {
            Identity identity = new Identity("google", call.store.newId("g"), call.required("email").toLowerCase());
            identity.name = call.required("name");
            identity.expires = System.currentTimeMillis() + GOOGLE_TOKEN_LIFETIME_MS;
            String token = call.store.randomToken();
            identities(call.store).byToken.put(token, identity);
            return Call.json("idToken", token);
        });
        router.get("t/{id}", SignInServicesApi::followMailLink);
        router.post("t/{id}", SignInServicesApi::followMailLink);
        router.get("stub/outbox", call -> {
            String to = call.required("to");
            List<Object> sent = new ArrayList<>();
            for (Map<String, Object> message : call.store.outbox) {
                if (to.equalsIgnoreCase((String) message.get("to"))) sent.add(message);
            }
            return sent;
        });
        router.post("stub/app-version", call -> {
            call.store.minimumAppVersion = Integer.parseInt(call.required("minimum"));
            call.store.updateUrl = call.required("updateUrl");
            return null;
        });
    }

    private static Object followMailLink(Call call) {
        String link = call.store.mailLinks.get(call.path("id"));
        if (link == null) throw Call.fail(404, "No such link");
        System.out.println("[click] " + link);
        call.exchange.getResponseHeaders().set("Location", link);
        throw new Call.Failure(302, Call.json());
    }

    private static Identities identities(Store store) {
        return store.part(Identities.class, Identities::new);
    }

    /** The identity a token from the given stand-in stands for, or null when unknown or expired. */
    static Identity identity(Store store, String provider, String token) {
        Identity identity = identities(store).byToken.get(token);
        boolean valid = identity != null && identity.provider.equals(provider) && identity.expires > System.currentTimeMillis();
        return valid ? identity : null;
    }

    static User userWithFacebookId(Store store, String facebookId) {
        for (User user : store.users.values()) {
            if (facebookId.equals(user.facebookId)) return user;
        }
        return null;
    }

    private static Identity facebookCaller(Call call) {
        Identity me = identity(call.store, "facebook", call.required("access_token"));
        if (me == null) throw Call.fail(401, "Invalid OAuth access token");
        return me;
    }
}
