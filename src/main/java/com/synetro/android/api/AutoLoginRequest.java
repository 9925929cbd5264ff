package com.synetro.android.api;

import com.synetro.android.responses.LoginResponse;

/** Signs in with the one-time token of the web return link: a LoginResponse. */
public class AutoLoginRequest extends ApiRequest {

    public AutoLoginRequest(String token) {
        super("oauth/autologin", LoginResponse.class);
        param("token", token);
    }
}
