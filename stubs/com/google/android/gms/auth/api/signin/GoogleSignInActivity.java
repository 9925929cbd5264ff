package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import server.SignInStandIn;

/**
 * Stands in for the screen Google sign-in opens from GoogleSignInClient.getSignInIntent(): the stand-in's
 * dialog (server.SignInStandIn), which starts with the account chosen last; its outcome is this
 * activity's result.
 */
public class GoogleSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = GoogleSignIn.lastAccount == null ? "" : GoogleSignIn.lastAccount.getEmail();
        SignInStandIn.ask(this, "Google (stand-in)", email, "stub/google/token", 0);
    }

    /** Where the dialog hands its outcome. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
