package server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Part of the backend replacement (see BackendServer): accounts. Sign-up and sign-in (e-mail and password,
 * the Facebook and Google stand-ins' tokens, one-time auto-login tokens), the signed-in user's details,
 * names, notification settings, e-mails, phones, push tokens and contacts.
 *
 * <pre>
 * POST users                     {firstName, lastName, email, password}  sign up → {user, accessToken}
 * POST oauth/token               {email, password}        → {accessToken}
 * POST oauth/facebook            {token, expires, permissions}  → access token (signs up on first use)
 * POST oauth/google              {idToken}                → access token (signs up on first use)
 * POST autologin-tokens          {email, password}        → {token}, one-time, for the web return link
 * POST oauth/autologin           {token}                  → access token
 * POST password-resets           {email}                  mails the reset instructions
 * GET  me                        the user, e-mails, phones, settings
 * POST me                        {firstName, lastName, settings}
 * POST me/emails                 {email}                  adds it, mails a verification link
 * POST me/emails/primary         {email}
 * POST me/emails/delete          {email}
 * POST me/emails/verification    mails a new link for each unverified address
 * GET  emails/verify             ?code=                   the mailed link: marks the address verified
 * POST me/phones/code            {phoneNumber}            texts a code
 * POST me/phones                 {phoneNumber, code}      adds the phone when the code matches
 * POST me/phones/primary         {phoneNumber}
 * POST me/phones/delete          {phoneNumber}
 * POST me/push-tokens            {token}
 * POST me/push-tokens/delete     {token}
 * GET  stub/push-tokens          email                    → [token], where the user's pushes would go
 * GET  me/contacts               people who share a space with me; my Facebook friends on the app
 * </pre>
 */
final class AccountsApi {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** Accounts' own state besides the users. */
    static final class State {
        /** One-time auto-login token → user id. */
        final Map<String, String> autoLoginTokens = new HashMap<>();
        /** user id + " " + phone number → the code texted to it. */
        final Map<String, String> phoneCodes = new HashMap<>();
    }

    private AccountsApi() {
    }

    static void register(Router router) {
        router.post("users", AccountsApi::signUp);
        router.post("oauth/token", call -> {
            User user = call.store.userByEmail(call.required("email"));
            if (user == null || !user.hasPassword(call.param("password"))) {
                throw new Call.Failure(400, Call.json("errorDescription", "The e-mail address or the password is wrong."));
            }
            return signedIn(call, user);
        });
        router.post("oauth/facebook", call -> {
            SignInServicesApi.Identity identity = SignInServicesApi.identity(call.store, "facebook", call.required("token"));
            if (identity == null) throw Call.fail(400, "The Facebook token was refused");
            User user = SignInServicesApi.userWithFacebookId(call.store, identity.id);
            if (user == null) user = userForIdentity(call, identity);
            user.facebookId = identity.id;
            return signedIn(call, user);
        });
        router.post("oauth/google", call -> {
            SignInServicesApi.Identity identity = SignInServicesApi.identity(call.store, "google", call.required("idToken"));
            if (identity == null) throw Call.fail(400, "The Google token was refused");
            return signedIn(call, userForIdentity(call, identity));
        });
        router.post("autologin-tokens", call -> {
            User user = call.store.userByEmail(call.required("email"));
            if (user == null || !user.hasPassword(call.param("password"))) throw Call.fail(400, "The e-mail address or the password is wrong.");
            String token = call.store.randomToken();
            state(call).autoLoginTokens.put(token, user.id);
            return Call.json("token", token);
        });
        router.post("oauth/autologin", call -> {
            String userId = state(call).autoLoginTokens.remove(call.required("token"));
            if (userId == null) throw Call.fail(400, "The auto-login token is unknown or used");
            return signedIn(call, call.store.users.get(userId));
        });
        router.post("password-resets", call -> {
            String address = call.required("email");
            if (call.store.userByEmail(address) == null) throw Call.fail(404, "No account has this e-mail address");
            call.store.send(address, "A new password was asked for your account. Follow the instructions in this mail to choose one.");
            return null;
        });

        router.get("me", call -> details(call.user()));
        router.post("me", call -> {
            User user = call.user();
            if (call.param("firstName") != null) user.firstName = call.param("firstName").trim();
            if (call.param("lastName") != null) user.lastName = call.param("lastName").trim();
            if (call.raw("settings") instanceof Map) {
                for (Map.Entry<?, ?> setting : ((Map<?, ?>) call.raw("settings")).entrySet()) {
                    if (user.settings.containsKey(setting.getKey()) && setting.getValue() instanceof Boolean) {
                        user.settings.put((String) setting.getKey(), (Boolean) setting.getValue());
                    }
                }
            }
            return details(user);
        });

        router.post("me/emails", call -> {
            User user = call.user();
            String address = call.required("email");
            if (!EMAIL.matcher(address).matches()) throw Call.fail(400, "This is not an e-mail address");
            if (call.store.userByEmail(address) != null) throw Call.fail(422, "This e-mail address is already taken");
            User.Email email = addEmail(call, user, address);
            return Call.json("clusterEmail", email.json());
        });
        router.post("me/emails/primary", call -> {
            User user = call.user();
            User.Email chosen = ownEmail(call, user);
            for (User.Email email : user.emails) email.primary = email == chosen;
            return Call.json("clusterEmails", emailsJson(user));
        });
        router.post("me/emails/delete", call -> {
            User user = call.user();
            User.Email email = ownEmail(call, user);
            if (email.primary) throw Call.fail(400, "The primary e-mail address can't be removed");
            user.emails.remove(email);
            return Call.json("clusterEmails", emailsJson(user));
        });
        router.post("me/emails/verification", call -> {
            User user = call.user();
            for (User.Email email : user.emails) {
                if (!email.verified) sendVerification(call, email);
            }
            return null;
        });
        router.get("emails/verify", call -> {
            String code = call.required("code");
            for (User user : call.store.users.values()) {
                for (User.Email email : user.emails) {
                    if (code.equals(email.verificationCode)) {
                        email.verified = true;
                        email.verificationCode = null;
                        return email.json();
                    }
                }
            }
            throw Call.fail(404, "This link is unknown or was used");
        });

        router.post("me/phones/code", call -> {
            User user = call.user();
            String number = User.normalized(call.required("phoneNumber"));
            for (User other : call.store.users.values()) {
                if (other.phone(number) != null) throw Call.fail(422, "This phone number is already taken");
            }
            String code = call.store.randomDigits(6);
            state(call).phoneCodes.put(user.id + " " + number, code);
            call.store.send(number, "Your verification code: " + code);
            return null;
        });
        router.post("me/phones", call -> {
            User user = call.user();
            String typed = call.required("phoneNumber");
            String number = User.normalized(typed);
            String sent = state(call).phoneCodes.get(user.id + " " + number);
            if (sent == null || !sent.equals(call.param("code"))) throw Call.fail(400, "The verification code is wrong");
            state(call).phoneCodes.remove(user.id + " " + number);
            User.Phone phone = new User.Phone(typed);
            phone.primary = user.phones.isEmpty();
            user.phones.add(phone);
            return Call.json("clusterPhone", phone.json());
        });
        router.post("me/phones/primary", call -> {
            User user = call.user();
            User.Phone chosen = ownPhone(call, user);
            for (User.Phone phone : user.phones) phone.primary = phone == chosen;
            return Call.json("clusterPhones", phonesJson(user));
        });
        router.post("me/phones/delete", call -> {
            User user = call.user();
            User.Phone phone = ownPhone(call, user);
            user.phones.remove(phone);
            if (phone.primary && !user.phones.isEmpty()) user.phones.get(0).primary = true;
            return Call.json("clusterPhones", phonesJson(user));
        });

        router.post("me/push-tokens", call -> {
            User user = call.user();
            String token = call.required("token");
            for (User other : call.store.users.values()) other.pushTokens.remove(token);
            user.pushTokens.add(token);
            return null;
        });
        router.post("me/push-tokens/delete", call -> {
            call.user().pushTokens.remove(call.required("token"));
            return null;
        });
        router.get("stub/push-tokens", call -> call.store.userByEmail(call.required("email")).pushTokens);

        router.get("me/contacts", call -> {
            User user = call.user();
            Collection<String> mates = call.store.spaceMates.apply(user.id);
            List<Object> recent = new ArrayList<>();
            for (String id : mates) recent.add(call.store.users.get(id).memberJson());
            List<Object> friends = new ArrayList<>();
            for (User other : call.store.users.values()) {
                if (user.facebookId != null && other != user && other.facebookId != null && !mates.contains(other.id)) {
                    friends.add(other.memberJson());
                }
            }
            return Call.json("recentMembers", recent, "friendMembers", friends);
        });
    }

    private static Object signUp(Call call) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        String email = call.param("email") == null ? "" : call.param("email").trim();
        String password = call.param("password") == null ? "" : call.param("password");
        String firstName = call.param("firstName") == null ? "" : call.param("firstName").trim();
        String lastName = call.param("lastName") == null ? "" : call.param("lastName").trim();
        if (!EMAIL.matcher(email).matches()) {
            errors.put("email", List.of("Please enter a valid e-mail address."));
        } else if (call.store.userByEmail(email) != null) {
            errors.put("email", List.of("This e-mail address is already taken."));
        }
        if (password.length() < 6) errors.put("password", List.of("The password needs at least 6 characters."));
        if (firstName.isEmpty()) errors.put("firstName", List.of("Please enter your first name."));
        if (lastName.isEmpty()) errors.put("lastName", List.of("Please enter your last name."));
        if (!errors.isEmpty()) throw new Call.Failure(422, Call.json("errorsMap", errors));
        User user = newUser(call.store, firstName, lastName);
        user.setPassword(password);
        addEmail(call, user, email);
        return Call.json("user", user.json(), "accessToken", call.store.issueAccessToken(user));
    }

    private static User newUser(Store store, String firstName, String lastName) {
        User user = new User(store.newId("u"), firstName, lastName);
        store.users.put(user.id, user);
        return user;
    }

    /** The account with the identity's e-mail address, or a new one, its address verified by the provider. */
    private static User userForIdentity(Call call, SignInServicesApi.Identity identity) {
        User user = call.store.userByEmail(identity.email);
        if (user == null) {
            String name = identity.name.trim();
            int space = name.indexOf(' ');
            user = newUser(call.store, space < 0 ? name : name.substring(0, space), space < 0 ? "" : name.substring(space + 1).trim());
            User.Email email = new User.Email(identity.email);
            email.primary = true;
            user.emails.add(email);
        }
        user.email(identity.email).verified = true;
        return user;
    }

    private static Map<String, Object> signedIn(Call call, User user) {
        return Call.json("accessToken", call.store.issueAccessToken(user));
    }

    private static User.Email addEmail(Call call, User user, String address) {
        User.Email email = new User.Email(address);
        email.primary = user.emails.isEmpty();
        user.emails.add(email);
        sendVerification(call, email);
        return email;
    }

    private static void sendVerification(Call call, User.Email email) {
        email.verificationCode = call.store.randomToken();
        call.store.send(email.address, "Please confirm this address: " + call.baseUrl() + "emails/verify?code=" + email.verificationCode);
    }

    private static User.Email ownEmail(Call call, User user) {
        User.Email email = user.email(call.required("email"));
        if (email == null) throw Call.fail(404, "This e-mail address isn't yours");
        return email;
    }

    private static User.Phone ownPhone(Call call, User user) {
        User.Phone phone = user.phone(call.required("phoneNumber"));
        if (phone == null) throw Call.fail(404, "This phone number isn't yours");
        return phone;
    }

    private static Map<String, Object> details(User user) {
        return Call.json("user", user.json(), "clusterEmails", emailsJson(user), "clusterPhones", phonesJson(user),
                "settings", user.settings);
    }

    private static List<Object> emailsJson(User user) {
        List<Object> list = new ArrayList<>();
        for (User.Email email : user.emails) list.add(email.json());
        return list;
    }

    private static List<Object> phonesJson(User user) {
        List<Object> list = new ArrayList<>();
        for (User.Phone phone : user.phones) list.add(phone.json());
        return list;
    }

    private static State state(Call call) {
        return call.store.part(State.class, State::new);
    }
}
