package com.facebook;

import java.util.Date;
import java.util.Set;

/**
 * Stands in for Facebook login's access token (Facebook can't be reached here): a token the backend
 * replacement's Facebook stand-in issued (see server.SignInStandIn), with its expiry and the permissions
 * asked for. The current token is kept for the running app.
 */
public final class AccessToken {

    private static AccessToken current;

    private final String token;
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(String token, Set<String> permissions, Date expires) {
        this.token = token;
        this.permissions = permissions;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
