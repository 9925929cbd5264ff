/*
 * Signs a user in through Facebook or Google, trades the provider's token with the app's own API
 * for an access token, stores it and moves on to the clusters screen. onCreate wires the Google
 * helper and the Facebook callback manager, then puts either the sign-up or the login fragment
 * into one shared container. It may also open a one-time browser auto-login. Provider results come
 * back through onActivityResult, then go to a backend request whose success path ends in
 * saveClusterAccessToken, which sets the token on both API wrappers and launches ClustersActivity.
 * The form is disabled while a sign-in runs and re-enabled on error, and the terms/privacy list
 * dialog reports the user's choice back over the event bus.
 */
package com.synetro.android.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.FacebookLoginRequest;
import com.synetro.android.api.GoogleLoginRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.dialogs.ListDialog;
import com.synetro.android.events.ActionSelectedEvent;
import com.synetro.android.events.FinishIntroEvent;
import com.synetro.android.fragments.LoginFragment;
import com.synetro.android.fragments.SignUpFragment;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.LoginResponse;
import com.synetro.android.utils.GoogleLogin;
import com.synetro.android.utils.Utils;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LoginFragment.LoginListener so that an email login done inside the fragment hands its
 * token back here. It also implements the Play services connection-failure listener, which only
 * shows the generic error dialog.
 */
public class LoginActivity extends FragmentActivity implements LoginFragment.LoginListener, GoogleApiClient.OnConnectionFailedListener {
  private static final String TAG = LoginActivity.class.getName();
  private static final String AUTOLOGIN = "autologin";
  /**
   * Intent extra key. onCreate checks only whether the extra is present, not its value, before it
   * allows auto-login.
   */
  public static final String CAME_FROM_INTRO = "came_from_intro";
  /**
   * Read permissions asked of Facebook. Email is required, because finishFacebookLogin rejects any
   * account whose profile returns no email.
   */
  private static final List<String> FB_PERMISSIONS = Arrays.asList("public_profile", "user_friends", "email");
  /**
   * Tags used both when attaching fragments and when looking them up in setAllFieldsEnabled and
   * setAllFieldsDisabled. Each attach replaces the contents of the same container.
   */
  private static final String SIGN_UP_FRAGMENT_TAG = SignUpFragment.class.getName();
  private static final String LOG_IN_FRAGMENT_TAG = LoginFragment.class.getName();

  // Facebook
  private CallbackManager fbCallbackManager;
  private Button fbSigninButton;
  private SharedPreferences prefs;
  /**
   * Record which provider flow was started last. The backend callbacks read them to label the
   * analytics event as sign-up or login, and onLoginSuccess clears both.
   */
  private boolean isFacebookSignup = false;
  private boolean isGoogleSignup = false;
  // Google
  public static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID";
  private static final int RESULT_GOOGLE_SIGNIN = 9001;
  private Button googleSigninButton;
  private GoogleLogin googleLogin;

  /**
   * Default bus shared with the intro screen and the dialogs. The register call in onCreate and
   * the unregister call in onDestroy must stay paired.
   */
  private EventBus eventBus = EventBus.getDefault();
  /**
   * Shown only by the Facebook flow. It is dismissed in the non-Google branch of onActivityResult
   * when the Facebook screen returns.
   */
  private ProgressDialog connectionProgressDialog;

  private View termsPrivacy;

  /**
   * Intent extra flag. When it is true, onCreate shows the sign-up fragment instead of the login
   * fragment.
   */
  public static final String MUST_SIGNUP = "signup";

  /**
   * Stays false until the first sign-up attach, so the first sign-up fragment appears without a
   * slide and later ones animate in.
   */
  private boolean shouldAnimateSignupFragment = false;
  
  /**
   * Set in onCreate and used by the error and terms dialogs. Because the field is static, it holds
   * the resources of the most recently created instance.
   */
  private static Resources resources;

  private static final String PRIVACY_ENDPOINT = "https://photoapp.example/ios/privacy/";
  private static final String TERMS_ENDPOINT = "https://photoapp.example/ios/terms/";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Register to the event bus
    eventBus.register(this);

