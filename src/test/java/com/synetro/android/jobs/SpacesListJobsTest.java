/*
 * Robolectric tests that drive the spaces list against a running backend, covering the rows and
 * their counts, creating a space step by step, and joining one by a typed code or by an invite
 * link. Each test first sets up people and spaces through Backend, SpaceSetup and Replies
 * requests, then opens ClustersActivity and taps labelled views. It checks what the screen shows,
 * which toasts and dialogs appear, and what SpaceSetup.mine and details report afterwards. When a
 * second person signs up after the first made a space, every step in the app after that runs for
 * the second person.
 */
package com.synetro.android.jobs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.RequestQueue;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.IntroActivity;
import com.synetro.android.api.AcceptInvitationCodeRequest;
import com.synetro.android.api.AddMembersToClusterRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.PostNoteRequest;
import com.synetro.android.api.SetClusterBannerRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.AcceptInvitationCodeDialog;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.Contact;
import com.synetro.android.fragments.EnterInvitationCodeFragment;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.testing.Backend;
import com.synetro.android.testing.Replies;
import com.synetro.android.testing.Screens;
import com.synetro.android.testing.Uploads;
import com.synetro.android.testing.WithBackend;
import com.synetro.android.views.ContactsCompletionView;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11, 13 and 14: the spaces list, creating a space, joining one. */
@RunWith(RobolectricTestRunner.class)
public class SpacesListJobsTest extends WithBackend {

    @Before
    public void reset() {
        // Runs before every test, so each test starts from the state Screens.reset leaves rather
        // than the screens the previous test left open.
        Screens.reset();
    }

