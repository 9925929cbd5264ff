package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stands in for Google sign-in (Google and Play services can't be reached here): the client's sign-in
 * intent opens {@link GoogleSignInActivity}, whose small dialog asks the person who they are; the backend
 * replacement issues an ID token for them, and the activity's result is read with
 * getSignedInAccountFromIntent.
 */
public final class GoogleSignIn {

    /** The account chosen last, which the dialog starts with; the client's signOut forgets it. */
    static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** The account the sign-in gave, or an ApiException when it was cancelled or refused. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra("idToken")) {
            String error = data == null ? null : data.getStringExtra("error");
            return new Task<>(null, new ApiException(error == null ? "Sign-in cancelled" : error));
        }
        lastAccount = new GoogleSignInAccount(data.getStringExtra("idToken"), data.getStringExtra("email"));
        return new Task<>(lastAccount, null);
    }
}
