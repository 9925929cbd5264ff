package server;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Part of the backend replacement (see BackendServer): its whole state, in memory. Users and their access
 * tokens live here; each other part of the API keeps its own state class, made once per server with
 * {@link #part(Class, Supplier)}.
 */
public final class Store {

    public final Map<String, User> users = new LinkedHashMap<>();
    /** What the server "sent" by mail or SMS, oldest first: {to, text}. Read back through GET stub/outbox. */
    public final List<Map<String, Object>> outbox = new ArrayList<>();
    /** The links in mails, as the mail host's click tracking knows them: tracked link id → the link it leads to. */
    public final Map<String, String> mailLinks = new HashMap<>();
    /** The ids of the users who share a space with the given user; the spaces part sets it. */
    public Function<String, Collection<String>> spaceMates = userId -> Collections.emptyList();
    /** App versions (version codes) below this one are too old: replies to them carry updateUrl. */
    public int minimumAppVersion;
    public String updateUrl;

    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<Class<?>, Object> parts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastId;

    /** The state of one part of the API, made on first use. */
    public <T> T part(Class<T> type, Supplier<T> make) {
        return type.cast(parts.computeIfAbsent(type, t -> make.get()));
    }

    public String newId(String prefix) {
        return prefix + (++lastId);
    }

    public String randomToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        return token.toString();
    }

    public String randomDigits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) digits.append(random.nextInt(10));
        return digits.toString();
    }

    public User userByEmail(String address) {
        for (User user : users.values()) {
            if (user.email(address) != null) return user;
        }
        return null;
    }

    public String issueAccessToken(User user) {
        String token = randomToken();
        accessTokens.put(token, user.id);
        return token;
    }

    public User userForToken(String token) {
        String id = accessTokens.get(token);
        return id == null ? null : users.get(id);
    }

    /** Records a mail or SMS as sent, and shows it on the console for whoever runs the server. */
    public void send(String to, String text) {
        outbox.add(Call.json("to", to, "text", text));
        System.out.println("[outbox] to " + to + ": " + text);
    }
}
