package server;

import com.sun.net.httpserver.HttpExchange;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the backend replacement (see BackendServer): one request as a handler sees it. Parameters come
 * from the query string and from a JSON or form-encoded body (any other body, such as a file, stays in
 * {@link #body}); the caller is the user whose access token is in the {@code Authorization: Bearer} header.
 */
public final class Call {

    static final ObjectMapper MAPPER = new ObjectMapper();

    /** A refused call: the HTTP status and the JSON body sent back. */
    public static final class Failure extends RuntimeException {
        final int status;
        final Object body;

        public Failure(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    public final HttpExchange exchange;
    public final Store store;
    private final Map<String, String> pathVars;
    private final Map<String, Object> params = new HashMap<>();
    /** The request's body as sent; JSON and form bodies are also read into the parameters. */
    public final byte[] body;

    Call(HttpExchange exchange, Store store, Map<String, String> pathVars) throws IOException {
        this.exchange = exchange;
        this.store = store;
        this.pathVars = pathVars;
        readForm(exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            readForm(new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("application/json") && body.length > 0) {
            params.putAll(MAPPER.readValue(body, Map.class));
        }
    }

    private void readForm(String form) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** A {name} segment of the route's pattern. */
    public String path(String name) {
        return pathVars.get(name);
    }

    /** A parameter as text, or null when absent. */
    public String param(String name) {
        Object value = params.get(name);
        return value == null ? null : value.toString();
    }

    /** A parameter as JSON sent it (map, list, number...), or null. */
    public Object raw(String name) {
        return params.get(name);
    }

    /** A parameter that must be there and not blank; else a 400. */
    public String required(String name) {
        String value = param(name);
        if (value == null || value.trim().isEmpty()) throw fail(400, name + " is missing");
        return value.trim();
    }

    /** The signed-in caller; a 401 when the access token is missing or unknown. */
    public User user() {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        User user = header != null && header.startsWith("Bearer ") ? store.userForToken(header.substring(7)) : null;
        if (user == null) throw fail(401, "Sign in first");
        return user;
    }

    /** This server's root URL as the caller reached it, for links it sends out. */
    public String baseUrl() {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
    }

    /** A link for a mail: the mail host's tracking link, on this server's port, which leads on to the given one. */
    public String mailLink(String link) {
        String id = store.randomToken();
        store.mailLinks.put(id, link);
        return "http://email.appmaker.example:" + exchange.getLocalAddress().getPort() + "/t/" + id;
    }

    public static Failure fail(int status, String message) {
        return new Failure(status, json("error", message));
    }

    /** A JSON object from alternating names and values, in that order. */
    public static Map<String, Object> json(Object... namesAndValues) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }
}
