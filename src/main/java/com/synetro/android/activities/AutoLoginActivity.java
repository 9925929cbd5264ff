/*
 * Handles an intent carrying an auto-login token. It may first store an invitation code in the app
 * preferences, then posts the token to the server. On success it stores the returned access token,
 * requests user information, opens ClustersActivity and posts FinishIntroEvent so IntroActivity
 * can close. On failure, or when there is no token or no intent at all, it falls back to
 * LoginActivity. Every path ends by finishing this activity.
 */
package com.synetro.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.AutoLoginRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.FinishIntroEvent;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.LoginResponse;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class AutoLoginActivity extends Activity {

    private static final String AUTO_LOGIN_TOKEN = "autologin_token";
    private static final String CLUSTER_ID = "cluster_id";
    private static final String INVITATION_CODE = "invitation_code";

    private String clusterId;
    private String invitationCode;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autologin);

        Intent i = getIntent();

        if (i != null) {
            // The invitation code is saved whether or not a token is present, so it is stored even
            // when the flow falls back to manual login; commit() writes it synchronously.
            if (i.hasExtra(INVITATION_CODE)) {
                // Store invitation code request to accept
                ClusterApplication.getInstance().getApplicationPreferences().edit()
                        .putString("invitation_code_to_accept", i.getStringExtra(INVITATION_CODE)).commit();
            }

            if (i.hasExtra(AUTO_LOGIN_TOKEN)) {
                // clusterId is set only here; without this extra it stays null, and
                // startClustersActivity then opens the plain list.
                if (i.hasExtra(CLUSTER_ID)) {
                    clusterId = i.getStringExtra(CLUSTER_ID);
                }

                // The request is asynchronous, so this activity shows its layout until one of the
                // listeners below navigates away.
                performAutoLoginRequest(i.getStringExtra(AUTO_LOGIN_TOKEN));
            } else {
                startLoginActivity();
            }
        } else {
            startLoginActivity();
        }
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void performAutoLoginRequest(String autoLoginToken) {
        new AutoLoginRequest(autoLoginToken).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                LoginResponse loginResponse = (LoginResponse)apiResponse.getDeserializedResult();
                saveAccessToken(loginResponse.getAccessToken());

                HashMap<String, String> props = new HashMap<>();
                props.put("Kind", "Auto Login");
                props.put("Outcome", "Success");
                ClusterApplication.getInstance().trackEvent("Login Result", props);
            }

            @Override
            public void onFailure(ApiResponse apiResponse) {
                HashMap<String, String> props = new HashMap<>();
                props.put("Kind", "Auto Login");
                props.put("Outcome", "Server-Side Failure");
                // The failure callback may get a null response, so the error text is added only
                // when one exists.
                if(apiResponse != null)
                    props.put("Error Field", apiResponse.getResponseString());
                ClusterApplication.getInstance().trackEvent("Login Result", props);

                startLoginActivity();
            }
        });
    }

    /**
     * The token is written to preferences and set on both the static ApiRequest and the
     * NewApiRequest instance before user information is fetched and the next screen opens.
     */
    public void saveAccessToken(String accessToken) {
        // Save the access token
        ClusterApplication.getInstance().getApplicationPreferences().edit().putString("oauth_access_token",
                accessToken).commit();

        ApiRequest.setOauthToken(accessToken);
        NewApiRequest.getInstance().setAuthToken(accessToken);

        // Fetch the user's information
        ClusterApplication.getInstance().getUserInformation();

        // FinishIntroEvent is posted after ClustersActivity is started; IntroActivity finishes
        // when it receives it.
        startClustersActivity();
        // Close the intro activity
        EventBus.getDefault().post(new FinishIntroEvent());

    }

    private void startClustersActivity(){
        Intent intent = new Intent(this, ClustersActivity.class);
        // A null or empty id both skip the detail extras.
        if (clusterId != null && !clusterId.isEmpty()) {
            intent.putExtra("should_start_cluster_detail", true);
            intent.putExtra("cluster_id", clusterId);
        }
        // Clears the activities above the target
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
