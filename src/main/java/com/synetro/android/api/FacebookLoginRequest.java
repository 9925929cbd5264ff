package com.synetro.android.api;

import com.synetro.android.responses.LoginResponse;

import java.util.Set;

/** Signs in, or up, with a Facebook access token: a LoginResponse. */
public class FacebookLoginRequest extends ApiRequest {

    public FacebookLoginRequest(String token, long expires, Set<String> permissions) {
        super("oauth/facebook", LoginResponse.class);
        param("token", token);
        param("expires", expires);
        param("permissions", permissions);
    }
}
