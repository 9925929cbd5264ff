package com.google.android.gms.auth.api.signin;

/**
 * Stands in for a Google sign-in account (Google sign-in can't be reached here): the person's e-mail and
 * name, and an ID token the backend replacement's Google stand-in issued for them (see GoogleSignIn).
 */
public class GoogleSignInAccount {

    private final String idToken;
    private final String email;

    GoogleSignInAccount(String idToken, String email) {
        this.idToken = idToken;
        this.email = email;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }
}
