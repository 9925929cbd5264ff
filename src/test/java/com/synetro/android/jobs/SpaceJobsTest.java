package com.synetro.android.jobs;

import android.support.v4.app.Fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.fragments.ActivityFeedFragment;
import com.synetro.android.fragments.PhotoFeedLayoutFragment;
import com.synetro.android.fragments.PhotoFluidLayoutFragment;
import com.synetro.android.fragments.PhotoMapFragment;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.fragments.ClusterDetailFragment;
import com.synetro.android.models.Cluster;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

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
        Replies.waitFor(() -> Screens.withText(spaces, "The lion") != null);
        Screens.withText(spaces, "1 members · 1 posts");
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
        Replies.waitFor(() -> Screens.withText(spaces, "You are not a member of this space yet.") != null);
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
        Replies.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Replies.waitFor(() -> Screens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Do you want to join the Band space?") != null);
    }
}