    resources = getResources();

    setContentView(R.layout.activity_login);

    prefs = ClusterApplication.getInstance().getApplicationPreferences();

    // Auto-login runs at most once per preferences store. The opt-in key must be present and true,
    // and the attempted flag must still be false.
    boolean hasAttemptedAutoLogin = prefs.getBoolean("has_attempted_auto_login", false);

    boolean shouldTryAutoLogin = prefs.contains("should_try_autologin") && prefs.getBoolean("should_try_autologin", false);

    Intent intent = getIntent();

    if(intent != null) {
      // Autologin only if shouldTryAutoLogin and from intro activity
      if (shouldTryAutoLogin && !hasAttemptedAutoLogin && intent.hasExtra(CAME_FROM_INTRO)) {
        // commit writes synchronously, so the attempted flag is already stored before the browser
        // takes over.
        prefs.edit().putBoolean("has_attempted_auto_login", true).commit();
        startAutoLogin();
      }

    }

    // Connection progress dialog
    connectionProgressDialog = new ProgressDialog(this);
    connectionProgressDialog.setMessage("Signing in...");
    
    // Google login
    googleLogin = new GoogleLogin(this, new Function1<GoogleSignInAccount, Unit>() {
      @Override
      public Unit invoke(GoogleSignInAccount account) {
        handleGoogleSignInResult(account);
        return null;
      }
    }, new Function0<Unit>() {
      @Override
      public Unit invoke() {
        showErrorDialog(R.string.google_authentication_error);
        setAllFieldsEnabled();
        return null;
      }
    });


    // Facebook login
    fbCallbackManager = CallbackManager.Factory.create();
    // Facebook results reach these callbacks only when onActivityResult passes them to
    // fbCallbackManager. A cancel adds nothing beyond what onActivityResult already did, which is
    // re-enabling the fields and dismissing the progress dialog.
    LoginManager.getInstance().registerCallback(fbCallbackManager,
        new FacebookCallback<LoginResult>() {
          @Override
          public void onSuccess(LoginResult loginResult) {
            finishFacebookLogin(loginResult.getAccessToken());
          }

          @Override
          public void onCancel() {
          }

          @Override
          public void onError(FacebookException ex) {
            showErrorDialog(R.string.facebook_authentication_error);
          }
        });

    // Initialize and set up the views and their listeners
    initializeViews();
    setupListeners();