    /** Job 11: the rows with counts and unread activity, the "verify your e-mail" header and its resend. */
    @Test
    public void mySpacesShowCountsUnreadActivityAndTheVerifyHeaderWhoseResendMails() throws Exception {
        // Bob's trip gets one note, and Beach gets Ann's address as a member. Ann then signs up
        // herself and accepts the trip's code, so she is in the trip but not yet verified for
        // Beach.
        Backend.signUpAndSignIn("Bob", "Ray", "bob11@example.com", "secret1");
        Cluster trip = SpaceSetup.create("Our trip");
        Replies.post(new PostNoteRequest(trip.getId(), "Tickets booked"));
        Cluster beach = SpaceSetup.create("Beach");
        Contact ann = new Contact("Ann", null, "ann11@example.com", null, Contact.ContactType.DEVICE);
        Replies.post(new AddMembersToClusterRequest(beach.getId(), new ArrayList<>(Collections.singletonList(ann)), null, false));
        String tripCode = SpaceSetup.code(trip);
        Backend.signUpAndSignIn("Ann", "Lee", "ann11@example.com", "secret1");
        Replies.post(new AcceptInvitationCodeRequest(tripCode));

        ClustersActivity spaces = SpaceSetup.openApp();

        Screens.withText(spaces, "Our trip");
        // Two members, Bob and Ann, and one post, the "Tickets booked" note.
        Screens.withText(spaces, "2 members · 1 posts");
        Screens.withText(spaces, "1 note");
        Screens.withText(spaces, "Verify ann11@example.com to see Beach.");
        Screens.tap(spaces, "Verify ann11@example.com to see Beach.");
        SpaceSetup.tapInDialog("Send Email");
        Replies.waitFor(() -> ShadowToast.showedToast("Verification email sent!"));
        JSONArray mails = Backend.sentTo("ann11@example.com");
        // Three mails have gone to Ann's address by now, and the test expects the resend triggered
        // by "Send Email" to be the third, at index 2.
        assertEquals(3, mails.length());
        assertTrue(mails.getString(2).contains("Please confirm this address"));

        // The address verified from the mail, then the app shown again: the header gone, a row for each space.
        String mail = mails.getJSONObject(2).getString("text");
        // The substring runs from the first "http" to the end of the mail text, so the link must
        // be the text's last part. Reading that address is what verifies Ann's e-mail on the
        // backend.
        IOUtils.toString(new URL(mail.substring(mail.indexOf("http"))), StandardCharsets.UTF_8);
        // The pause and resume pair is what the test relies on to make the list load again once
        // the address is verified.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(spaces);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(spaces);
        Replies.waitFor(() -> SpaceSetup.reads(spaces.getWindow().getDecorView(), "Beach"));
        ListView list = spaces.findViewById(R.id.clusters_list);
        // Footer rows are subtracted, so 2 means exactly the two space rows, Our trip and Beach.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    /** Job 13: the type chosen, the name it suggests, a person invited by a typed address; the finishing screen, then the space. */
    @Test
    public void createASpaceThroughEveryStepUntilItOpens() throws Exception {
        Backend.signUpAndSignIn("Cy", "Day", "cy13@example.com", "secret1");
        ClustersActivity spaces = SpaceSetup.openApp();

        Screens.tap(spaces, "Create a New Space");
        Replies.waitFor(() -> SpaceSetup.shown(spaces, "CreateClusterChooseTypeFragment") != null);
        Screens.withText(spaces, "Who is your first space for?");
        Screens.tap(spaces, "Trip");
        Replies.waitFor(() -> SpaceSetup.shown(spaces, "CreateClusterNameFragment") != null);
        Screens.tap(spaces, "Got It");
        EditText name = spaces.findViewById(R.id.cluster_name_field);
        // Choosing "Trip" fills the name field with "Our trip" before anything is typed.
        assertEquals("Our trip", name.getText().toString());
        Screens.tap(spaces, "Next");
        Replies.waitFor(() -> SpaceSetup.shown(spaces, "AddMembersFragment") != null);
        Screens.tap(spaces, "Got It");
        ContactsCompletionView people = spaces.findViewById(R.id.search_view);
        Replies.waitFor(() -> people.getAdapter() != null);
        // The address is inserted at the cursor and then committed with the Done action, which
        // makes the button read "Add 1 Person".
        people.getText().insert(people.getSelectionStart(), "dee13@example.com");
        people.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.tap(spaces, "Add 1 Person");
        // Runs the queued fragment transaction now, so the finishing fragment is attached before
        // isVisible is checked.
        spaces.getSupportFragmentManager().executePendingTransactions();
        assertTrue(SpaceSetup.shown(spaces, "CreateClusterFinishedFragment").isVisible());

        SpaceSetup.fetched(spaces);
        Screens.withText(spaces, "Our trip");
        Screens.withText(spaces, "Make the first post");
        Cluster created = SpaceSetup.mine().get(0);
        assertEquals("Our trip", created.getName());
        // The test expects the invitee at index 1 of the member list, after the creator, still
        // pending because Dee has never accepted.
        ClusterMember invited = SpaceSetup.details(created.getId()).getMembers().get(1);
        assertEquals("dee13@example.com", invited.getEmail());
        assertTrue(invited.isPending());
    }

    /** The mistake the name step checks: an empty name offers no Next; a blank one takes the example name. Then Skip. */
    @Test
    public void anEmptySpaceNameOffersNoNextAndABlankOneTakesTheExampleName() {
        Backend.signUpAndSignIn("Eve", "Fox", "eve13@example.com", "secret1");
        ClustersActivity spaces = SpaceSetup.openApp();
        Screens.tap(spaces, "Create a New Space");
        Replies.waitFor(() -> SpaceSetup.shown(spaces, "CreateClusterChooseTypeFragment") != null);
        Screens.tap(spaces, "Other");
        Replies.waitFor(() -> SpaceSetup.shown(spaces, "CreateClusterNameFragment") != null);
        Screens.tap(spaces, "Got It");

        EditText name = spaces.findViewById(R.id.cluster_name_field);
        // With "Other" the name field starts empty, and Next is not shown while it stays empty.
        assertEquals("", name.getText().toString());
        assertFalse(spaces.findViewById(R.id.next_button).isShown());
        // Three spaces count as blank rather than empty, so Next shows; the space then gets the
        // example name "Family Trip", as the later checks expect.
        name.setText("   ");
        Screens.tap(spaces, "Next");
        Replies.waitFor(() -> SpaceSetup.shown(spaces, "AddMembersFragment") != null);
        // Skips adding members through the action bar's skip item.
        SpaceSetup.tapMenu(spaces, R.id.action_skip);

        SpaceSetup.fetched(spaces);
        Screens.withText(spaces, "Family Trip");
        assertEquals("Family Trip", SpaceSetup.mine().get(0).getName());
    }

    /** Job 14, typed: the code from the spaces list's menu; "Show me" opens the space joined. */
    @Test
    public void joinASpaceWithATypedCodeAndShowMeOpensIt() {
        Backend.signUpAndSignIn("Gus", "Hay", "gus14@example.com", "secret1");
        String code = SpaceSetup.code(SpaceSetup.create("Lake house"));
        Backend.signUpAndSignIn("Ida", "Jay", "ida14@example.com", "secret1");
        ClustersActivity spaces = SpaceSetup.openApp();

        SpaceSetup.tapMenu(spaces, R.id.action_join_space);
        // Waits for the join screen, which is found by its fragment class name.
        Replies.waitFor(() -> SpaceSetup.shown(spaces, EnterInvitationCodeFragment.class.getName()) != null);
        ((EditText) spaces.findViewById(R.id.invite_code_field)).setText(code);
        Screens.tap(spaces, "Join");
        SpaceSetup.dialogReads("You joined Lake house.");
        SpaceSetup.tapInDialog("Show me");

        SpaceSetup.fetched(spaces);
        // After "Show me" the join fragment is gone and the joined space's feed shows.
        assertNull(SpaceSetup.shown(spaces, EnterInvitationCodeFragment.class.getName()));
        Screens.withText(spaces, "Lake house");
        assertEquals("Lake house", SpaceSetup.mine().get(0).getName());
    }

    /** Job 14, by link: the invite link opens the app, which asks to join; the space joined shows in the list. */
    @Test
    public void joinASpaceFromAnInviteLink() {
        Backend.signUpAndSignIn("Max", "Ng", "max14@example.com", "secret1");
        String code = SpaceSetup.code(SpaceSetup.create("Ski week"));
        Backend.signUpAndSignIn("Ned", "Oz", "ned14@example.com", "secret1");

        // A VIEW intent whose path ends in the invitation code starts the app. The test expects a
        // ClustersActivity, which then asks about the space that code names.
        ClustersActivity spaces = (ClustersActivity) Screens.open(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.appmaker.example/i/" + code)));
        SpaceSetup.dialogReads("Do you want to join the Ski week space?");
        SpaceSetup.tapInDialog("Join");

        Replies.waitFor(() -> ShadowToast.showedToast("Successfully accepted invitation!"));
        ListView list = spaces.findViewById(R.id.clusters_list);
        // Waits until the adapter holds more than its footers, that is, until at least one space
        // row exists.
        Replies.waitFor(() -> list.getAdapter().getCount() > list.getFooterViewsCount());
        Screens.withText(spaces, "Ski week");
        assertEquals("Ski week", SpaceSetup.mine().get(0).getName());
    }

    /** Job 14 by link, the screen turned while the space is looked up: asked once, on the turned screen; then joined. */
    @Test
    @Config(shadows = Uploads.WorkKeepingJobScheduler.class)
    public void anInviteLinkAsksOnceWhenTheScreenTurnsBeforeTheSpaceIsFound() throws Exception {
        // Uploads.reset clears the upload state, because this test posts a photo before turning
        // the screen.
        Uploads.reset();
        Backend.signUpAndSignIn("Ola", "Pe", "ola14@example.com", "secret1");
        Cluster boat = SpaceSetup.create("Boat trip");
        // The space gets a photo post, which is then set as its banner before its code is taken.
        Uploads.post(boat.getId(), Uploads.photo("deck", 1500000000), "Deck");
        String deck = ((ClusterPostsResponse) Replies.get(new GetClusterPostsRequest(boat.getId(), GetClusterPostsRequest.RequestType.FEED_REQUEST)).result()).getPosts().get(0).getId();
        Replies.post(new SetClusterBannerRequest(boat.getId(), deck));
        String code = SpaceSetup.code(boat);
        Backend.signUpAndSignIn("Pia", "Qu", "pia14@example.com", "secret1");

        // The link first opens IntroActivity. The activity it starts next supplies the intent that
        // ClustersActivity is built from.
        Activity intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.appmaker.example/i/" + code))).setup().get();
        RequestQueue network = ClusterApplication.getInstance().getRequestQueue();
        // Stopping the request queue keeps the space lookup pending through recreate, and starting
        // it again lets the answer arrive on the recreated activity.
        network.stop(); // a slow network: the space is found once the screen has turned
        ClustersActivity spaces = Robolectric.buildActivity(ClustersActivity.class, shadowOf(intro).getNextStartedActivity()).setup().recreate().get();
        network.start();
        SpaceSetup.dialogReads("Do you want to join the Boat trip space?");
        // Exactly one AcceptInvitationCodeDialog among the recreated activity's fragments shows
        // the question was asked once, not once per activity instance.
        assertEquals(1, spaces.getSupportFragmentManager().getFragments().stream().filter(AcceptInvitationCodeDialog.class::isInstance).count());
        SpaceSetup.tapInDialog("Join");

        Replies.waitFor(() -> ShadowToast.showedToast("Successfully accepted invitation!"));
        assertEquals("Boat trip", SpaceSetup.mine().get(0).getName());
    }

    /** The mistake the join screen checks: a code the backend does not know. */
    @Test
    public void anUnknownInvitationCodeIsSaidToBeInvalid() {
        Backend.signUpAndSignIn("Kim", "Lo", "kim14@example.com", "secret1");
        ClustersActivity spaces = SpaceSetup.openApp();
        SpaceSetup.tapMenu(spaces, R.id.action_join_space);
        Replies.waitFor(() -> SpaceSetup.shown(spaces, EnterInvitationCodeFragment.class.getName()) != null);

        ((EditText) spaces.findViewById(R.id.invite_code_field)).setText("zz99zz99");
        Screens.tap(spaces, "Join");
        SpaceSetup.dialogReads("That invitation code is not valid.");
        assertTrue(SpaceSetup.mine().isEmpty());
    }
}
