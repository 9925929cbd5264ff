package com.synetro.android.jobs;

import android.support.v4.app.Fragment;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.activities.PhotoBookActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.api.AcceptInvitationCodeRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.PostNoteRequest;
import com.synetro.android.fragments.ActivityFeedFragment;
import com.synetro.android.fragments.PhotoFeedLayoutFragment;
import com.synetro.android.fragments.PhotoFluidLayoutFragment;
import com.synetro.android.fragments.PhotoMapFragment;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.fragments.ClusterDetailFragment;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.testing.Backend;
import com.synetro.android.testing.Replies;
import com.synetro.android.testing.Screens;
import com.synetro.android.testing.Uploads;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12, 15, 17, 19 to 22: one space, its tabs, settings, cover, activity and photo book. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Uploads.WorkKeepingJobScheduler.class)
public class SpaceJobsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    @Before
    public void pointApp() {
        Backend.pointApp();
        Screens.reset();
        Uploads.reset();
    }

    private static Fragment tab(ClusterDetailFragment space) {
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
        Replies.waitFor(() -> tab(space) instanceof PhotoFeedLayoutFragment && tab(space).isResumed());
        Replies.waitFor(() -> SpaceSetup.reads(spaces.getWindow().getDecorView(), "The lion"));
        Screens.withText(spaces, "1 members · 1 photos");
        assertEquals(PhotoFluidLayoutFragment.class, switchTab(space, R.id.second_tab).getClass());
        Screens.withText(spaces, "Photos & Videos");
        assertEquals(PhotoMapFragment.class, switchTab(space, R.id.third_tab).getClass());
        assertEquals(ActivityFeedFragment.class, switchTab(space, R.id.fourth_tab).getClass());
        Replies.waitFor(() -> feedHtml(space) != null && feedHtml(space).contains("posted"));
    }

    private static Fragment switchTab(ClusterDetailFragment space, int tab) {
        Fragment before = tab(space);
        space.getView().findViewById(tab).performClick();
        Replies.waitFor(() -> tab(space) != before && tab(space).isResumed());
        return tab(space);
    }

    private static String feedHtml(ClusterDetailFragment space) {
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
        ClusterDetailFragment space = SpaceSetup.openSpace(spaces, "Farm");
        Replies.waitFor(() -> tab(space) != null && tab(space).isResumed());
        switchTab(space, R.id.fourth_tab);
        Replies.waitFor(() -> feedHtml(space) != null);

        Matcher photos = Pattern.compile("href=\"(spaces://clusters/[^\"]*/photos[^\"]*)\"").matcher(feedHtml(space));
        assertTrue(photos.find());
        WebView web = tab(space).getView().findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, photos.group(1));
        Intent slider = shadowOf(spaces).getNextStartedActivity();
        assertEquals(PhotoSliderActivity.class.getName(), slider.getComponent().getClassName());
        assertEquals(1, slider.getStringArrayListExtra("cluster_photo_ids").size());

        SpaceSetup.tapMenu(spaces, R.id.action_notifications);
        Replies.waitFor(() -> ShadowToast.showedToast("This space has been muted."));
        assertTrue(SpaceSetup.details(farm.getId()).getCluster().isMuted());
        SpaceSetup.tapMenu(spaces, R.id.action_notifications);
        Replies.waitFor(() -> ShadowToast.showedToast("You will now receive alerts for this space!"));
        assertFalse(SpaceSetup.details(farm.getId()).getCluster().isMuted());
    }

    /** Job 15: a space's link opened by someone not in it; they ask to join, and its admin sees the request. */
    @Test
    public void askForAccessToASpaceIAmNotIn() {
        Backend.signUpAndSignIn("Cal", "Ng", "cal15@example.com", "secret1");
        Cluster club = SpaceSetup.create("Book club");
        Backend.signUpAndSignIn("Dot", "Po", "dot15@example.com", "secret1");

        ClustersActivity spaces = (ClustersActivity) Screens.open(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.appmaker.example/c/" + club.getId())));
        SpaceSetup.fetched(spaces);
        Replies.waitFor(() -> SpaceSetup.reads(spaces.getWindow().getDecorView(), "You are not a member of this space yet."));
        Screens.tap(spaces, "Ask to Join");
        Replies.waitFor(() -> ShadowToast.showedToast("Access requested"));
        Screens.withText(spaces, "You asked to join. You will be let in once a member allows it.");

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
        assertTrue(ShadowToast.showedToast("Link copied to clipboard"));
        ClipboardManager clipboard = (ClipboardManager) spaces.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(link.getText().toString(), copied);
        Screens.tap(spaces, "Share Link");
        Intent share = shadowOf(spaces).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Join my Band space with this link:\n" + copied, share.getStringExtra(Intent.EXTRA_TEXT));

        Backend.signUpAndSignIn("Fay", "Re", "fay17@example.com", "secret1");
        Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse(copied)));
        SpaceSetup.dialogReads("Do you want to join the Band space?");
    }

    private static ClustersActivity openSettings(String space) {
        return openSettings(SpaceSetup.openApp(), space);
    }

    private static ClustersActivity openSettings(ClustersActivity spaces, String space) {
        SpaceSetup.openSpace(spaces, space);
        SpaceSetup.tapMenu(spaces, R.id.action_settings);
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

        ((Switch) spaces.findViewById(R.id.post_content_switch)).performClick();
        Replies.waitFor(() -> !SpaceSetup.details(band.getId()).getPermissionSettings().contains("post"));
        ((Switch) spaces.findViewById(R.id.alerts_switch)).performClick();
        Replies.waitFor(() -> ShadowToast.showedToast("This space has been muted."));
        assertTrue(SpaceSetup.details(band.getId()).getCluster().isMuted());
        Screens.tap(spaces, "Download Everything");
        SpaceSetup.tapInDialog("Create Archive");
        SpaceSetup.dialogReads("Archive requested");
        Replies.waitFor(() -> SpaceSetup.sentTo("gil19@example.com").contains("The archive of Band is ready"));
        SpaceSetup.tapInDialog("Okay");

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
        assertTrue(SpaceSetup.mine().isEmpty());

        SpaceSetup.signIn("hal19@example.com", "secret1");
        assertEquals(1, posts(camp).size());
        assertEquals(0, posts(hike).size());
    }

    private static void leave(ClustersActivity spaces, String photosChoice) {
        Screens.tap(spaces, "Leave Space");
        SpaceSetup.tapInDialog("Leave");
        SpaceSetup.dialogReads(photosChoice);
        SpaceSetup.tapInDialog(photosChoice);
        Replies.waitFor(() -> SpaceSetup.detail(spaces) == null && SpaceSetup.shown(spaces, "SpaceSettingsFragment") == null);
        Screens.withText(spaces, "Your Spaces");
    }

    private static List<ClusterPost> posts(Cluster space) {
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
        covers.performItemClick(covers.getChildAt(1), 1, 0);
        Replies.waitFor(() -> ShadowToast.showedToast("Cover photo updated"));
        String chosen = ((ClusterPost) covers.getAdapter().getItem(1)).getId();
        assertEquals(chosen, SpaceSetup.details(park.getId()).getCluster().getBannerPhotoId());

        Replies.waitFor(() -> SpaceSetup.shown(spaces, "SpaceSettingsFragment") == null);
        ClusterDetailFragment space = SpaceSetup.detail(spaces);
        String other = chosen.equals(posts.get(0).getId()) ? "Tree" : "Pond";
        Replies.waitFor(() -> tab(space) instanceof PhotoFeedLayoutFragment && tab(space).getView() != null
                && SpaceSetup.reads(tab(space).getView(), other));
        Screens.tap(Screens.withText(tab(space).getView(), "•••"));
        SpaceSetup.tapInDialog("Set as Cover");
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
}
