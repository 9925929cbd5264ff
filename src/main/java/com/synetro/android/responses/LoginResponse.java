package com.synetro.android.responses;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by ApiLoginRequest, AutoLoginRequest, FacebookLoginRequest and GoogleLoginRequest: the
 * OAuth token of the signed-in user, or, on a failed e-mail sign-in, what went wrong.
 */
public class LoginResponse {

    @JsonProperty("accessToken")
    private String accessToken;

    @JsonProperty("errorDescription")
    private String errorDescription;

    public String getAccessToken() {
        return accessToken;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
