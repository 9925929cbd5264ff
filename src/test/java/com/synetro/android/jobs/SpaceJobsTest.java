/*
 * Robolectric tests of one space's screens driven end to end against a backend. Each test first
 * creates users, spaces, posts, invitations and access requests directly through Backend,
 * SpaceSetup, Uploads and Replies, signing users in and out to act as each one. It then opens
 * ClustersActivity and works only through taps, menus, dialogs, list rows and started intents.
 * Results are checked in toasts, shown text and the backend's details of the space. Tab checks
 * read the fragment in photo_layout_container; activity-feed checks read the HTML last loaded into
 * that tab's WebView and follow its links by calling the WebView's client. Facebook's current
 * access token is static, so it is cleared after every test.
 */
package com.synetro.android.jobs;

import android.support.v4.app.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.activities.PhotoBookActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.api.AcceptInvitationCodeRequest;
import com.synetro.android.api.AddMembersToClusterRequest;
import com.synetro.android.api.FacebookLoginRequest;
import com.synetro.android.api.MarkVisitForClusterRequest;
import com.synetro.android.api.RequestClusterAccessRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.PostNoteRequest;
import com.synetro.android.fragments.ActivityFeedFragment;
import com.synetro.android.fragments.PhotoFeedLayoutFragment;
import com.synetro.android.fragments.PhotoFluidLayoutFragment;
import com.synetro.android.fragments.PhotoMapFragment;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.fragments.ClusterDetailFragment;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.Contact;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.testing.Backend;
import com.synetro.android.testing.Replies;
import com.synetro.android.testing.Screens;
import com.synetro.android.testing.Uploads;
import com.synetro.android.testing.WithBackend;
import com.synetro.android.views.ContactsCompletionView;
import com.facebook.AccessToken;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.SignInStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12, 15, 17, 19 to 22: one space, its tabs, settings, cover, activity and photo book. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Uploads.WorkKeepingJobScheduler.class)
public class SpaceJobsTest extends WithBackend {

    @Before
    public void reset() {
        // Screens and Uploads are reached through static calls, so their reset runs before each
        // test.
        Screens.reset();
        Uploads.reset();
    }

    @After
    public void forgetFacebook() {
        // The Facebook SDK keeps the current token process-wide; clearing it here keeps a token
        // set by one test away from the next.
        AccessToken.setCurrentAccessToken(null);
    }

    private static Fragment tab(ClusterDetailFragment space) {
        // Null until the space has put a tab in the container; the fragment changes on every tab
        // switch, so callers re-read it each time rather than keep it.
        return space.getChildFragmentManager().findFragmentById(R.id.photo_layout_container);
    }

    /** Job 12: the space opened from the list, its feed first; then grid, map and activity. */
    @Test
    public void openASpaceAndSwitchItsTabs() throws Exception {
        Backend.signUpAndSignIn("Ann", "Lee", "ann12@example.com", "secret1");
        Cluster zoo = SpaceSetup.create("Zoo");
        Uploads.post(zoo.getId(), Uploads.photo("lion", 1500000000), "The lion");
        ClustersActivity spaces = SpaceSetup.openApp();

        ClusterDetailFragment space = SpaceSetup.openSpace(spaces, "Zoo");
        // The feed is the first tab shown; the test waits for it to be resumed before reading its
        // text.
        Replies.waitFor(() -> tab(space) instanceof PhotoFeedLayoutFragment && tab(space).isResumed());
        Replies.waitFor(() -> SpaceSetup.reads(spaces.getWindow().getDecorView(), "The lion"));
        // With only the creator and the one uploaded photo, the header reads one member and one
        // post.
        Screens.withText(spaces, "1 members · 1 posts");
        assertEquals(PhotoFluidLayoutFragment.class, switchTab(space, R.id.second_tab).getClass());
        Screens.withText(spaces, "Photos & Videos");
        assertEquals(PhotoMapFragment.class, switchTab(space, R.id.third_tab).getClass());
        assertEquals(ActivityFeedFragment.class, switchTab(space, R.id.fourth_tab).getClass());
        Replies.waitFor(() -> feedHtml(space) != null && feedHtml(space).contains("posted"));
    }

    private static Fragment switchTab(ClusterDetailFragment space, int tab) {
        // The fragment is captured before the click so the wait can tell a new tab from the old
        // one; a click that does not replace the fragment leaves the wait unsatisfied.
        Fragment before = tab(space);
        space.getView().findViewById(tab).performClick();
        Replies.waitFor(() -> tab(space) != before && tab(space).isResumed());
        return tab(space);
    }