    // Picks the first fragment shown. Both options use the same container, so switching later is
    // just another replace.
    if (intent.getBooleanExtra(MUST_SIGNUP, false)) {
      attachSignupFragment();
    } else {
      attachLoginFragment();
    }

  }

  @Override
  public void onDestroy() {
    eventBus.unregister(this);
    super.onDestroy();
    ClusterApplication.getInstance().flushEvents();
  }

  /**
   * Opens the auto-login page in the device's default browser. The flags keep that page out of the
   * activity history and out of the recent-apps list.
   */
  private void startAutoLogin() {
    ComponentName browser = Utils.getDefaultBrowserComponent(this);
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://travelapp.example/autologin"));
    i.setComponent(browser);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    startActivity(i);
  }

  private void initializeViews() {
    fbSigninButton = (Button) findViewById(R.id.facebook_signin_button);
    googleSigninButton = (Button) findViewById(R.id.google_signin_button);
    termsPrivacy = findViewById(R.id.terms_privacy);
  }

  private void setupListeners() {
    // Set up the click listener for the Facebook login button
    fbSigninButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startFacebookLogin();
      }
    });

    // Set up the click listener for the Google login button
    googleSigninButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startGoogleLogin();
      }
    });

    // Set up the click listener for the Terms/Privacy
    termsPrivacy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showTermsPrivacyDialog();
      }
    });
  }

  //SignUp Fragment Management
  public void attachSignupFragment() {
    // Puts a fresh SignUpFragment in place of whatever occupies signup_container. commit can throw
    // once the activity state has been saved, so the exception message is recorded as an analytics
    // event instead of crashing the activity.
    SignUpFragment signUpFragment = new SignUpFragment();
    FragmentTransaction signUpTransaction = getSupportFragmentManager().beginTransaction();
    if (shouldAnimateSignupFragment) {
      signUpTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);
    }
    try {
      signUpTransaction.replace(R.id.signup_container, signUpFragment, SIGN_UP_FRAGMENT_TAG).commit();
    } catch (Exception ex) {
      Map<String, String> params = new HashMap<String, String>();
      params.put("exception", ex.getMessage());
      ClusterApplication.getInstance().trackEvent("AttachSignUpException", params);
    }
    shouldAnimateSignupFragment = true;
  }

  /**
   * Same replace as attachSignupFragment, but this one always animates, sliding in from the
   * opposite side. A commit failure is logged under its own event name.
   */
  public void attachLoginFragment() {
    LoginFragment loginFragment = new LoginFragment();
    FragmentTransaction loginFragmentTransaction = getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);

    // Attach the login fragment using R.id.signup_container
    try {
      loginFragmentTransaction.replace(R.id.signup_container, loginFragment, LOG_IN_FRAGMENT_TAG).commit();
    } catch (Exception ex) {
      Map<String, String> params = new HashMap<String, String>();
      params.put("exception", ex.getMessage());
      ClusterApplication.getInstance().trackEvent("AttachLoginException", params);
    }
  }

  /**
   * Saves the access token in the device preferences.
   */
  public void saveClusterAccessToken(String accessToken) {
    // Set the access token on the API wrappers to be used throughout this session
    prefs.edit().putString("oauth_access_token", accessToken).commit();
    ApiRequest.setOauthToken(accessToken);
    NewApiRequest.getInstance().setAuthToken(accessToken);
    // Loads the user's information for the new session. Every successful sign-in path, whether
    // email, Google or Facebook, ends in this method, so storing the token and leaving the screen
    // always happen together.
    ClusterApplication.getInstance().getUserInformation();

    startClustersActivity();
  }

  /**
   * Posted by finishIntroActivity. This activity is itself registered, so posting the event also
   * finishes it, along with any other subscriber such as the intro screen.
   */
  @Subscribe
  public void onEvent(FinishIntroEvent event) {
    finish();
  }

  private void finishIntroActivity() {
    eventBus.post(new FinishIntroEvent());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == GoogleLogin.Companion.getRC_SIGN_IN()) {
      googleLogin.onActivityResult(requestCode, resultCode, data);
    } else {
      setAllFieldsEnabled();
      connectionProgressDialog.dismiss();
      fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  private void startClustersActivity() {
    // Launch the ClustersActivity in a fresh task and finish this activity to remove it from the back stack
    Intent clustersActivityIntent = new Intent(this, ClustersActivity.class);
    clustersActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(clustersActivityIntent);
    // NEW_TASK together with CLEAR_TASK starts ClustersActivity in a fresh task, and the event
    // then closes the subscribed screens.
    finishIntroActivity();
  }

  private void showErrorDialog(int resourceId) {
    showErrorDialog(resources.getString(resourceId));
  }

  /**
   * Re-enables the form itself, so callers don't have to. show can throw after the state is saved;
   * that failure is swallowed and no dialog appears.
   */
  private void showErrorDialog(String errorMessage) {
    setAllFieldsEnabled();
    AcknowledgementDialog acknowledgementDialog = AcknowledgementDialog.newInstance(resources.getString(R.string.login), errorMessage);
    try {
      acknowledgementDialog.show(getSupportFragmentManager(), "AcknowledgementDialog");
    } catch (Exception ex) {

    }
  }

  /**
   * Prefers the sign-up fragment whenever it is found, and does nothing if neither tag resolves.
   * setAllFieldsDisabled follows the same lookup order.
   */
  private void setAllFieldsEnabled() {
    SignUpFragment signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag(SIGN_UP_FRAGMENT_TAG);
    if (signUpFragment != null) {
      signUpFragment.setAllFieldsEnabled();
    } else {
      LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LOG_IN_FRAGMENT_TAG);
      if (loginFragment != null) {
        loginFragment.setAllFieldsEnabled();
      }
    }
  }

  private void setAllFieldsDisabled() {
    SignUpFragment signupFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag(SIGN_UP_FRAGMENT_TAG);
    if (signupFragment != null) {
      signupFragment.setAllFieldsDisabled();
    } else {
      LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LOG_IN_FRAGMENT_TAG);
      if (loginFragment != null) {
        loginFragment.setAllFieldsDisabled();
      }
    }
  }

  @Override
  public void onLoginSuccess(String oauthToken) {
    // Email login done in the fragment clears both provider flags before the token it returned is
    // stored.
    isFacebookSignup = isGoogleSignup = false;
    saveClusterAccessToken(oauthToken);
  }

  private void startGoogleLogin() {
    // Marks the flow as Google and disables the form before the helper starts sign-in. The result
    // returns through onActivityResult to the callbacks set up in onCreate.
    isGoogleSignup = true;
    isFacebookSignup = false;
    setAllFieldsDisabled();
    googleLogin.signIn();
  }

  private void handleGoogleSignInResult(GoogleSignInAccount acctResult) {
    // Only the ID token is sent on to the backend; the rest of the account is not used.
    String idToken = acctResult.getIdToken();
    finishGoogleLogin(idToken);
  }

  private void finishGoogleLogin(String idToken) {
    Log.v(TAG, "logging in with Google token");

      // Make an API request to send the token to the server
      GoogleLoginRequest apiRequest = new GoogleLoginRequest(idToken, 0L, null);
      apiRequest.post(new ApiRequest.ApiResponseListener() {
        @Override
        public void onSuccess(ApiResponse apiResponse) {
          LoginResponse response = (LoginResponse) apiResponse.getDeserializedResult();
          saveClusterAccessToken(response.getAccessToken());
          // The analytics name depends on the flag that was set when the flow started, and the
          // Kind property names the provider.
          String eventName = isGoogleSignup ? "Signup Result" : "Login Result";
          HashMap<String,String> eventProperties = new HashMap<String,String>();
          eventProperties.put("Kind", "Google");
          eventProperties.put("Outcome", "Success");
          ClusterApplication.getInstance().trackEvent(eventName, eventProperties);
        }

        @Override
        public void onFailure(ApiResponse apiResponse) {
          String eventName = isGoogleSignup ? "Signup Result" : "Login Result";
          HashMap<String,String> eventProperties = new HashMap<String,String>();
          eventProperties.put("Kind", "Google");
          eventProperties.put("Outcome", "Cluster API Failure");
          ClusterApplication.getInstance().trackEvent(eventName, eventProperties);
          setAllFieldsEnabled();
          // On a 400 from the API, the helper signs the Google session out and the Google error is
          // shown. Any other failure code shows the generic error instead.
          if (apiResponse.getResponseCode() == 400) {
            googleLogin.logout();
            showErrorDialog(R.string.google_authentication_error);
          } else {
            showErrorDialog(R.string.generic_error);
          }
        }
      });
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    showErrorDialog(R.string.generic_error);
  }

  private void startFacebookLogin() {
    isFacebookSignup = true;
    isGoogleSignup = false;
    setAllFieldsDisabled();
    // Unlike the Google flow, this one shows the progress dialog. onActivityResult dismisses it
    // when the Facebook screen returns.
    connectionProgressDialog.show();
    LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, FB_PERMISSIONS);
  }

  private void finishFacebookLogin(final AccessToken fbAccessToken) {
    // Asks the Graph API for the email field only, before contacting the backend. A null user, a
    // missing field and a JSON error all leave email null, and each ends in the Facebook error
    // dialog.
    GraphRequest request = GraphRequest
        .newMeRequest(
            fbAccessToken,
            new GraphRequest.GraphJSONObjectCallback() {
              @Override
              public void onCompleted(JSONObject user,
                                      GraphResponse response) {
                Log.v("LoginActivity", response.toString());
                String email = null;
                if (user != null) {
                  try {
                    email = user.getString("email");
                  } catch (JSONException e) {
                  }
                }
                if (email == null) { // no email
                  showErrorDialog(R.string.facebook_authentication_error);
                } else {
                  reallyFinishFacebookLogin(fbAccessToken);
                }
              }
            });
    Bundle parameters = new Bundle();
    parameters.putString("fields", "email");
    request.setParameters(parameters);
    request.executeAsync();
  }

  private void reallyFinishFacebookLogin(final AccessToken access) {
      // Converts the expiry from milliseconds to whole seconds with integer division. For example,
      // 90,500 ms becomes 90.
      long expireDate = (access.getExpires().getTime()) / 1000;
      // Make an API request to send the Facebook token to the server
      FacebookLoginRequest apiRequest = new FacebookLoginRequest(access.getToken(), expireDate, access.getPermissions());
      apiRequest.post(new ApiRequest.ApiResponseListener() {
        @Override
        public void onSuccess(ApiResponse apiResponse) {
          LoginResponse response = (LoginResponse) apiResponse.getDeserializedResult();
          saveClusterAccessToken(response.getAccessToken());

          String eventName = isFacebookSignup ? "Signup Result" : "Login Result";
          HashMap<String,String> eventProperties = new HashMap<String,String>();
          eventProperties.put("Kind", "Facebook");
          eventProperties.put("Outcome", "Success");
          ClusterApplication.getInstance().trackEvent(eventName, eventProperties);
        }

        @Override
        public void onFailure(ApiResponse apiResponse) {
          String eventName = isFacebookSignup ? "Signup Result" : "Login Result";
          HashMap<String,String> eventProperties = new HashMap<String,String>();
          eventProperties.put("Kind", "Facebook");
          eventProperties.put("Outcome", "Cluster API Failure");
          ClusterApplication.getInstance().trackEvent(eventName, eventProperties);
          setAllFieldsEnabled();
          // Every backend failure shows the Facebook error, whatever the response code.
          showErrorDialog(R.string.facebook_authentication_error);
        }
      });
  }

  /**
   * Actions offered by the terms/privacy list. onEvent(ActionSelectedEvent) checks for this enum
   * type to recognise a selection made in this dialog. CANCEL is never put into the options map.
   */
  public enum TermsOptions {
    TERMS_OF_USE,
    PRIVACY_POLICY,
    CANCEL

  }
  private void showTermsPrivacyDialog(){
    // LinkedHashMap keeps insertion order, so terms is listed before privacy. The keys are the
    // displayed labels and the values are the actions posted back.
    Map options = new LinkedHashMap<>();
    options.put(resources.getString(R.string.terms_of_use), TermsOptions.TERMS_OF_USE);
    options.put(resources.getString(R.string.privacy_policy), TermsOptions.PRIVACY_POLICY);
    ListDialog listDialog = ListDialog.newInstance(options);
    try {
      listDialog.show(getSupportFragmentManager(), "ListDialog");
    } catch (Exception ex) {
    }
  }

  @Subscribe
  public void onEvent(ActionSelectedEvent event) {
    // Actions of any other enum type, such as those from other list dialogs, fail the instanceof
    // check and are ignored here.
    Enum selectedAction = event.getGenericAction();
    if (selectedAction instanceof TermsOptions) {
      TermsOptions termsOptionsSelectedAction = (TermsOptions) selectedAction;
      switch (termsOptionsSelectedAction) {
        case TERMS_OF_USE:
          startTermsOfUse();
          break;
        case PRIVACY_POLICY:
          startPrivacyPolicy();
          break;
        default:
          break;
      }
    }

  }

  /**
   * Both policy pages open in WebViewActivity, which receives the page address in the webview_url
   * extra.
   */
  private void startPrivacyPolicy() {
    Intent intent = new Intent(this, WebViewActivity.class);
    intent.putExtra("webview_url", PRIVACY_ENDPOINT);
    startActivity(intent);
  }

  private void startTermsOfUse() {
    Intent intent = new Intent(this, WebViewActivity.class);
    intent.putExtra("webview_url", TERMS_ENDPOINT);
    startActivity(intent);
  }
}
