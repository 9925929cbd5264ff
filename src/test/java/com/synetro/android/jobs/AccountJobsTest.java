/*
 * End-to-end Robolectric tests of the account flows, run with the backend from WithBackend. They
 * cover opening the app signed in or out, invitation and space links, sign-up with and without a
 * profile photo, field checks, password sign-in and reset, third-party sign-in, auto-login tokens,
 * web pages and sign-out. Each test drives real activities through Screens and waits on
 * asynchronous outcomes with Replies.waitFor. It then checks the result on screen and again by
 * querying the backend with the app's own request classes. The private helpers chain together, so
 * later tests reach their screens the same way earlier ones do.
 */
package com.synetro.android.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.IntroActivity;
import com.synetro.android.activities.LoginActivity;
import com.synetro.android.activities.WebViewActivity;
import com.synetro.android.api.AddMembersToClusterRequest;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.GetClusterListRequest;
import com.synetro.android.api.GetUserDetailsRequest;
import com.synetro.android.api.SignUpUserRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.fragments.SettingsFragment;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Contact;
import com.synetro.android.responses.ClusterListReponse;
import com.synetro.android.responses.CreateClusterResponse;
import com.synetro.android.responses.UserDetailsResponse;
import com.synetro.android.testing.Backend;
import com.synetro.android.testing.DeviceMedia;
import com.synetro.android.testing.Replies;
import com.synetro.android.testing.Screens;
import com.synetro.android.testing.Uploads;
import com.synetro.android.testing.WithBackend;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import server.SignInStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 10: the app's start, links, signing up, in and out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends WithBackend {

    @Before
    public void reset() {
        Screens.reset();
    }

    /** From the launcher, signed out, "Get started": the sign-in screen. */
    private static Activity signInScreen() {
        // Opening the launcher signed out must show the intro screen. Checking it here fails fast,
        // before a later findViewById returns null for a missing view.
        Activity intro = Screens.open(Screens.launcher());
        assertTrue(intro instanceof IntroActivity);
        intro.findViewById(R.id.get_started).performClick();
        return Screens.follow(intro);
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** The dialog shown last, once it shows. */
    private static Dialog dialog() {
        // Dialogs here are raised after asynchronous replies, so the helper waits until one both
        // exists and is showing before it is returned.
        Replies.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void assertDialogSays(String text) {
        // Fails unless some view in the dialog shows the text. Dismissing it afterwards keeps the
        // next dialog() call from returning this same dialog at once while it is still showing.
        Screens.withText(dialog().getWindow().getDecorView(), text);
        dialog().dismiss();
    }

    /** The signed-in user as the backend holds them. */
    private static ClusterUser backendUser() {
        // Asks the backend directly with the app's request, so the check rests on what the server
        // stored, not on what the app holds locally.
        return ((UserDetailsResponse) Replies.get(new GetUserDetailsRequest()).result()).getUser();
    }

    /** The screen shown once the one given is done, which must be of that kind (it may be that one). */
    private static Activity landsOn(Activity from, Class<? extends Activity> screen) {
        // The screen is done when it already is of the wanted kind or is finishing. follow then
        // yields either that screen or the one it started, and its kind is asserted.
        Replies.waitFor(() -> screen.isInstance(from) || from.isFinishing());
        Activity shown = Screens.follow(from);
        assertTrue(screen.isInstance(shown));
        return shown;
    }

    @Test
    public void job1_openTheApp() {
        assertTrue(signInScreen() instanceof LoginActivity);

        // With an account signed in, the same launcher intent skips the intro and opens the spaces
        // list, whose action bar title is the your_spaces string.
        Backend.signUpAndSignIn("Ann", "Lee", "ann@example.com", "secret1");
        Activity spaces = Screens.open(Screens.launcher());
        assertTrue(spaces instanceof ClustersActivity);
        assertEquals(spaces.getString(R.string.your_spaces), ((ClustersActivity) spaces).getSupportActionBar().getTitle());
    }

    private static Activity signUpScreen() {
        Activity login = signInScreen();
        Screens.tap(login, "New here? Sign up");
        // The sign-up form's button exists only once the switch is done, so the test waits for it.
        // The same activity hosts both forms and is returned.
        Replies.waitFor(() -> login.findViewById(R.id.signup_button) != null);
        return login;
    }

    /** The sign-up screen with a name, an e-mail address and the password "secret1" filled in. */
    private static Activity signUpScreen(String name, String email) {
        Activity login = signUpScreen();
        type(login, R.id.first_last_name_field, name);
        type(login, R.id.email_field, email);
        type(login, R.id.password_field, "secret1");
        return login;
    }

    private static Intent link(String url) {
        // The BROWSABLE category matches how a browser hands a tapped link to an app, so the app's
        // link intent filters are what resolve it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** The invitation question the spaces list asks once the link is followed. */
    private static Dialog invitationAsked(Activity opened, String space) {
        landsOn(opened, ClustersActivity.class);
        Dialog asked = dialog();
        // The dialog can show before the space's name arrives, so the test waits for the full
        // question text rather than just the dialog.
        Replies.waitFor(() -> ((TextView) asked.findViewById(R.id.cluster_found)).getText().toString()
                .equals("Do you want to join the " + space + " space?"));
        return asked;
    }

    @Test
    public void job2_appLinks() throws Exception {
        Backend.signUpAndSignIn("Bob", "Stone", "bob@example.com", "secret1");
        // Set up through requests: one user creates a space and invites another address, and the
        // mail sent to that address carries the invitation link. That address then signs up, so
        // the link is followed while signed in.
        Cluster space = ((CreateClusterResponse) Replies.post(new CreateClusterRequest("Family")).result()).getCluster();
        Contact cai = new Contact("Cai", null, "cai@example.com", null, Contact.ContactType.DEVICE);
        Replies.post(new AddMembersToClusterRequest(space.getId(), new ArrayList<>(List.of(cai)), null, false));
        String mail = Backend.sentTo("cai@example.com").getJSONObject(0).getString("text");
        Backend.signUpAndSignIn("Cai", "Wu", "cai@example.com", "secret1");

        // The link is cut from the mail text starting at its known prefix, which drops any words
        // before it.
        Dialog asked = invitationAsked(Screens.open(link(mail.substring(mail.indexOf("http://email.appmaker.example")))), "Family");
        asked.findViewById(R.id.accept_button).performClick();
        Replies.waitFor(() -> "Successfully accepted invitation!".equals(ShadowToast.getTextOfLatestToast()));
        // After accepting, the invited space must be first in the backend's space list for the
        // signed-in user.
        assertEquals(space.getId(), ((ClusterListReponse) Replies.get(new GetClusterListRequest()).result()).getClusters().get(0).getId());

        // A direct space link must open the spaces list showing that space. The name is read from
        // the action bar's custom title view, which is set asynchronously and so is waited for.
        ClustersActivity opened = (ClustersActivity) landsOn(Screens.open(link("https://links.appmaker.example/c/" + space.getId())), ClustersActivity.class);
        Replies.waitFor(() -> opened.getSupportActionBar().getCustomView() != null && "Family".equals(
                ((TextView) opened.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).getText().toString()));
    }

    @Test
    public void job3_signUp() {
        Activity login = signUpScreen("Sam Reed", "sam@example.com");
        // Tapping sign up raises a question, and the negative button pressed next carries on
        // without a profile photo.
        login.findViewById(R.id.signup_button).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        landsOn(login, ClustersActivity.class);
        assertEquals("Sam", backendUser().getNames().getFirstName());
        // The application's user object is set after the screen change, so it is waited for rather
        // than asserted at once.
        Replies.waitFor(() -> ClusterApplication.getInstance().getUser() != null);
    }

    @Test
    @Config(shadows = {Uploads.WorkKeepingJobScheduler.class, Uploads.MimeTypeBitmapFactory.class})
    public void job3_signUpWithAProfilePhoto() throws Exception {
        Uploads.reset();
        File photo = new File(ClusterApplication.getInstance().getFilesDir(), "me.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            // An 80 by 60 JPEG. Its height of 60 is what avatarHeight must later report.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity login = signUpScreen("Ivy Lane", "ivy@example.com");
        Intent picker = photoPicker(login);
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // The picker's result is handed back as a file URI, as a gallery app would return it.
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        landsOn(login, ClustersActivity.class);
        // The uploaded avatar keeps the photo's 60-pixel height, which shows that this photo was
        // the one sent.
        assertEquals(60, avatarHeight());
    }

    /** Sign up tapped, a profile photo chosen in the question that follows: the photo picker opened. */
    private static Intent photoPicker(Activity login) {
        login.findViewById(R.id.signup_button).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the picker be started before the started-for-result queue is
        // read.
        ShadowLooper.idleMainLooper();
        return shadowOf(login).getNextStartedActivityForResult().intent;
    }

    /** The height of the signed-in user's avatar, once the queued uploads ran. */
    private static int avatarHeight() throws Exception {
        // Uploads run as queued jobs, so they are run first. The avatar is then fetched from the
        // small-avatar address the backend reports and decoded to read its height.
        Uploads.runQueuedWork();
        byte[] avatar = IOUtils.toByteArray(new URL(backendUser().getAvatarUrls().getSmall()));
        return BitmapFactory.decodeByteArray(avatar, 0, avatar.length).getHeight();
    }

    /** A gallery photo with an address already taken; then, the address corrected, a camera photo: the camera's is uploaded. */
    @Test
    @Config(shadows = {Uploads.WorkKeepingJobScheduler.class, Uploads.MimeTypeBitmapFactory.class})
    public void signUpTriedAgainWithACameraPhotoUploadsThatPhoto() throws Exception {
        Uploads.reset();
        // The address is registered in advance through a request, so the first sign-up attempt is
        // refused.
        assertTrue(Replies.post(new SignUpUserRequest("Ivo", "Old", "ivo@example.com", "secret1")).succeeded);
        // The gallery photo is 40 by 30, unlike the camera's 80 by 60, so the final height check
        // tells which photo was uploaded.
        Uri gallery = DeviceMedia.install().addPhoto("Camera", 40, 30, 1500000000000L, 0, 0);
        Activity login = signUpScreen("Ivo Lane", "ivo@example.com");
        shadowOf(login).receiveResult(photoPicker(login), Activity.RESULT_OK, new Intent().setData(gallery));
        assertDialogSays("This e-mail address is already taken.");

        type(login, R.id.email_field, "ivo.lane@example.com");
        Intent picker = photoPicker(login);
        DeviceMedia.takeCameraPhoto(picker, 80, 60);
        // The camera answers with an intent that carries no data.
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent());

        landsOn(login, ClustersActivity.class);
        assertEquals(60, avatarHeight());
    }

    /** A photo from a provider that gives no file path for it: the sign-up goes on. */
    @Test
    public void signUpWithAPhotoThatHasNoFilePath() {
        Activity login = signUpScreen("Uma Post", "uma@example.com");
        shadowOf(login).receiveResult(photoPicker(login), Activity.RESULT_OK, new Intent().setData(DeviceMedia.photoWithoutFilePath()));

        // Sign-up must still finish without a file path, and the account must exist on the
        // backend.
        landsOn(login, ClustersActivity.class);
        assertEquals("uma@example.com", backendUser().getEmail());
    }

    @Test
    public void signUpRefusesEmptyFieldsAndABadEmail() {
        Activity login = signUpScreen();
        // With every field empty, the e-mail error is the one reported.
        login.findViewById(R.id.signup_button).performClick();
        assertDialogSays(login.getString(R.string.email_error));

        // An address with no dot in its domain is refused with the same e-mail error, even with
        // the other fields valid.
        type(login, R.id.email_field, "kim@example");
        type(login, R.id.first_last_name_field, "Kim Lo");
        type(login, R.id.password_field, "secret1");
        login.findViewById(R.id.signup_button).performClick();
        assertDialogSays(login.getString(R.string.email_error));

        type(login, R.id.email_field, "kim@example.com");
        // A name of a single space fails the first-name check.
        type(login, R.id.first_last_name_field, " ");
        login.findViewById(R.id.signup_button).performClick();
        assertDialogSays(login.getString(R.string.first_name_error));

        type(login, R.id.first_last_name_field, "Kim Lo");
        // A five-letter password fails the password check, while the seven-letter one used
        // elsewhere passes.
        type(login, R.id.password_field, "short");
        login.findViewById(R.id.signup_button).performClick();
        assertDialogSays(login.getString(R.string.password_error));
        // After each refusal the sign-up screen must stay open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void job4_signIn() {
        assertTrue(Replies.post(new SignUpUserRequest("Lea", "Moor", "lea@example.com", "secret1")).succeeded);
        Activity login = signInScreen();
        type(login, R.id.email, "lea@example.com");
        // A wrong password raises the error dialog and leaves the same screen open, which then
        // signs in with the right password.
        type(login, R.id.password, "secret2");
        login.findViewById(R.id.login).performClick();
        assertDialogSays("The e-mail address or the password is wrong.");

        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login).performClick();
        landsOn(login, ClustersActivity.class);
        assertEquals("lea@example.com", backendUser().getEmail());
    }

    @Test
    public void job5_resetAPassword() throws Exception {
        assertTrue(Replies.post(new SignUpUserRequest("Max", "Bell", "max@example.com", "secret1")).succeeded);
        Activity login = signInScreen();
        type(login, R.id.email, "max@example.com");
        Screens.tap(login, "Forgot your password?");
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Replies.waitFor(() -> login.getString(R.string.sent).equals(ShadowToast.getTextOfLatestToast()));
        // The second mail sent to the address must mention a new password.
        assertTrue(Backend.sentTo("max@example.com").getJSONObject(1).getString("text").contains("new password"));

        // The change-password path is then checked from the profile section of a second account
        // that is signed in.
        ClustersActivity spaces = settings("noa@example.com");
        spaces.findViewById(R.id.profile_section_container).performClick();
        // The profile section expands asynchronously, so the button is awaited until it is
        // actually shown.
        Replies.waitFor(() -> spaces.findViewById(R.id.change_password) != null && spaces.findViewById(R.id.change_password).isShown());
        spaces.findViewById(R.id.change_password).performClick();
        assertDialogSays(spaces.getString(R.string.password_change_instructions));
        assertTrue(Backend.sentTo("noa@example.com").getJSONObject(1).getString("text").contains("new password"));
    }

    /** Fills the sign-in stand-in's dialog (Facebook, Google) and signs in. */
    private static void signInWithStandIn(String email, String name) {
        Dialog standIn = dialog();
        ((EditText) standIn.findViewById(android.R.id.text1)).setText(email);
        ((EditText) standIn.findViewById(android.R.id.text2)).setText(name);
        ((AlertDialog) standIn).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void job6_facebookSignIn() {
        Activity login = signInScreen();
        Screens.tap(login, "Continue with Facebook");
        signInWithStandIn("fay@example.com", "Fay Book");

        landsOn(login, ClustersActivity.class);
        ClusterUser user = backendUser();
        assertEquals("fay@example.com", user.getEmail());
        assertEquals("Fay Book", user.getNames().getFullName());
    }

    @Test
    public void job7_googleSignIn() {
        Activity login = signInScreen();
        Screens.tap(login, "Continue with Google");
        // Google's sign-in screen, opened for a result, then its result handed back as Android does.
        Intent signIn = shadowOf(login).getNextStartedActivity();
        // Builds the sign-in activity from the started intent, so it runs as if the system had
        // launched it.
        Activity google = Robolectric.buildActivity(GoogleSignInActivity.class, signIn).setup().get();
        signInWithStandIn("gus@example.com", "Gus Gale");
        Replies.waitFor(google::isFinishing);
        // Once that activity finishes, its result code and data are delivered to the sign-in
        // screen by hand, because Robolectric does not deliver activity results between activities
        // on its own.
        shadowOf(login).receiveResult(signIn, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());

        landsOn(login, ClustersActivity.class);
        ClusterUser user = backendUser();
        assertEquals("gus@example.com", user.getEmail());
        assertEquals("Gus Gale", user.getNames().getFullName());
    }

    /** The intent the web auto-login page returns to the app with. */
    private static Intent autoLoginReturn(String token) throws Exception {
        // Builds the return intent from an intent: URI. It is pinned to this app's package and
        // carries the token as the string extra autologin_token.
        return Intent.parseUri("intent:#Intent;action=android.intent.action.VIEW;category=android.intent.category.BROWSABLE;package="
                + ClusterApplication.getInstance().getPackageName() + ";S.autologin_token=" + token + ";end", Intent.URI_INTENT_SCHEME);
    }

    @Test
    public void job8_autoLogin() throws Exception {
        assertTrue(Replies.post(new SignUpUserRequest("Al", "Tok", "al@example.com", "secret1")).succeeded);
        // The token is fetched straight from the server's autologin-tokens call with the account's
        // address and password. The reply's second element is parsed as JSON.
        String token = new JSONObject(SignInStandIn.fetch("autologin-tokens", "email=al%40example.com&password=secret1")[1]).getString("token");

        landsOn(Screens.open(autoLoginReturn(token)), ClustersActivity.class);
        assertEquals("al@example.com", backendUser().getEmail());

        // With the stored preferences cleared, the same token must lead to the sign-in screen
        // rather than to the spaces list.
        ClusterApplication.getInstance().getApplicationPreferences().edit().clear().commit();
        landsOn(Screens.open(autoLoginReturn(token)), LoginActivity.class);
    }

    /** The address the page screen the activity opened loads. */
    private static String pageOpenedFrom(Activity activity) {
        Activity page = Screens.follow(activity);
        assertTrue(page instanceof WebViewActivity);
        ViewGroup content = page.findViewById(android.R.id.content);
        // The page screen's first content child is taken as its WebView, and the address it last
        // loaded is the page that was opened.
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    private static void choose(String option) {
        Screens.tap(Screens.withText(dialog().getWindow().getDecorView(), option));
    }

    /** The spaces list's menu item's screen, once it shows the view. */
    private static ClustersActivity fromMenu(ClustersActivity spaces, int item, int view) {
        shadowOf(spaces).clickMenuItem(item);
        // The menu item's view appears only after the click is handled, so it is waited for until
        // it is shown.
        Replies.waitFor(() -> spaces.findViewById(view) != null && spaces.findViewById(view).isShown());
        return spaces;
    }

    /** The spaces list's settings screen, signed in. */
    private static ClustersActivity settings(String email) {
        Backend.signUpAndSignIn("Pat", "Set", email, "secret1");
        // The logout button being shown marks the settings view as ready.
        ClustersActivity spaces = fromMenu((ClustersActivity) Screens.open(Screens.launcher()), R.id.action_profile, R.id.logout);
        return spaces;
    }

    @Test
    public void job9_webPages() {
        Activity login = signInScreen();
        Screens.tap(login, "Terms of Use and Privacy Policy");
        choose(login.getString(R.string.terms_of_use));
        // Each legal and help choice must open a distinct page, checked by its exact address.
        assertEquals("https://photoapp.example/ios/terms/", pageOpenedFrom(login));
        Screens.tap(login, "Terms of Use and Privacy Policy");
        choose(login.getString(R.string.privacy_policy));
        assertEquals("https://photoapp.example/ios/privacy/", pageOpenedFrom(login));

        ClustersActivity spaces = settings("pat@example.com");
        Screens.tap(spaces, "FAQ");
        assertEquals("https://appsite.example/ios/faq/", pageOpenedFrom(spaces));
        Screens.tap(spaces, "Licenses");
        assertEquals("https://appsite.example/ios/licenses/", pageOpenedFrom(spaces));
        Screens.tap(spaces, spaces.getString(R.string.privacy_policy));
        assertEquals("https://appsite.example/ios/privacy/", pageOpenedFrom(spaces));
        Screens.tap(spaces, spaces.getString(R.string.terms_of_use));
        assertEquals("https://appsite.example/ios/terms/", pageOpenedFrom(spaces));

        // The join-space help link is reached from a newly opened spaces list with a different
        // menu item.
        ClustersActivity join = fromMenu((ClustersActivity) Screens.open(Screens.launcher()), R.id.action_join_space, R.id.invite_help);
        join.findViewById(R.id.invite_help).performClick();
        assertEquals("https://app.example/ios/faq/finding-code/", pageOpenedFrom(join));
    }

    /** A sign-in screen that is gone (its person signed in) opens no second page when the next one opens one. */
    @Test
    public void aSignInScreenGoneOpensNoPage() {
        // A sign-in screen is built and destroyed first. Tapping on the next sign-in screen must
        // then start exactly one page, not a second one for the destroyed screen.
        Robolectric.buildActivity(LoginActivity.class).setup().destroy();
        Activity login = signInScreen();
        Screens.tap(login, "Terms of Use and Privacy Policy");
        choose(login.getString(R.string.terms_of_use));
        // The first started activity is the page; none may follow it.
        shadowOf(login).getNextStartedActivity();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private static JSONArray pushTokens(String email) throws Exception {
        // Reads the push tokens the server holds for the address from the reply's second element.
        return new JSONArray(SignInStandIn.fetch("stub/push-tokens?email=" + email, null)[1]);
    }

    @Test
    public void job10_logOut() throws Exception {
        ClustersActivity spaces = settings("liv@example.com");
        // Signing in must have registered exactly one push token.
        assertEquals(1, pushTokens("liv@example.com").length());

        // Settings left while the push token is unregistered, its reply held until then: the sign-out still completes.
        RequestQueue requests = ClusterApplication.getInstance().getRequestQueue();
        // Stopping the request queue holds back the unregister call's reply, so settings can be
        // left before it arrives.
        requests.stop();
        spaces.findViewById(R.id.logout).performClick();
        spaces.onBackPressed();
        Replies.waitFor(() -> spaces.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName()) == null);
        // Restarting the queue lets the held reply through, and sign-out must still end on the
        // sign-in screen.
        requests.start();
        landsOn(spaces, LoginActivity.class);
        // Sign-out must clear the stored access token, leave no push token on the server, and make
        // the launcher show the intro again.
        assertNull(ClusterApplication.getInstance().getApplicationPreferences().getString("oauth_access_token", null));
        assertEquals(0, pushTokens("liv@example.com").length());
        assertTrue(Screens.open(Screens.launcher()) instanceof IntroActivity);
    }
}
