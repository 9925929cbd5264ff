package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import server.SignInStandIn;

/**
 * Stands in for Google sign-in (Google and Play services can't be reached here): signing in asks the
 * person who they are in a small dialog, which starts with the account last chosen; the backend
 * replacement issues an ID token for them, and the outcome comes back through the activity's
 * onActivityResult with the given request code, to be read with getSignedInAccountFromIntent.
 */
public final class GoogleSignIn {

    private static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static void signIn(Activity activity, int requestCode) {
        SignInStandIn.ask(activity, "Google (stand-in)", lastAccount == null ? "" : lastAccount.getEmail(), "stub/google/token", requestCode);
    }

    /** The account the sign-in gave, or null when it was cancelled or refused. */
    public static GoogleSignInAccount getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.hasExtra("error") || !data.hasExtra("idToken")) return null;
        lastAccount = new GoogleSignInAccount(data.getStringExtra("idToken"), data.getStringExtra("email"));
        return lastAccount;
    }

    /** Forgets the account chosen last. */
    public static void signOut() {
        lastAccount = null;
    }
}
