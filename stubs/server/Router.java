package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend replacement (see BackendServer): sends each request to the handler registered for
 * its method and path. A reply to an app whose App-Version header is below the store's minimum carries the
 * Update-Url header. A path pattern is relative to the server's root; a segment in braces, such as
 * {@code spaces/{id}/members}, matches any one segment and is read with {@link Call#path(String)}.
 */
public final class Router implements HttpHandler {

    /** Answers one call with the object to send back as JSON (a byte[] goes as it is), or throws a {@link Call.Failure}. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/");
            this.handler = handler;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || path.length != segments.length) return null;
            Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                String segment = segments[i];
                if (segment.startsWith("{")) {
                    vars.put(segment.substring(1, segment.length() - 1), path[i]);
                } else if (!segment.equals(path[i])) {
                    return null;
                }
            }
            return vars;
        }
    }

    public final Store store;
    private final List<Route> routes = new ArrayList<>();

    Router(Store store) {
        this.store = store;
    }

    public void get(String pattern, Handler handler) {
        routes.add(new Route("GET", pattern, handler));
    }

    public void post(String pattern, Handler handler) {
        routes.add(new Route("POST", pattern, handler));
    }

    /** Runs on the server's one dispatching thread, so handlers need no locking. */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            Route found = null;
            Map<String, String> vars = null;
            for (Route route : routes) {
                vars = route.match(exchange.getRequestMethod(), path);
                if (vars != null) {
                    found = route;
                    break;
                }
            }
            if (found == null) throw Call.fail(404, "No such endpoint");
            reply = found.handler.handle(new Call(exchange, store, vars));
            if (reply == null) reply = Call.json();
        } catch (Call.Failure failure) {
            status = failure.status;
            reply = failure.body;
        } catch (Exception e) {
            status = 500;
            reply = Call.json("error", String.valueOf(e));
        }
        String appVersion = exchange.getRequestHeaders().getFirst("App-Version");
        if (appVersion != null && appVersion.matches("\\d+") && Integer.parseInt(appVersion) < store.minimumAppVersion) {
            exchange.getResponseHeaders().set("Update-Url", store.updateUrl);
        }
        boolean file = reply instanceof byte[];
        byte[] bytes = file ? (byte[]) reply : Call.MAPPER.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", file ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