    private static String feedHtml(ClusterDetailFragment space) {
        // Returns the data of the last loadDataWithBaseURL on the current tab's webview, or null
        // before any load; the current tab must be the activity tab, which has that webview.
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) tab(space).getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
        return loaded == null ? null : loaded.data;
    }

    /** Job 21: the activity tab's feed, a link in it followed, the space muted and unmuted from its menu. */
    @Test
    public void readTheActivityFeedFollowALinkAndMuteOrUnmute() throws Exception {
        Backend.signUpAndSignIn("Bo", "Ma", "bo21@example.com", "secret1");
        Cluster farm = SpaceSetup.create("Farm");
        Uploads.post(farm.getId(), Uploads.photo("cow", 1500000000), "A cow");
        ClustersActivity spaces = SpaceSetup.openApp();
        ClusterDetailFragment space = openActivityTab(spaces, "Farm");

        // The link pattern matches the photos link of the single post, so the slider opens with
        // exactly one photo id.
        followFeedLink(space, "clusters/[^\"]*/photos");
        Intent slider = shadowOf(spaces).getNextStartedActivity();
        assertEquals(PhotoSliderActivity.class.getName(), slider.getComponent().getClassName());
        assertEquals(1, slider.getStringArrayListExtra("cluster_photo_ids").size());

        // The same menu item toggles muting, so two taps mute and then unmute; the backend is
        // checked after each toast.
        SpaceSetup.tapMenu(spaces, R.id.action_notifications);
        Replies.waitFor(() -> ShadowToast.showedToast("This space has been muted."));
        assertTrue(SpaceSetup.details(farm.getId()).getCluster().isMuted());
        SpaceSetup.tapMenu(spaces, R.id.action_notifications);
        Replies.waitFor(() -> ShadowToast.showedToast("You will now receive alerts for this space!"));
        assertFalse(SpaceSetup.details(farm.getId()).getCluster().isMuted());

        // Back on the tab, its feed request failing: the feed cached on the last visit knows no users, so a user's link opens nothing.
        switchTab(space, R.id.third_tab);
        // The backend is made unreachable before switching back to the activity tab, so that tab's
        // feed request fails.
        Backend.pointAppNowhere();
        switchTab(space, R.id.fourth_tab);
        followFeedLink(space, "users/");
        // The backend is restored before the assertion, which only reads the shown fragments.
        Backend.pointApp();
        assertNull(SpaceSetup.shown(spaces, "ProfilePhotoFragment"));
    }

    /** Opens the space and its activity tab, and waits for the tab's feed. */
    private static ClusterDetailFragment openActivityTab(ClustersActivity spaces, String name) {
        ClusterDetailFragment space = SpaceSetup.openSpace(spaces, name);
        // The first tab must be resumed before switching, because switchTab compares against the
        // fragment present at the click.
        Replies.waitFor(() -> tab(space) != null && tab(space).isResumed());
        switchTab(space, R.id.fourth_tab);
        Replies.waitFor(() -> feedHtml(space) != null);
        return space;
    }

    /** Follows the activity feed's first link to spaces://{the path's start}, as its web view does. */
    private static void followFeedLink(ClusterDetailFragment space, String pathStart) {
        Matcher link = Pattern.compile("href=\"(spaces://" + pathStart + "[^\"]*)\"").matcher(feedHtml(space));
        assertTrue(link.find());
        WebView web = tab(space).getView().findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
    }

    /** On a small tablet, a person's profile opened from the activity feed locks the screen's orientation, and leaving it unlocks it. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void aProfileOpenedFromTheFeedOnASmallTabletUnlocksTheOrientationWhenLeft() throws Exception {
        Backend.signUpAndSignIn("Pia", "Lu", "pia21@example.com", "secret1");
        Cluster farm = SpaceSetup.create("Farm");
        Uploads.post(farm.getId(), Uploads.photo("hen", 1500000000), "A hen");
        ClustersActivity spaces = SpaceSetup.openApp();
        ClusterDetailFragment space = openActivityTab(spaces, "Farm");

        followFeedLink(space, "users/");
        Replies.waitFor(() -> SpaceSetup.shown(spaces, "ProfilePhotoFragment") != null && SpaceSetup.shown(spaces, "ProfilePhotoFragment").isResumed());
        // While the profile is open the activity requests a locked orientation; after Back removes
        // the profile, the request returns to sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, spaces.getRequestedOrientation());
        spaces.onBackPressed();
        Replies.waitFor(() -> SpaceSetup.shown(spaces, "ProfilePhotoFragment") == null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, spaces.getRequestedOrientation());
    }

    /** Job 15: a space's link opened by someone not in it; they ask to join, and its admin sees the request. */
    @Test
    public void askForAccessToASpaceIAmNotIn() {
        Backend.signUpAndSignIn("Cal", "Ng", "cal15@example.com", "secret1");
        Cluster club = SpaceSetup.create("Book club");
        Backend.signUpAndSignIn("Dot", "Po", "dot15@example.com", "secret1");

        // The second user is signed in and not a member, and the web link ending in the space's id
        // is opened directly.
        ClustersActivity spaces = (ClustersActivity) Screens.open(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.appmaker.example/c/" + club.getId())));
        SpaceSetup.fetched(spaces);
        Replies.waitFor(() -> SpaceSetup.reads(spaces.getWindow().getDecorView(), "You are not a member of this space yet."));
        Screens.tap(spaces, "Ask to Join");
        Replies.waitFor(() -> ShadowToast.showedToast("Access requested"));
        Screens.withText(spaces, "You asked to join. You will be let in once a member allows it.");

        // Signed in again as the creator, exactly one membership request is seen, the one just
        // sent.
        SpaceSetup.signIn("cal15@example.com", "secret1");
        assertEquals(1, SpaceSetup.details(club.getId()).getMembershipRequests().size());
    }

    /** Job 17: the link from the space's settings, copied and shared; the person it reaches opens it and is asked to join. */
    @Test
    public void getASpacesInvitationLinkCopyAndShareIt() {
        Backend.signUpAndSignIn("Eli", "Qu", "eli17@example.com", "secret1");
        SpaceSetup.create("Band");
        ClustersActivity spaces = SpaceSetup.openApp();
        SpaceSetup.openSpace(spaces, "Band");
        SpaceSetup.tapMenu(spaces, R.id.action_settings);
        Replies.waitFor(() -> SpaceSetup.shown(spaces, "SpaceSettingsFragment") != null);
        Screens.tap(spaces, "Invitation Link");
        Replies.waitFor(() -> SpaceSetup.shown(spaces, "InvitationLinkFragment") != null
                && ((TextView) spaces.findViewById(R.id.invitation_link)).getText().toString().startsWith("https://"));
        TextView link = spaces.findViewById(R.id.invitation_link);

        Screens.tap(link);
        // Tapping the link copies it; the clipboard's first item must equal the shown text, and
        // the share text puts the space's name before that same link.
        assertTrue(ShadowToast.showedToast("Link copied to clipboard"));
        ClipboardManager clipboard = (ClipboardManager) spaces.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(link.getText().toString(), copied);
        Screens.tap(spaces, "Share Link");
        Intent share = shadowOf(spaces).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Join my Band space with this link:\n" + copied, share.getStringExtra(Intent.EXTRA_TEXT));

        // A new user opening the copied link is asked whether to join the Band space.
        Backend.signUpAndSignIn("Fay", "Re", "fay17@example.com", "secret1");
        Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse(copied)));
        SpaceSetup.dialogReads("Do you want to join the Band space?");
    }

    private static ClustersActivity openSettings(String space) {
        // Opens the app fresh; the overload below reuses an open activity, which lets leaveASpace
        // go on to a second space without reopening the app.
        return openSettings(SpaceSetup.openApp(), space);
    }

    private static ClustersActivity openSettings(ClustersActivity spaces, String space) {
        SpaceSetup.openSpace(spaces, space);
        SpaceSetup.tapMenu(spaces, R.id.action_settings);
        // Waiting for the settings fragment to be resumed, not just present, ensures its views
        // exist before the test looks them up.
        Replies.waitFor(() -> SpaceSetup.shown(spaces, "SpaceSettingsFragment") != null
                && SpaceSetup.shown(spaces, "SpaceSettingsFragment").isResumed());
        return spaces;
    }

    /** Job 19: what members may do, alerts, the archive mailed, the space renamed; each kept by the backend. */
    @Test
    public void changeASpacesSettings() throws Exception {
        Backend.signUpAndSignIn("Gil", "Su", "gil19@example.com", "secret1");
        Cluster band = SpaceSetup.create("Band");
        ClustersActivity spaces = openSettings("Band");

        // A change the backend fails is undone, without a request of its own.
        Switch post = spaces.findViewById(R.id.post_content_switch);
        // With requests failing, the click's update fails, the error toast is shown, and the
        // switch must end up checked again.
        Backend.pointAppNowhere();
        post.performClick();
        Replies.waitFor(() -> ShadowToast.showedToast("We ran into an issue updating. Please try again!"));
        // waitFor is used as a plain 2-second wall-clock wait, so that any second request's toast
        // would have time to appear before the count of exactly one toast is checked.
        long settled = System.currentTimeMillis() + 2000;
        Replies.waitFor(() -> System.currentTimeMillis() > settled);
        Backend.pointApp();
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(post.isChecked());
        // With the backend reachable, the same click removes "post" from the space's permissions.
        post.performClick();
        Replies.waitFor(() -> !SpaceSetup.details(band.getId()).getPermissionSettings().contains("post"));
        ((Switch) spaces.findViewById(R.id.alerts_switch)).performClick();
        Replies.waitFor(() -> ShadowToast.showedToast("This space has been muted."));
        assertTrue(SpaceSetup.details(band.getId()).getCluster().isMuted());
        Screens.tap(spaces, "Download Everything");
        // The archive is requested through a dialog, confirmed in a second dialog and mailed to
        // the creator before that dialog is closed.
        SpaceSetup.tapInDialog("Create Archive");
        SpaceSetup.dialogReads("Archive requested");
        Replies.waitFor(() -> SpaceSetup.sentTo("gil19@example.com").contains("The archive of Band is ready"));
        SpaceSetup.tapInDialog("Okay");

        // The name field is looked up in the settings fragment's own view, then saved with Done;
        // the backend's name must change.
        EditText name = SpaceSetup.shown(spaces, "SpaceSettingsFragment").getView().findViewById(R.id.cluster_name);
        name.setText("The Band");
        Screens.tap(spaces, "Done");
        Replies.waitFor(() -> ShadowToast.showedToast("Updated cluster settings"));
        assertEquals("The Band", SpaceSetup.details(band.getId()).getCluster().getName());
    }

    /** Job 19: leaving a space, keeping my posts in one and deleting them from another; back on my spaces. */
    @Test
    public void leaveASpaceKeepingOrDeletingMyPosts() {
        Backend.signUpAndSignIn("Hal", "Vo", "hal19@example.com", "secret1");
        Cluster camp = SpaceSetup.create("Camp");
        Cluster hike = SpaceSetup.create("Hike");
        // The creator's invitation codes let the second user join both spaces and post one note in
        // each, so every post counted later is that user's.
        String campCode = SpaceSetup.code(camp);
        String hikeCode = SpaceSetup.code(hike);
        Backend.signUpAndSignIn("Ivy", "Wu", "ivy19@example.com", "secret1");
        for (String code : new String[]{campCode, hikeCode}) {
            Replies.post(new AcceptInvitationCodeRequest(code));
        }
        Replies.post(new PostNoteRequest(camp.getId(), "Tent up"));
        Replies.post(new PostNoteRequest(hike.getId(), "Trail closed"));

        ClustersActivity spaces = openSettings("Camp");
        leave(spaces, "Leave My Photos");
        openSettings(spaces, "Hike");
        leave(spaces, "Delete My Photos");
        // After leaving both spaces, the second user's list of spaces is empty.
        assertTrue(SpaceSetup.mine().isEmpty());

        SpaceSetup.signIn("hal19@example.com", "secret1");
        // Signed back in as the creator, Camp keeps the one note and Hike has none, matching the
        // keep and delete choices.
        assertEquals(1, posts(camp).size());
        assertEquals(0, posts(hike).size());
    }

    private static void leave(ClustersActivity spaces, String photosChoice) {
        Screens.tap(spaces, "Leave Space");
        SpaceSetup.tapInDialog("Leave");
        SpaceSetup.dialogReads(photosChoice);
        SpaceSetup.tapInDialog(photosChoice);
        // Leaving must close both the space detail and its settings, ending on the spaces list.
        Replies.waitFor(() -> SpaceSetup.detail(spaces) == null && SpaceSetup.shown(spaces, "SpaceSettingsFragment") == null);
        Screens.withText(spaces, "Your Spaces");
    }

    private static List<ClusterPost> posts(Cluster space) {
        // Read as the currently signed-in user, the feed posts of the space.
        return ((ClusterPostsResponse) Replies.get(new GetClusterPostsRequest(space.getId(), GetClusterPostsRequest.RequestType.FEED_REQUEST)).result()).getPosts();
    }

    /** Job 20: a new cover chosen in the space's settings, then another set from a post in the feed. */
    @Test
    public void changeASpacesCoverFromSettingsAndFromAPost() throws Exception {
        Backend.signUpAndSignIn("Jo", "Xi", "jo20@example.com", "secret1");
        Cluster park = SpaceSetup.create("Park");
        Uploads.post(park.getId(), Uploads.photo("tree", 1500000000), "Tree");
        Uploads.post(park.getId(), Uploads.photo("pond", 1500000100), "Pond");
        List<ClusterPost> posts = posts(park);
        ClustersActivity spaces = openSettings("Park");

        Screens.tap(spaces, "Change Cover");
        Replies.waitFor(() -> SpaceSetup.shown(spaces, "ChangeCoverPhotoFragment") != null
                && ((GridView) spaces.findViewById(R.id.cover_photos_grid)).getChildCount() == 2);
        GridView covers = spaces.findViewById(R.id.cover_photos_grid);
        // The second of the two covers is clicked, and its post id from the adapter is what the
        // backend must then report as the banner.
        covers.performItemClick(covers.getChildAt(1), 1, 0);
        Replies.waitFor(() -> ShadowToast.showedToast("Cover photo updated"));
        String chosen = ((ClusterPost) covers.getAdapter().getItem(1)).getId();
        assertEquals(chosen, SpaceSetup.details(park.getId()).getCluster().getBannerPhotoId());

        Replies.waitFor(() -> SpaceSetup.shown(spaces, "SpaceSettingsFragment") == null);
        ClusterDetailFragment space = SpaceSetup.detail(spaces);
        // The mapping takes posts.get(0) to be the Pond post, the later one: if the chosen cover
        // is that post, the other caption is "Tree", otherwise "Pond".
        String other = chosen.equals(posts.get(0).getId()) ? "Tree" : "Pond";
        Replies.waitFor(() -> tab(space) instanceof PhotoFeedLayoutFragment && tab(space).getView() != null
                && SpaceSetup.reads(tab(space).getView(), other));
        // withText finds the first "•••" in the feed tab; the test waits for the other caption
        // first, so that its post is laid out.
        Screens.tap(Screens.withText(tab(space).getView(), "•••"));
        SpaceSetup.tapInDialog("Set as Cover");
        // Both cover toasts have the same text, so the wait counts two toasts rather than matching
        // text.
        Replies.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Cover photo updated", ShadowToast.getTextOfLatestToast());
        String otherId = chosen.equals(posts.get(0).getId()) ? posts.get(1).getId() : posts.get(0).getId();
        assertEquals(otherId, SpaceSetup.details(park.getId()).getCluster().getBannerPhotoId());
    }

    /** Job 22: the space's Photo Book button opens the photo book screen. */
    @Test
    public void makeAPhotoBookOfASpace() {
        Backend.signUpAndSignIn("Kai", "Yu", "kai22@example.com", "secret1");
        SpaceSetup.create("Wedding");
        ClustersActivity spaces = SpaceSetup.openApp();
        SpaceSetup.openSpace(spaces, "Wedding");

        Screens.tap(spaces, "Photo Book");
        Activity book = Screens.follow(spaces);
        assertEquals(PhotoBookActivity.class, book.getClass());
        Screens.withText(book, "Photo Book\n\nTurn the photos of your space into a printed book.");
    }

    /** Job 18: the members screen from settings, in sections; a nudge, an invitation removed, a request declined and one allowed, a member promoted and demoted. */
    @Test
    public void seeAndManageASpacesMembers() {
        Backend.signUpAndSignIn("Lu", "Am", "lu18@example.com", "secret1");
        Cluster choir = SpaceSetup.create("Choir");
        String code = SpaceSetup.code(choir);
        Contact cy = new Contact("Cy Bo", null, "cy18@example.com", null, Contact.ContactType.DEVICE);
        // Setup: the creator invites one person by e-mail; a second user joins by code and marks a
        // visit; two more ask for access. The creator is then signed in again, so the members
        // count is 2.
        Replies.post(new AddMembersToClusterRequest(choir.getId(), new ArrayList<>(Collections.singletonList(cy)), null, false));
        Backend.signUpAndSignIn("Mo", "Ba", "mo18@example.com", "secret1");
        Replies.post(new AcceptInvitationCodeRequest(code));
        Replies.post(new MarkVisitForClusterRequest(choir.getId()));
        Backend.signUpAndSignIn("Ned", "Ca", "ned18@example.com", "secret1");
        Replies.post(new RequestClusterAccessRequest(choir.getId()));
        Backend.signUpAndSignIn("Ola", "Da", "ola18@example.com", "secret1");
        Replies.post(new RequestClusterAccessRequest(choir.getId()));
        SpaceSetup.signIn("lu18@example.com", "secret1");

        ClustersActivity spaces = openSettings("Choir");
        Screens.tap(spaces, "2 members");
        Replies.waitFor(() -> SpaceSetup.shown(spaces, "ClusterMembersFragment") != null
                && SpaceSetup.reads(spaces.getWindow().getDecorView(), "Cy Bo"));
        ListView list = spaces.findViewById(R.id.cluster_members_list);
        for (String shown : new String[]{"Members", "Lu Am", "Admin", "Mo Ba", "Invited", "Cy Bo", "Invited by email", "Membership Requests"}) {
            Screens.withText(list, shown);
        }
        // The row's initials come from the invited name's first letters, "Cy Bo" giving "CB".
        assertEquals("CB", ((TextView) row(list, "Cy Bo").findViewById(R.id.avatar_initials)).getText().toString());

        Screens.tap(row(list, "Cy Bo").findViewById(R.id.nudge_button));
        SpaceSetup.tapInDialog("Send");
        Replies.waitFor(() -> ShadowToast.showedToast("Nudged!"));
        assertTrue(SpaceSetup.sentTo("cy18@example.com").contains("A reminder"));
        // The invitation removed, its section's only row: the requests' header follows its header.
        longPress(list, "Cy Bo");
        SpaceSetup.tapInDialog("Remove");
        Replies.waitFor(() -> !SpaceSetup.reads(list, "Cy Bo"));
        Screens.withText(list, "Membership Requests");
        assertNull(member(choir, "Cy Bo"));

        // Selecting the last position scrolls the list so the last request's row is laid out and
        // can be found.
        list.setSelection(list.getCount() - 1);
        Replies.waitFor(() -> SpaceSetup.reads(list, "Ola Da"));
        longPress(list, "Ola Da");
        SpaceSetup.tapInDialog("Remove");
        Replies.waitFor(() -> !SpaceSetup.reads(list, "Ola Da"));
        // One declined request leaves one, which the next step allows.
        assertEquals(1, SpaceSetup.details(choir.getId()).getMembershipRequests().size());
        Screens.tap(Screens.withText(row(list, "Ned Ca"), "Allow"));
        SpaceSetup.tapInDialog("Allow");
        Replies.waitFor(() -> ShadowToast.showedToast("Added members to the space"));
        assertTrue(SpaceSetup.sentTo("ned18@example.com").contains("Lu Am invites you to the space Choir"));

        Screens.tap(Screens.withText(list, "Mo Ba"));
        Replies.waitFor(() -> SpaceSetup.shown(spaces, "PromoteDemoteMemberFragment") != null);
        Screens.tap(spaces, "Make admin");
        Replies.waitFor(() -> SpaceSetup.reads(spaces.getWindow().getDecorView(), "Remove as admin"));
        assertTrue(member(choir, "Mo Ba").isAdmin());
        Screens.tap(spaces, "Remove as admin");
        Replies.waitFor(() -> SpaceSetup.reads(spaces.getWindow().getDecorView(), "Make admin"));
        assertFalse(member(choir, "Mo Ba").isAdmin());
    }

    /**
     * The list's long-click listener is called directly with the row and its adapter position; the
     * id passed is 0.
     */
    private static void longPress(ListView list, String text) {
        View row = row(list, text);
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
    }

    /** The list row showing the text. */
    private static View row(ListView list, String text) {
        View view = Screens.withText(list, text);
        // Climbs from the text view until its parent is the list itself, giving the row that the
        // listener and the row lookups expect.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static ClusterMember member(Cluster space, String name) {
        // A linear search by full name; it returns null when no member has that name, which is
        // what an invitation's removal is checked by.
        for (ClusterMember member : SpaceSetup.details(space.getId()).getMembers()) {
            if (member.getNames().getFullName().equals(name)) return member;
        }
        return null;
    }

    /**
     * Job 16: the "invite now" prompt of a space with a photo and a pending invitation; from it, an app
     * contact, a device contact, a Facebook friend and a typed phone number added; then all invitations sent.
     */
    @Test
    public void invitePeopleAndSendThePendingInvitations() throws Exception {
        Backend.signUpAndSignIn("Bob", "Ri", "bob16@example.com", "secret1");
        // Setup: two users are linked to Facebook; the second one creates Zoo and Trip, invites
        // someone to Trip by e-mail and posts a photo; the first joins Zoo. Contacts permission
        // and one device contact with an e-mail are then given.
        Backend.signUpAndSignIn("Dan", "Ek", "dan16@example.com", "secret1");
        linkFacebook("dan16@example.com", "Dan Ek");
        Backend.signUpAndSignIn("Ann", "Ho", "ann16@example.com", "secret1");
        linkFacebook("ann16@example.com", "Ann Ho");
        String zoo = SpaceSetup.code(SpaceSetup.create("Zoo"));
        Cluster trip = SpaceSetup.create("Trip");
        Contact eve = new Contact("Eve Gu", null, "eve16@example.com", null, Contact.ContactType.DEVICE);
        Replies.post(new AddMembersToClusterRequest(trip.getId(), new ArrayList<>(Collections.singletonList(eve))));
        Uploads.post(trip.getId(), Uploads.photo("sea", 1500000000), "Sea");
        SpaceSetup.signIn("bob16@example.com", "secret1");
        Replies.post(new AcceptInvitationCodeRequest(zoo));
        SpaceSetup.signIn("ann16@example.com", "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        deviceContact(ContactsContract.Contacts.CONTENT_URI, "_id", "display_name", "photo_thumb_uri", 7L, "Cat Fu", null);
        // Both cursors carry contact id 7, which joins the contact's name in Contacts to its
        // e-mail in Data.
        deviceContact(ContactsContract.Data.CONTENT_URI, "contact_id", "data1", "mimetype", 7L, "cat16@example.com", Email.CONTENT_ITEM_TYPE);

        ClustersActivity spaces = SpaceSetup.openApp();
        SpaceSetup.openSpace(spaces, "Trip");
        SpaceSetup.dialogReads("Eve");
        SpaceSetup.tapInDialog("Eve");
        Replies.waitFor(() -> SpaceSetup.shown(spaces, "AddMembersFragment") != null && SpaceSetup.shown(spaces, "AddMembersFragment").isResumed());
        ContactsCompletionView people = spaces.findViewById(R.id.search_view);
        Fragment invite = SpaceSetup.shown(spaces, "AddMembersFragment");
        // Three suggestions are expected once Facebook friends are fetched: the fellow member, the
        // device contact and the Facebook friend. The flag is read from a private field by
        // reflection.
        Replies.waitFor(() -> ReflectionHelpers.<Boolean>getField(invite, "hasFetchedFacebookContacts") && people.getAdapter().getCount() == 3);
        for (String typed : new String[]{"bo", "ca", "da"}) {
            people.getText().insert(people.getSelectionStart(), typed);
            // Each two-letter prefix must narrow the suggestions to one before it is committed.
            Replies.waitFor(() -> people.getAdapter().getCount() == 1);
            // Robolectric leaves the screen's window visibility GONE, so the field doesn't put its drop-down up by itself.
            people.showDropDown();
            // onCommitCompletion completes only while the drop-down is showing, and position 0
            // picks its single item, which is why showDropDown is called just before.
            people.onCommitCompletion(new CompletionInfo(0, 0, null));
        }
        people.getText().insert(people.getSelectionStart(), "(201) 555-0188");
        // The Done action adds the typed number, making it the fourth person counted on the
        // button.
        people.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.tap(spaces, "Add 4 People");
        Replies.waitFor(() -> ShadowToast.showedToast("Added members to the space"));

        SpaceSetup.dialogReads("Send Invites");
        SpaceSetup.tapInDialog("Send Invites");
        Replies.waitFor(() -> ShadowToast.showedToast("Invitations Sent!"));
        // All five get the invitation: the earlier e-mail invite, sent with the others as a
        // pending invitation, and the four just added.
        for (String to : new String[]{"eve16@example.com", "bob16@example.com", "cat16@example.com", "dan16@example.com", "+12015550188"}) {
            assertTrue(to, SpaceSetup.sentTo(to).contains("Ann Ho invites you to the space Trip"));
        }
        // 6 = the creator, the earlier invitation and the four people added.
        assertEquals(6, SpaceSetup.details(trip.getId()).getMembers().size());
    }

    /** Links the signed-in user to a Facebook (stand-in) identity, as Facebook sign-in does, keeping its token as current. */
    private static void linkFacebook(String email, String name) throws Exception {
        // SignInStandIn.fetch's second element is JSON with a token and its expiry in
        // milliseconds; these build an AccessToken with user_friends, which must be accepted by a
        // Facebook login request before it is made current.
        JSONObject fb = new JSONObject(SignInStandIn.fetch("stub/facebook/token", "email=" + URLEncoder.encode(email, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8"))[1]);
        AccessToken token = new AccessToken(fb.getString("token"), Collections.singleton("user_friends"), new Date(fb.getLong("expires")));
        assertTrue(Replies.post(new FacebookLoginRequest(token.getToken(), fb.getLong("expires"), token.getPermissions())).succeeded);
        AccessToken.setCurrentAccessToken(token);
    }

    /** A row the device's contacts answer for the uri, in the cursor returned. */
    private static RoboCursor deviceContact(Uri uri, String column1, String column2, String column3, Object... row) {
        // A one-row cursor with the three named columns is registered on the shadow content
        // resolver for that uri; it is returned so a test can later check that it was closed.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(column1, column2, column3));
        cursor.setResults(new Object[][]{row});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, cursor);
        return cursor;
    }

    private static RoboCursor[] gilOnTheDevice() {
        // Each call builds a fresh pair of cursors for the contact's name and e-mail, both with
        // contact id 8; the test calls it again once the first pair has been read and closed.
        return new RoboCursor[] {
                deviceContact(ContactsContract.Contacts.CONTENT_URI, "_id", "display_name", "photo_thumb_uri", 8L, "Gil Ra", null),
                deviceContact(ContactsContract.Data.CONTENT_URI, "contact_id", "data1", "mimetype", 8L, "gil16@example.com", Email.CONTENT_ITEM_TYPE)};
    }

    /** The invite screen, the Facebook token refused by its friends request, then left and come back to: the device's contact listed once, its cursors closed. */
    @Test
    public void theInviteScreenComeBackToListsEachContactOnce() {
        Backend.signUpAndSignIn("Rex", "Ha", "rex16@example.com", "secret1");
        SpaceSetup.create("Choir");
        // The token expires one hour (3,600,000 ms) ahead, so it is still valid when the screen
        // sends its friends request.
        AccessToken.setCurrentAccessToken(new AccessToken("refused", Collections.singleton("user_friends"), new Date(System.currentTimeMillis() + 3600000)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        RoboCursor[] first = gilOnTheDevice();
        ClustersActivity spaces = openSettings("Choir");
        Screens.tap(spaces, "Invite Members");
        Replies.waitFor(() -> SpaceSetup.shown(spaces, "AddMembersFragment") != null && SpaceSetup.shown(spaces, "AddMembersFragment").isResumed());
        Fragment invite = SpaceSetup.shown(spaces, "AddMembersFragment");
        ContactsCompletionView people = spaces.findViewById(R.id.search_view);
        // All three fetch flags, read by reflection, must be set and only the device contact
        // listed before the cursors are checked.
        Replies.waitFor(() -> ReflectionHelpers.<Boolean>getField(invite, "hasFetchedFacebookContacts") && ReflectionHelpers.<Boolean>getField(invite, "hasFetchedDeviceContacts")
                && ReflectionHelpers.<Boolean>getField(invite, "hasFetchedClusterContacts") && people.getAdapter().getCount() == 1);
        assertTrue(first[0].isClosed() && first[1].isClosed());

        gilOnTheDevice();
        // The activity controller held by the shadow is read by reflection to pause and resume the
        // activity, as leaving and coming back would; after a 2-second wait, the contact must
        // still be listed only once.
        ReflectionHelpers.<ActivityController<?>>getField(shadowOf(spaces), "controller").pause().resume();
        long settled = System.currentTimeMillis() + 2000;
        Replies.waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(1, people.getAdapter().getCount());
    }
}
