/*
 * Wraps one Google Sign-In client, built once per instance, that asks for the user's email and an
 * ID token for the server client id read from resources. The calls run in order: signIn launches
 * the client's intent, and the activity later passes the outcome through onActivityResult, which
 * then calls onSuccess with the account or onError.
 */
package com.synetro.android.utils

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.synetro.android.R

/**
 * Google sign-in for [activity]: [signIn] starts it, and the activity hands its result for [RC_SIGN_IN]
 * to [onActivityResult], which gives the account to [onSuccess] or calls [onError].
 */
class GoogleLogin(
    private val activity: Activity,
    private val onSuccess: (GoogleSignInAccount) -> Unit,
    private val onError: () -> Unit
) {

    companion object {
        val RC_SIGN_IN = 9001
    }

    private val client = GoogleSignIn.getClient(activity, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(activity.getString(R.string.google_server_client_id))
        .requestEmail()
        .build())

    fun signIn() {
        activity.startActivityForResult(client.signInIntent, RC_SIGN_IN)
    }

    /**
     * requestCode and resultCode are not checked, so the activity must forward only results for
     * RC_SIGN_IN; a cancelled or failed sign-in arrives as the ApiException thrown by getResult.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            onSuccess(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java))
        } catch (e: ApiException) {
            onError()
        }
    }

    fun logout() {
        // The Task returned by signOut is not awaited, so sign-out may finish after this returns.
        client.signOut()
    }
}
