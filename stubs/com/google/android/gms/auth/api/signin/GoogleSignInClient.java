package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/** Stands in for Google sign-in's client (see GoogleSignIn): its sign-in intent and sign-out. */
public class GoogleSignInClient {

    private final Activity activity;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
    }

    /** Opens the stand-in's sign-in screen, whose result goes back to the activity that starts it. */
    public Intent getSignInIntent() {
        return new Intent(activity, GoogleSignInActivity.class);
    }

    /** Forgets the account chosen last. */
    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return new Task<>(null, null);
    }
}
