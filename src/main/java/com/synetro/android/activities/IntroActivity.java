/*
 * Launch screen that decides where the app goes. It reads the stored access token and checks
 * whether a VIEW intent holds a link to one of two hosts. Links to EMAIL_GETCLUSTER are POSTed
 * with Volley, and a 301 or 302 redirect is followed through performAction. Links to CLUSTER_CO go
 * straight to performAction, which opens the invite or cluster screen for logged-in users and
 * otherwise opens the browser. A logged-in user whose link was not handled goes to
 * ClustersActivity. Every other case shows the intro layout, whose button opens LoginActivity. The
 * activity stays registered on the EventBus from onCreate to onDestroy, so a FinishIntroEvent
 * posted after auto-login closes it.
 */
package com.synetro.android.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.FinishIntroEvent;
import com.synetro.android.utils.Utils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class IntroActivity extends Activity {
	
    private static final String INVITE_PATH = "i";
    private static final String CLUSTER_PATH = "c";
    private static final String CLUSTER_CO = "links.appmaker.example";
    private static final String EMAIL_GETCLUSTER = "email.appmaker.example";
    private static final String LOCATION = "Location";
	
	private View getStarted;
    private EventBus eventBus = EventBus.getDefault();

    protected void onCreate(Bundle savedInstanceState) {
        // This starts as true and is cleared only when no access token is stored.
        boolean logged_in = true;
        super.onCreate(savedInstanceState);

        eventBus.register(this);
        String accessToken = ClusterApplication.getInstance().getApplicationPreferences().getString("oauth_access_token", null);
		if (accessToken == null) {
            // Not logged in
            logged_in = false;
            checkIntent(logged_in);
        } else {
            // Check links that have to be handled even when logged in
            boolean needsWebRedirect = checkIntent(logged_in);
            // Only an unhandled link leads to the clusters list; a handled link falls through to
            // the intro layout below.
            if( !needsWebRedirect ) {
                startClustersActivity();
                return;
            }
        }
        // Show the intro
        setContentView(R.layout.activity_intro);
        HashMap<String, String> props = new HashMap<>();
        props.put("Logged In", logged_in ? "Yes" : "No");
        ClusterApplication.getInstance().trackEvent("Opened App", props);
        initializeViews();
        setupListeners();
	}

    protected void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(FinishIntroEvent event) {
        finish();
    }

    public boolean performAction(Uri uri, boolean logged_in) {
        // Because the path starts with "/", element 0 is empty. For example, "/i/ABC" splits into
        // ["", "i", "ABC"] (length 3), so path[1] is the link kind and path[2] the code or id.
        // "/i" gives length 2 and returns false.
        String[] path = uri.getPath().split("/");
        if (path != null && path.length > 2) {
            // Invite and cluster links open in the app only when logged in; logged-out users and
            // other first segments get the browser, and true is still returned.
            if (path[1].equals(INVITE_PATH) && logged_in) {
                // We are logged in and this is an invite link.
                startInviteCodeActivity(path[2]);
                return true;
            } else if (path[1].equals(CLUSTER_PATH) && logged_in) {
                startClustersActivity(path[2]);
                return true;
            }

            // Otherwise open the link in the browser
            launchBrowser(uri);
            return true;
        }
        return false;
    }
    
    private boolean checkIntent(boolean logged_in) {
        Intent intent = getIntent();
        // Only ACTION_VIEW intents with a data string are inspected; anything else returns false.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            // Opened from a link
            String dataString = intent.getDataString();

            if (dataString != null) {
                Uri parsedUri = Uri.parse(dataString);
                String host = parsedUri.getHost();

                // Putting the constant first means a URI with no host simply fails to match.
                if (EMAIL_GETCLUSTER.equals(host)) {
                    // This returns true right away, although the request finishes later and its
                    // outcome is handled in the listeners.
                    makeTheRequest(intent.getDataString(), logged_in);
                    return true;
                } else if (CLUSTER_CO.equals(host)) {
                    // returns true if the link was handled, false otherwise
                    return performAction(parsedUri, logged_in);
                }
            }
        }
        return false;
    }

    private void makeTheRequest(String inviteUrl, final boolean logged_in) {
        // Only the error listener acts on the result; the success listener is empty.
        StringRequest httpRequest = new StringRequest(Request.Method.POST, inviteUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Follow the redirect target of the link
                if (error != null && error.networkResponse != null && error.networkResponse.data != null &&
                        (error.networkResponse.statusCode == 302 ||
                                error.networkResponse.statusCode == 301)) {
                    // logged_in is captured from the caller, so the redirect is routed using the
                    // login state from onCreate.
                    performAction(Uri.parse(error.networkResponse.headers.get(LOCATION)), logged_in);
                } else {
                    // The link could not be followed here: the browser opens it, and says why.
                    launchBrowser(Uri.parse(inviteUrl));
                }
            }
        });
        // Add the request to the RequestQueue.
        ClusterApplication.getInstance().getRequestQueue().add(httpRequest);
    }

    /**
     * The target component comes from Utils.getDefaultBrowserComponent. The flags keep the
     * launched activity out of the history stack and the recents list, and clear it when the task
     * is reset.
     */
    private void launchBrowser(Uri uri) {
        ComponentName defaultBrowser = Utils.getDefaultBrowserComponent(this);
        Intent browser = new Intent(Intent.ACTION_VIEW, uri);
        browser.setComponent(defaultBrowser);
        browser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        browser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        browser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        browser.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(browser);
    }

    private void startClustersActivity() {
        startClustersActivity(null);
    }

    /**
     * A null id opens the plain list. Both overloads finish this activity so it does not remain
     * behind.
     */
    private void startClustersActivity(String clusterID){
        Intent intent = new Intent(this, ClustersActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(clusterID != null){
            intent.putExtra("should_start_cluster_detail", true);
            intent.putExtra("cluster_id", clusterID);
        }
        startActivity(intent);
        finish();
    }
    
    /**
     * Invite links open ClustersActivity too, marked with should_start_invite_code and carrying
     * the code from the path.
     */
    private void startInviteCodeActivity(String code){
        Intent intent = new Intent(this, ClustersActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("should_start_invite_code", true);
        intent.putExtra("invitation_code", code);
        startActivity(intent);
        finish();
    }
	
	private void initializeViews() {
		getStarted = this.findViewById(R.id.get_started);
	}
	
	private void setupListeners() {
		getStarted.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startLoginActivity();
			}
		});
	}
	
	/**
	 * Unlike the other navigations this one does not call finish(), so the intro stays on the back
	 * stack. LoginActivity receives came_from_intro = true.
	 */
	private void startLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("came_from_intro", true);
		startActivity(intent);
	}
}
