package com.synetro.android.api;

import com.synetro.android.responses.AuthenticatedUserResponse;

/** Creates an account. A refusal reads as an AuthenticatedUserResponse: the messages by field. */
public class SignUpUserRequest extends ApiRequest {

    public SignUpUserRequest(String firstName, String lastName, String email, String password) {
        super("users", AuthenticatedUserResponse.class);
        param("firstName", firstName);
        param("lastName", lastName);
        param("email", email);
        param("password", password);
    }
}
