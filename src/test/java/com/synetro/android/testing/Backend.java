package com.synetro.android.testing;

import com.synetro.android.api.ApiLoginRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.api.SignUpUserRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.responses.LoginResponse;

import org.json.JSONArray;

import java.io.IOException;
import java.net.URLEncoder;

import server.BackendServer;
import server.SignInStandIn;

import static org.junit.Assert.assertTrue;

/**
 * The backend replacement (stubs/server) for tests: {@link #start()} in @BeforeClass, {@link #stop()} in
 * @AfterClass, {@link #pointApp()} in @Before; then the app's requests reach it.
 */
public final class Backend {

    private static String url;

    private Backend() {
    }

    /** Starts a fresh replacement, with empty state, on a free port. */
    public static void start() throws IOException {
        url = "http://127.0.0.1:" + BackendServer.start(0) + "/";
    }

    public static void stop() {
        BackendServer.stop();
    }

    /** Points the app's requests, and the sign-in stand-ins, at the running replacement. */
    public static void pointApp() {
        ApiRequest.setBaseUrl(url);
    }

    /** Points the app's requests where the replacement answers none of them (404), as when it fails; {@link #pointApp()} points them back. */
    public static void pointAppNowhere() {
        ApiRequest.setBaseUrl(url + "nowhere/");
    }

    /**
     * Signs a new user up and in through the app's requests, and keeps the token as LoginActivity does
     * (preference, both request clients, the user fetched). Returns the access token.
     */
    public static String signUpAndSignIn(String firstName, String lastName, String email, String password) {
        assertTrue(Replies.post(new SignUpUserRequest(firstName, lastName, email, password)).succeeded);
        return signIn(email, password);
    }

    /** Signs a user in through the app's request, and keeps the token as LoginActivity does. Returns it. */
    public static String signIn(String email, String password) {
        Replies.Reply login = Replies.post(new ApiLoginRequest(email, password));
        assertTrue(login.succeeded);
        String token = ((LoginResponse) login.result()).getAccessToken();
        ClusterApplication app = ClusterApplication.getInstance();
        app.getApplicationPreferences().edit().putString("oauth_access_token", token).commit();
        ApiRequest.setOauthToken(token);
        NewApiRequest.getInstance().setAuthToken(token);
        app.setUser(null);
        app.getUserInformation();
        Replies.waitFor(() -> app.getUser() != null);
        return token;
    }

    /** The texts of the mails and SMS the replacement sent to an address or number, oldest first. */
    public static JSONArray sentTo(String to) throws Exception {
        String[] reply = SignInStandIn.fetch("stub/outbox?to=" + URLEncoder.encode(to, "UTF-8"), null);
        return new JSONArray(reply[1]);
    }
}
