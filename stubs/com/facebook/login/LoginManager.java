package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import server.SignInStandIn;

/**
 * Stands in for Facebook login (Facebook can't be reached here): logging in asks the person who they are in
 * a small dialog, gets a Facebook token for them from the backend replacement, and returns the outcome
 * through the activity's onActivityResult to the callback registered on its CallbackManager.
 */
public class LoginManager {

    /** The request code of the login's activity result. */
    static final int REQUEST_CODE = 0xface;

    private static final LoginManager INSTANCE = new LoginManager();

    private Set<String> permissions = new LinkedHashSet<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Registry) callbackManager).handlers.put(REQUEST_CODE, (requestCode, resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else {
                AccessToken token = new AccessToken(data.getStringExtra("token"), permissions, new Date(Long.parseLong(data.getStringExtra("expires"))));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        this.permissions = new LinkedHashSet<>(permissions);
        SignInStandIn.ask(activity, "Facebook (stand-in)", "", "stub/facebook/token", REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
