package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stands in for the app's backend, which can't be had on these machines: a small HTTP server on this
 * machine's loopback, its state in memory, serving the endpoints the app's request classes call. It
 * also plays the servers behind the Facebook and Google sign-in stand-ins (see SignInServicesApi).
 *
 * People start it with {@code java -cp ... server.BackendServer [port]}; tests call {@link #start(int)}
 * with port 0 and read the bound port from its result.
 *
 * Each part of the API is a class with a static {@code register(Router)} that adds its routes, called in
 * {@link #start(int)} with one line. A handler reads its {@link Call} (parameters, the signed-in
 * {@link User}) and returns the reply as maps and lists ({@link Call#json}), or throws {@link Call#fail}.
 * A part keeps its own state in a class of its own, reached with {@code call.store.part(Type.class,
 * Type::new)}; the spaces part also sets {@link Store#spaceMates}, which contacts read.
 */
public final class BackendServer {

    public static final int DEFAULT_PORT = 8765;

    private static HttpServer http;

    private BackendServer() {
    }

    /** Starts a fresh server (empty state) on 127.0.0.1 and returns the port it is bound to (0 picks a free one). */
    public static synchronized int start(int port) throws IOException {
        stop();
        Store store = new Store();
        Router router = new Router(store);
        AccountsApi.register(router);
        SignInServicesApi.register(router);
        SpacesApi.register(router);
        PostsApi.register(router);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", router);
        http.start();
        return http.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Backend replacement listening on http://127.0.0.1:" + port + "/");
    }
}
