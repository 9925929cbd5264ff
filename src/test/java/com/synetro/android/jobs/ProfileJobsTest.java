/*
 * Robolectric tests that drive the Settings screen end to end against a backend. Each test signs a
 * new user up through Backend, opens the app from the launcher and reaches Settings through
 * openSettings or settingsContainer. It then acts only through views, menus and dialogs. Results
 * are checked twice: on screen through toasts and shown text, and in the backend through a fresh
 * GetUserDetailsRequest. The fields spaces and lastDialog are shared by every helper, so a
 * Settings-opening helper must run first, and nextDialog must be called once per dialog, in the
 * order the dialogs appear.
 */
package com.synetro.android.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.api.GetUserDetailsRequest;
import com.synetro.android.fragments.NotificationsSettingsFragment;
import com.synetro.android.fragments.SettingsFragment;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.models.ClusterEmail;
import com.synetro.android.models.ClusterPhone;
import com.synetro.android.models.ClusterSettings;
import com.synetro.android.responses.UserDetailsResponse;
import com.synetro.android.testing.Backend;
import com.synetro.android.testing.DeviceMedia;
import com.synetro.android.testing.Replies;
import com.synetro.android.testing.Screens;
import com.synetro.android.testing.Uploads;
import com.synetro.android.testing.WithBackend;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 40 to 44 from Settings: my names and photo, e-mails, phones, notification settings, feedback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Uploads.WorkKeepingJobScheduler.class, Uploads.MimeTypeBitmapFactory.class})
public class ProfileJobsTest extends WithBackend {

    // The activity opened by settingsContainer; every view lookup below reads it, so it is null
    // until Settings has been opened.
    private ClustersActivity spaces;
    // The dialog nextDialog last returned; it starts null, so the first showing dialog counts as
    // new. JUnit makes a new instance per test, so it never carries over between tests.
    private Dialog lastDialog;

    @Before
    public void reset() {
        // Screens and Uploads are reached only through static calls, so their reset runs before
        // each test rather than relying on the fresh test instance.
        Screens.reset();
        Uploads.reset();
    }

    /** Signed up, the app opened from the launcher, Settings opened from the spaces list's menu. */
    private void openSettings(String first, String last, String email) {
        View settings = settingsContainer(first, last, email);
        // On the default screen Settings fills the decor view's full width; the tablet test below
        // instead finds fixed dialog sizes.
        assertEquals("Settings covers the phone's width", spaces.getWindow().getDecorView().getWidth(), settings.getWidth());
    }

