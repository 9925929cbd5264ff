package com.facebook.login;

import com.facebook.AccessToken;

/** Stands in for Facebook login's result (Facebook can't be reached here): the access token it gave. */
public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
