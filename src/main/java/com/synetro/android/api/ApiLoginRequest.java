package com.synetro.android.api;

import com.synetro.android.responses.LoginResponse;

/** Signs in with e-mail and password: a LoginResponse, whose error description tells a refusal. */
public class ApiLoginRequest extends ApiRequest {

    public ApiLoginRequest(String email, String password) {
        super("oauth/token", LoginResponse.class);
        param("email", email);
        param("password", password);
    }
}
