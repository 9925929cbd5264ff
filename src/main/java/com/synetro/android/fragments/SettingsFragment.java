/*
 * Shows the settings screen: the signed-in user's avatar and name, an app version line, and rows
 * that open the notification and profile-photo screens, send feedback, open four web pages in
 * WebViewActivity, or sign out. onActivityCreated binds the views and sets the click listeners.
 * onResume and each RefreshProfileEvent refill the user block from the user cached in
 * ClusterApplication. A move to another fragment is requested by posting a
 * ClustersActivity.FragmentName on the shared event bus, not by a fragment transaction here.
 * Signing out first unregisters the device's Firebase token when one exists, then clears the
 * stored session and restarts at LoginActivity.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.facebook.login.LoginManager;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.WebViewActivity;
import com.synetro.android.activities.LoginActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.api.UnregisterPushNotificationsRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.RefreshProfileEvent;
import com.synetro.android.feedback.FeedbackUtil;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.utils.CrashLog;
import com.synetro.android.utils.Events;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.Prefs;
import com.google.firebase.iid.FirebaseInstanceId;

import org.greenrobot.eventbus.Subscribe;

public class SettingsFragment extends TabletFragment {
    /**
     * Addresses of the web pages opened in WebViewActivity through the "webview_url" extra. Only
     * FAQ_ENDPOINT is public, so other classes can read it.
     */
    public static final String FAQ_ENDPOINT = "https://appsite.example/ios/faq/";
    private static final String LICENSES_ENDPOINT = "https://appsite.example/ios/licenses/";
    private static final String PRIVACY_ENDPOINT = "https://appsite.example/ios/privacy/";
    private static final String TERMS_ENDPOINT = "https://appsite.example/ios/terms/";

    /**
     * View references filled by initializeViews. They stay null until onActivityCreated has run,
     * and every listener and setupUserInformation depend on that order.
     */
    private View notifications;
    private ImageView avatarPhoto;
    private TextView avatarInitials;
    private TextView fullName;
    private View profileSection;
    private View sendFeedback;
    private View faq;
    private View licenses;
    private View privacyPolicy;
    private View termsOfUse;
    private TextView clusterVersionText;
    private View logout;
    private View logoutContainer;
    private View loadingSpinner;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an AppCompatActivity, or this cast throws. A missing action bar is
        // simply skipped.
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, not only while it is visible, and unregistered
        // in onDestroy, so RefreshProfileEvent is received even while the fragment is paused.
        eventBus.register(this);
        // Both fields are inherited from TabletFragment, which reads them for the bar title and
        // the background.
        actionbarTitleResource = R.string.cluster_settings;
        shouldDarkenBackground = true;
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be bound before the listeners are set and the version text is written, or
        // those calls hit null fields.
        initializeViews();
        setupListeners();
        setupClusterVersionText();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so changes made on a screen opened from here show when the
        // user returns.
        setupUserInformation();
        // Repeats the onAttach setup on every resume, so the up arrow and title come back whenever
        // this screen returns to the front.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

    @Override
    protected View getSubView() {
        // Supplies the settings layout to TabletFragment and inflates it without a parent view.
        return LayoutInflater.from(context).inflate(R.layout.fragment_settings, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Items added earlier by the activity or by other fragments are removed first, so only the
        // menu_settings entries appear.
        menu.clear();
        inflater.inflate(R.menu.menu_settings, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow acts exactly like the system back button.
            case android.R.id.home:
                ((Activity) context).onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onEvent(RefreshProfileEvent refreshProfileEvent) {
        setupUserInformation();
    }

    /**
     * Does nothing when no user is cached. With a small avatar URL, the photo is loaded
     * circle-cropped and the initials are hidden. Otherwise a circle-cropped placeholder avatar is
     * drawn and the user's initials are shown over it. The full name is set in both cases.
     */
    private void setupUserInformation() {
        ClusterUser user = ClusterApplication.getInstance().getUser();

        if (user != null) {
            if (user.getAvatarUrls() != null && user.getAvatarUrls().getSmall() != null) {
                GlideApp.with(context).load(user.getAvatarUrls().getSmall()).transform(new CircleCrop()).into(avatarPhoto);
                // INVISIBLE rather than GONE, so the initials view keeps its place in the layout.
                avatarInitials.setVisibility(View.INVISIBLE);
            } else {
                GlideApp.with(context).load(R.drawable.ic_empty_avatar).transform(new CircleCrop()).into(avatarPhoto);
                avatarInitials.setText(user.getNames().getInitials());
                avatarInitials.setVisibility(View.VISIBLE);
            }
            fullName.setText(user.getNames().getFullName());
        }
    }

    private void setupListeners() {
        notifications.setOnClickListener(view -> {
            isAttachingAnother = true;
            attachFragment(ClustersActivity.FragmentName.NOTIFICATIONS_SETTINGS_FRAGMENT);
        });

        profileSection.setOnClickListener(view -> {
            isAttachingAnother = true;
            attachFragment(ClustersActivity.FragmentName.MY_PROFILE_PHOTO_FRAGMENT);
        });

        sendFeedback.setOnClickListener(view -> sendFeedback());

        faq.setOnClickListener(view -> startFaq());

        licenses.setOnClickListener(view -> startLicenses());

        privacyPolicy.setOnClickListener(view -> startPrivacyPolicy());

        termsOfUse.setOnClickListener(view -> startTermsOfUse());

        logout.setOnClickListener(view -> startLogout());
    }

    /**
     * Does not change fragments itself. It posts the enum value on the event bus for a subscriber
     * elsewhere to act on.
     */
    private void attachFragment(ClustersActivity.FragmentName fragmentName) {
        eventBus.post(fragmentName);
    }

    private void setupClusterVersionText() {
        // The version number from ClusterApplication fills the placeholder in the cluster_version
        // string.
        String version = resources.getString(R.string.cluster_version, ClusterApplication.getClusterVersionNumber());
        clusterVersionText.setText(version);
    }

    private void sendFeedback() {
        FeedbackUtil.sendEmail(context);
    }

    private void startFaq() {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("webview_url", FAQ_ENDPOINT);
        startActivity(intent);
    }

    private void startLicenses() {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("webview_url", LICENSES_ENDPOINT);
        startActivity(intent);
    }

    private void startPrivacyPolicy() {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("webview_url", PRIVACY_ENDPOINT);
        startActivity(intent);
    }

    private void startTermsOfUse() {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("webview_url", TERMS_ENDPOINT);
        startActivity(intent);
    }

    /**
     * Hides the logout row behind a spinner, then unregisters this device's push token before
     * clearing the session. With no token there is nothing to unregister, so it goes straight to
     * finishLogout. If the request fails, the row comes back, a toast explains, the failure is
     * logged and tracked, and the user stays signed in.
     */
    private void startLogout() {
        logoutContainer.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);
        final Prefs prefs = new Prefs(context);

        String currentToken = FirebaseInstanceId.getInstance().getToken();

        if (TextUtils.isEmpty(currentToken)) {
            // Resets the Prefs flag that records the token as sent, on both the no-token path and
            // the success path.
            prefs.setFcmSent(false);
            finishLogout();
        } else {
            UnregisterPushNotificationsRequest request = new UnregisterPushNotificationsRequest(currentToken);
            request.post(new ApiRequest.ApiResponseListener() {
                @Override
                public void onSuccess(ApiResponse apiResponse) {
                    prefs.setFcmSent(false);
                    finishLogout();
                }

                @Override
                public void onFailure(ApiResponse apiResponse) {
                    // Restores the row hidden at the start so the user can try again.
                    logoutContainer.setVisibility(View.VISIBLE);
                    loadingSpinner.setVisibility(View.GONE);
                    Toast.makeText(context, R.string.settings_logout_fails_message, Toast.LENGTH_LONG).show();
                    CrashLog.log("Logout fails", apiResponse.getResponseCode(), apiResponse.getResponseString());
                    // The response code becomes a string by concatenation; for example, 500
                    // becomes "500".
                    Events.trackLogoutFails("" + apiResponse.getResponseCode(), apiResponse.getResponseString());
                    Log.d("lol", apiResponse.getResponseString());
                }
            });
        }
    }

    /**
     * Session state is held in several places, and each one is cleared here: the cached user,
     * three preference keys, the static token in ApiRequest, the token in NewApiRequest and the
     * Facebook SDK login session. Cached files are deleted last.
     */
    private void finishLogout() {
        //clear cached user data and go back to Welcome Screen
        ClusterApplication.getInstance().setUser(null);
        SharedPreferences.Editor editor = ClusterApplication.getInstance().getApplicationPreferences().edit();
        // Each put is committed synchronously with commit, so the keys are already cleared when
        // LoginActivity starts.
        editor.putString("oauth_access_token", null).commit();
        editor.putString("cluster_user_id", null).commit();
        editor.putBoolean("has_attempted_auto_login", false).commit();
        ApiRequest.setOauthToken(null);
        NewApiRequest.getInstance().setAuthToken(null);
        LoginManager.getInstance().logOut();
        ClusterApplication.getInstance().deleteCache();

        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("finish", true);
        // CLEAR_TOP, together with finishing this activity, keeps back navigation from returning
        // to signed-in screens. Started from the activity, as the user may have left this screen
        // while the unregister request ran.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

        ((Activity) context).finish();
    }

    /**
     * Runs from onActivityCreated because getView is null until the fragment's view has been
     * created.
     */
    private void initializeViews() {
        View view = getView();
        view.setOnClickListener(null);
        notifications = view.findViewById(R.id.notifications);
        avatarPhoto = (ImageView) view.findViewById(R.id.avatar_photo);
        avatarInitials = (TextView) view.findViewById(R.id.avatar_initials);
        fullName = (TextView) view.findViewById(R.id.full_name);
        profileSection = view.findViewById(R.id.profile_section_container);
        sendFeedback = view.findViewById(R.id.send_feedback);
        faq = view.findViewById(R.id.faq);
        licenses = view.findViewById(R.id.licenses);
        privacyPolicy = view.findViewById(R.id.privacy_policy);
        termsOfUse = view.findViewById(R.id.terms_of_use);
        clusterVersionText = (TextView) view.findViewById(R.id.cluster_version_text);
        logoutContainer = view.findViewById(R.id.logout_container);
        logout = view.findViewById(R.id.logout);
        loadingSpinner = view.findViewById(com.synetro.android.tripcast.R.id.loading_spinner);
    }
}
