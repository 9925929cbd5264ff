package com.synetro.android.utils

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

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

    fun signIn() {
        GoogleSignIn.signIn(activity, RC_SIGN_IN)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val account = if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK) GoogleSignIn.getSignedInAccountFromIntent(data) else null
        if (account != null) onSuccess(account) else onError()
    }

    fun logout() {
        GoogleSignIn.signOut()
    }
}
