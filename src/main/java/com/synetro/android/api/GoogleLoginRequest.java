package com.synetro.android.api;

import com.synetro.android.responses.LoginResponse;

import java.util.Set;

/** Signs in, or up, with a Google ID token: a LoginResponse; a 400 when the token is refused. */
public class GoogleLoginRequest extends ApiRequest {

    public GoogleLoginRequest(String idToken, long expires, Set<String> permissions) {
        super("oauth/google", LoginResponse.class);
        param("idToken", idToken);
        param("expires", expires);
        param("permissions", permissions);
    }
}