    /** Settings opened from the spaces list's menu, signed up: the container of its view. */
    private View settingsContainer(String first, String last, String email) {
        Backend.signUpAndSignIn(first, last, email, "secret1");
        spaces = (ClustersActivity) Screens.open(Screens.launcher());
        // On a large-tablet layout the activity has its own profile_icon; otherwise the options
        // menu is used, and it may not be built yet, so the code waits for it before selecting
        // action_profile.
        if (spaces.findViewById(R.id.profile_icon) != null) {
            // A big tablet's bar of its own
            spaces.findViewById(R.id.profile_icon).performClick();
        } else {
            Replies.waitFor(() -> shadowOf(spaces).getOptionsMenu() != null);
            spaces.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(spaces).getOptionsMenu().findItem(R.id.action_profile));
        }
        // The feedback row being shown marks Settings as laid out; its fragment is then found by
        // the class-name tag, and the returned container is what the size checks read.
        waitShown(R.id.send_feedback);
        View settings = spaces.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName()).getView();
        return settings.findViewById(R.id.child_fragment_container);
    }

    /** On a big tablet at 1.5 pixels per dp, Settings is a dialog of 540 x 600 dp. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-hdpi")
    public void settingsOnABigTabletIsADialogOf540By600Dp() {
        // 540 dp × 1.5 px per dp (hdpi) = 810 px wide, and 600 dp × 1.5 = 900 px high, which are
        // the two values asserted.
        View dialog = settingsContainer("Hal", "Ray", "hal@example.com");
        assertEquals(810, dialog.getLayoutParams().width);
        assertEquals(900, dialog.getLayoutParams().height);
    }

    /** Settings, then my profile with its e-mail rows read from the backend. */
    private void openMyProfile(String first, String last, String email) {
        openSettings(first, last, email);
        Screens.tap(spaces, first + " " + last);
        waitShown(R.id.profile_first_name);
        // The user's sign-up e-mail appearing shows that the profile's e-mail rows have been read
        // from the backend, so later row lookups find them.
        Replies.waitFor(() -> shown(email));
    }

    private void waitShown(int id) {
        // The view may be added later, so both the null check and isShown are repeated on every
        // poll.
        Replies.waitFor(() -> spaces.findViewById(id) != null && spaces.findViewById(id).isShown());
    }

    // Screens.withText fails with an AssertionError when no view shows the text; catching it turns
    // the check into a boolean that waitFor can poll, or poll negated to wait for text to vanish.
    private boolean shown(String text) {
        try {
            Screens.withText(spaces, text);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    private AlertDialog nextDialog() {
        // A dialog counts as next only if it differs from the one last returned and is showing, so
        // a dialog already handled is never returned twice; the cast means a non-AlertDialog would
        // throw ClassCastException.
        Replies.waitFor(() -> ShadowDialog.getLatestDialog() != lastDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) (lastDialog = ShadowDialog.getLatestDialog());
    }

    /** Types into the input dialog that opened and presses its button. */
    private void enter(String text, int button) {
        type(nextDialog(), text, button);
    }

    // Static, so it can be used on a dialog the test already holds, such as the verify dialog
    // taken by nextDialog before the SMS code is known.
    private static void type(AlertDialog dialog, String text, int button) {
        ((EditText) dialog.findViewById(R.id.input_field)).setText(text);
        dialog.getButton(button).performClick();
    }

    /** The options of a contact row (its about icon), then the option with that label. */
    private void choose(String contact, String option) {
        ((View) Screens.withText(spaces, contact).getParent().getParent()).findViewById(R.id.about_icon).performClick();
        // The climb of two parents from the contact's text reaches its row, whose about_icon opens
        // an options dialog; that dialog is taken as the next one here.
        ListView options = nextDialog().getListView();
        List<Object> labels = new ArrayList<>();
        // All labels are copied out so that a failed check prints every option; the index of the
        // label in the same adapter order is the item clicked on lastDialog.
        for (int i = 0; i < options.getAdapter().getCount(); i++) labels.add(options.getAdapter().getItem(i));
        assertTrue(option + " in " + labels, labels.contains(option));
        shadowOf((AlertDialog) lastDialog).clickOnItem(labels.indexOf(option));
    }

    private void confirm() {
        nextDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void waitToast(String text) {
        // Only the latest toast is compared, so the wait succeeds once the newest toast has
        // exactly this text.
        Replies.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static UserDetailsResponse me() {
        // Each call asks the backend anew, so it sees the state after the UI's requests have
        // completed.
        return (UserDetailsResponse) Replies.get(new GetUserDetailsRequest()).result();
    }

    /** The code in the last SMS the backend sent to the number. */
    private static String smsCode(String number) throws Exception {
        // The last element of the backend's sent list is the newest SMS; its text is split on
        // spaces and the last word returned, e.g. a text ending " 482913" gives "482913".
        JSONArray sent = Backend.sentTo(number);
        String[] sms = sent.getJSONObject(sent.length() - 1).getString("text").split(" ");
        return sms[sms.length - 1];
    }

    @Test
    public void myNamesAndPhotoAreSaved() throws Exception {
        openSettings("Ann", "Lee", "ann@example.com");
        Screens.tap(spaces, "Ann Lee");
        waitShown(R.id.profile_first_name);

        EditText first = spaces.findViewById(R.id.profile_first_name);
        assertEquals("Ann", first.getText().toString());
        first.setText("Anna");
        // The storage permission is granted before the chooser results arrive, since the gallery
        // and camera results are read after this point.
        shadowOf(ClusterApplication.getInstance()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // A photo without a file path, one from the gallery, then a camera shot answered without data: the shot is kept.
        shadowOf(spaces).receiveResult(photoChooser(), Activity.RESULT_OK, new Intent().setData(DeviceMedia.photoWithoutFilePath()));
        Uri gallery = DeviceMedia.install().addPhoto("Camera", 90, 70, 1500000000000L, 0, 0);
        shadowOf(spaces).receiveResult(photoChooser(), Activity.RESULT_OK, new Intent().setData(gallery));
        Intent chooser = photoChooser();
        // The camera shot is 50 by 40; the final check of an avatar height of 40 ties the uploaded
        // avatar to this last result, not to the gallery photo before it.
        DeviceMedia.takeCameraPhoto(chooser, 50, 40);
        shadowOf(spaces).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        spaces.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        // The toast is checked right after Done, before Uploads.runQueuedWork runs the work kept
        // by the WorkKeepingJobScheduler shadow set in @Config.
        assertEquals(spaces.getString(R.string.updating_profile), ShadowToast.getTextOfLatestToast());
        Uploads.runQueuedWork();

        TextView fullName = spaces.findViewById(R.id.full_name);
        Replies.waitFor(() -> fullName.isShown() && fullName.getText().toString().equals("Anna Lee"));
        UserDetailsResponse me = me();
        assertEquals("Anna", me.getUser().getNames().getFirstName());
        // The small avatar is downloaded from the URL the backend reports and decoded, so the
        // stored image itself is measured rather than the screen.
        byte[] avatar = IOUtils.toByteArray(new URL(me.getUser().getAvatarUrls().getSmall()));
        assertEquals(40, BitmapFactory.decodeByteArray(avatar, 0, avatar.length).getHeight());
    }

    private Intent photoChooser() {
        // Each call clicks the photo once and consumes the next started activity, so one click
        // pairs with one chooser; its receiveResult answers that same intent.
        spaces.findViewById(R.id.profile_photo).performClick();
        Intent chooser = shadowOf(spaces).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    /** The names' update failing once the screen closed, then the notification settings failing to load: each is told. */
    @Test
    public void aFailedNameUpdateOrSettingsLoadIsTold() {
        openSettings("Gus", "Park", "gus@example.com");
        Screens.tap(spaces, "Gus Park");
        waitShown(R.id.profile_first_name);
        ((EditText) spaces.findViewById(R.id.profile_first_name)).setText("Guy");
        // With requests failing, the Done click must end in the generic error toast even though
        // the profile screen has already closed.
        Backend.pointAppNowhere();
        spaces.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        waitToast(spaces.getString(R.string.generic_error));

        // The app still points nowhere here, so loading the notification settings fails too; the
        // spinner, from another package's R, must then be hidden. pointApp restores the backend at
        // the end.
        waitShown(R.id.send_feedback);
        Screens.tap(spaces, "Notifications");
        waitToast("Unable to load settings");
        View notifications = spaces.getSupportFragmentManager().findFragmentByTag(NotificationsSettingsFragment.class.getName()).getView();
        assertFalse(notifications.findViewById(com.synetro.android.tripcast.R.id.loading_spinner).isShown());
        Backend.pointApp();
    }

    @Test
    public void anEmailIsAddedVerifiedMadePrimaryAndTheOldOneRemoved() throws Exception {
        openMyProfile("Bea", "Cruz", "bea@example.com");

        Screens.tap(spaces, "Add an Email Address");
        enter("bea.work@example.com", DialogInterface.BUTTON_POSITIVE);
        waitToast("Added email address!");
        Replies.waitFor(() -> shown("bea.work@example.com"));
        choose("bea.work@example.com", "Resend Verification Email");
        waitToast("Verification email sent!");
        // Two mails reach the new address: one sent on adding it and one from the resend. The
        // regex takes the second mail's text from "http" up to the first whitespace, and opening
        // that link verifies the address.
        assertEquals(2, Backend.sentTo("bea.work@example.com").length());
        Matcher link = Pattern.compile("http\\S+").matcher(Backend.sentTo("bea.work@example.com").getJSONObject(1).getString("text"));
        assertTrue(link.find());
        new java.net.URL(link.group()).openStream().close();

        choose("bea.work@example.com", "Make Primary Email");
        confirm();
        waitToast("Primary email set.");
        choose("bea@example.com", "Remove Email");
        confirm();
        waitToast("Email removed.");

        Replies.waitFor(() -> !shown("bea@example.com"));
        // After the removal the old address is gone, yet the "Primary Email" label stays, now on
        // the new row; the backend must hold just that one address, both primary and verified.
        assertTrue(shown("Primary Email"));
        List<ClusterEmail> emails = me().getClusterEmails();
        assertEquals(1, emails.size());
        assertEquals("bea.work@example.com", emails.get(0).getEmail());
        assertTrue(emails.get(0).isPrimary() && emails.get(0).isVerified());
    }

    @Test
    public void phonesAreAddedWithTheTextedCodeMadePrimaryAndRemoved() throws Exception {
        openMyProfile("Cai", "Wu", "cai@example.com");

        // Each entry dialog is followed by a verify dialog. The code is the one texted to the
        // number with non-digits stripped and +1 prefixed, e.g. "(201) 555-0123" becomes
        // "+12015550123".
        for (String number : new String[] {"(201) 555-0123", "(201) 555-0147"}) {
            Screens.tap(spaces, "Add a Phone Number");
            enter(number, DialogInterface.BUTTON_POSITIVE);
            AlertDialog verify = nextDialog();
            type(verify, smsCode("+1" + number.replaceAll("\\D", "")), DialogInterface.BUTTON_POSITIVE);
            waitToast("Verified phone number!");
        }
        // The second number appears in the formatted form; the backend later reports it
        // unformatted.
        Replies.waitFor(() -> shown("+1 201-555-0147"));
        assertTrue(shown("Primary Phone"));

        choose("+1 201-555-0147", "Make Primary Phone");
        confirm();
        waitToast("Primary phone set.");
        choose("+1 201-555-0123", "Remove Phone");
        confirm();
        waitToast("Phone removed.");

        Replies.waitFor(() -> !shown("+1 201-555-0123"));
        List<ClusterPhone> phones = me().getClusterPhones();
        assertEquals(1, phones.size());
        assertEquals("+12015550147", phones.get(0).getPhoneNumber());
        assertTrue(phones.get(0).isPrimary());
    }

    @Test
    public void aBadEmailABadPhoneNumberAndAWrongCodeAreRefused() throws Exception {
        openMyProfile("Dan", "Eze", "dan@example.com");
        String refused = spaces.getString(R.string.email_error);

        Screens.tap(spaces, "Add an Email Address");
        enter("dan@example", DialogInterface.BUTTON_POSITIVE);
        waitToast(refused);
        Screens.tap(spaces, "Add a Phone Number");
        enter("555 12", DialogInterface.BUTTON_POSITIVE);
        // Waiting for the toast count to reach 2 ensures the phone refusal has replaced the e-mail
        // refusal before the latest text is read.
        Replies.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(spaces.getString(R.string.phone_number_error), ShadowToast.getTextOfLatestToast());

        Screens.tap(spaces, "Add a Phone Number");
        enter("(201) 555-0188", DialogInterface.BUTTON_POSITIVE);
        AlertDialog verify = nextDialog();
        // The code sent is certain to differ from the texted one: "111111" if the texted code is
        // "000000", otherwise "000000".
        type(verify, smsCode("+12015550188").equals("000000") ? "111111" : "000000", DialogInterface.BUTTON_POSITIVE);
        waitToast("Unable to verify phone number. Please try again.");

        UserDetailsResponse me = me();
        // Nothing was kept: only the sign-up e-mail remains, and there are no phones.
        assertEquals(1, me.getClusterEmails().size());
        assertTrue(me.getClusterPhones().isEmpty());
    }

    private ListView openNotifications() {
        Screens.tap(spaces, "Notifications");
        waitShown(R.id.settings_list);
        ListView rows = spaces.findViewById(R.id.settings_list);
        // Four rows must be laid out before the row indexes used by the caller exist.
        Replies.waitFor(() -> rows.getChildCount() == 4);
        return rows;
    }

    @Test
    public void notificationSettingsAreSavedPerKindAndReadBack() {
        openSettings("Eli", "Adams", "eli@example.com");
        ListView rows = openNotifications();

        // Judging by the assertions after save, row 0 holds the photos-added toggles and row 2 the
        // messages toggles, so these clicks turn off photo e-mails and message pushes.
        rows.getChildAt(0).findViewById(R.id.email_notification).performClick();
        rows.getChildAt(2).findViewById(R.id.phone_notification).performClick();
        spaces.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        waitToast("Updated settings");

        ClusterSettings saved = me().getSettings();
        assertFalse(saved.isEnableMailPhotosAdded());
        assertTrue(saved.isEnablePushPhotosAdded());
        assertFalse(saved.isEnablePushMessages());
        assertTrue(saved.isEnableMailMessages());
        waitShown(R.id.send_feedback);
        // Reopening reads the saved state back; each toggle's selected flag mirrors what the
        // backend stored.
        ListView again = openNotifications();
        assertEquals("Photos added", ((TextView) again.getChildAt(0).findViewById(R.id.notification_name)).getText().toString());
        assertFalse(again.getChildAt(0).findViewById(R.id.email_notification).isSelected());
        assertTrue(again.getChildAt(0).findViewById(R.id.phone_notification).isSelected());
        assertFalse(again.getChildAt(2).findViewById(R.id.phone_notification).isSelected());
    }

    @Test
    public void feedbackIsComposedAsAnEmailToSupport() {
        openSettings("Fay", "Brown", "fay@example.com");
        Screens.tap(spaces, "Send Feedback");

        Intent chooser = shadowOf(spaces).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT; that inner intent is the SENDTO mail
        // whose subject and body, carrying the app's version number, are checked.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@app.example", mail.getDataString());
        assertEquals("Spaces feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Spaces " + ClusterApplication.getClusterVersionNumber()));
    }
}
