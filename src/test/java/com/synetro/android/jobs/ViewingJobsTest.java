/*
 * Robolectric tests of one shared space's feed, photo grid, map, photo viewer, comment card and
 * profile card, all driven against the backend. makeSpace builds the space once and keeps its id,
 * its invitation code and both people's tokens in static fields; later tests reuse it and only
 * sign Ann in again, so changes one test makes to the space stay for the tests after it. Helpers
 * open the space from the launcher, switch tabs, find list rows by post text, pick options in the
 * latest alert dialog, and fetch the backend's current posts so assertions can compare the screens
 * with the backend. asBea and beaPosts act as Bea by swapping the OAuth token and put Ann's back
 * in a finally block.
 */
package com.synetro.android.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.synetro.android.R;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.activities.VideoPlayerActivity;
import com.synetro.android.api.AcceptInvitationCodeRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.DeletePhotoRequest;
import com.synetro.android.api.FavoritePhotoRequest;
import com.synetro.android.api.FlagPhotoRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.GetClusterUserStatsRequest;
import com.synetro.android.api.GetCommentsFavoritesRequest;
import com.synetro.android.api.GetInvitationCodeRequest;
import com.synetro.android.api.LeaveClusterRequest;
import com.synetro.android.api.MarkPhotosViewedRequest;
import com.synetro.android.api.MarkVisitForClusterRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.api.PostLocationRequest;
import com.synetro.android.api.PostNoteRequest;
import com.synetro.android.api.SendCommentRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.fragments.PhotoSliderFragment;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.Comment;
import com.synetro.android.models.Location;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.models.UserStats;
import com.synetro.android.models.VideoInformation;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.responses.ClusterUserStatsResponse;
import com.synetro.android.responses.CommentsFavoritesResponse;
import com.synetro.android.responses.CreateClusterResponse;
import com.synetro.android.responses.InvitationCodeResponse;
import com.synetro.android.testing.Backend;
import com.synetro.android.testing.Replies;
import com.synetro.android.testing.Screens;
import com.synetro.android.testing.Uploads;
import com.synetro.android.testing.WithBackend;
import com.synetro.android.utils.DatabaseHelper;
import com.synetro.android.utils.RelativeTimeCalculator;
import com.synetro.android.utils.Utils;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 31 to 39: a space's posts seen, reacted to, saved, and who posted them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Uploads.WorkKeepingJobScheduler.class)
public class ViewingJobsTest extends WithBackend {

    /**
     * Stays null until makeSpace has run. The check in resetAndSignIn uses it to decide whether
     * the space must still be built.
     */
    private static String spaceId;
    private static String code;
    /**
     * Tokens from the latest sign-ins. asBea and beaPosts switch between them, and each test
     * leaves Ann's in place.
     */
    private static String annToken;
    private static String beaToken;

    @Before
    public void resetAndSignIn() throws Exception {
        Screens.reset();
        Uploads.reset();
        // Only the first test to run builds the space; every later one just signs Ann in again and
        // refreshes annToken.
        if (spaceId == null) makeSpace();
        else annToken = Backend.signIn("ann@example.com", "secret1");
    }

    /**
     * A space by Ann, joined by Bea: notes and a place of each, photos (with their places), a GIF and a
     * video; Bea's photo last. Bea likes, comments on and has seen Ann's castle.
     */
    private static void makeSpace() throws Exception {
        Backend.signUpAndSignIn("Ann", "Lee", "ann@example.com", "secret1");
        Cluster space = ((CreateClusterResponse) Replies.post(new CreateClusterRequest("Lisbon")).result()).getCluster();
        spaceId = space.getId();
        code = ((InvitationCodeResponse) Replies.get(new GetInvitationCodeRequest(space.getInvitationCodeId())).result()).getInvitationCode().getCode();
        Backend.signUpAndSignIn("Bea", "Cruz", "bea@example.com", "secret1");
        Replies.post(new AcceptInvitationCodeRequest(code));
        // Bea, having joined, posts seven notes, the place Belem and the photo Tram, taken at +400
        // s. Her posts come first in upload order.
        for (int i = 1; i <= 7; i++) Replies.post(new PostNoteRequest(spaceId, "Bea's note " + i));
        Replies.post(new PostLocationRequest(spaceId, "Belem", new LatLng(38.69, -9.21), 30f));
        postPhoto("tram", 400, new Location(37.02, -7.93), "Tram");
        // Ann's sign-in here switches who posts. The nine notes, Alfama, Castle (+100 s), Tiles
        // (+300 s) and Fado (+200 s) are therefore Ann's.
        annToken = Backend.signIn("ann@example.com", "secret1");
        for (int i = 1; i <= 9; i++) Replies.post(new PostNoteRequest(spaceId, "Ann's note " + i));
        Replies.post(new PostLocationRequest(spaceId, "Alfama", new LatLng(38.71, -9.13), 20f));
        postPhoto("castle", 100, new Location(38.71, -9.13), "Castle");
        postGif(300, "Tiles");
        postVideo(200, "Fado");
        // Bea posts River last (+0 s, the earliest taken). She then favourites Castle, comments on
        // it and marks Castle and Tiles viewed, which gives her the profile stats 1, 1 and 2
        // checked later.
        beaToken = Backend.signIn("bea@example.com", "secret1");
        postPhoto("river", 0, new Location(41.15, -8.61), "River");
        ClusterPost castle = post("Castle");
        Replies.post(new FavoritePhotoRequest(castle.getId()));
        Replies.post(new SendCommentRequest(castle.getId(), "Lovely castle"));
        Replies.post(new MarkPhotosViewedRequest(List.of(castle.getId(), post("Tiles").getId())));
        Replies.post(new MarkVisitForClusterRequest(spaceId));
        // Ends signed in as Ann, so annToken matches the session the tests start from.
        annToken = Backend.signIn("ann@example.com", "secret1");
    }

    /** The space's posts as the backend holds them now, newest first. */
    private static List<ClusterPost> posts() {
        // Asks for up to 100 posts sorted by upload time, which covers every post the tests make.
        // Each post is decorated with the current user and the response's users before the caller
        // reads it.
        ClusterPostsResponse response = (ClusterPostsResponse) Replies.get(new GetClusterPostsRequest(spaceId, GetClusterPostsRequest.SortAction.UPLOAD_TIME, null, 100, GetClusterPostsRequest.RequestType.FEED_REQUEST)).result();
        for (ClusterPost post : response.getPosts()) post.decorateWithUserMap(ClusterApplication.getInstance().getUser(), response.getUsers());
        return response.getPosts();
    }

    /** The post with that caption or text, as the backend holds it now. */
    private static ClusterPost post(String text) {
        // Returns null when no post has that text, which is how the deletion checks tell that a
        // post is gone.
        return posts().stream().filter(post -> text.equals(post.getText())).findFirst().orElse(null);
    }

    /** A photo from the library, taken at 1500000000 plus the seconds given, at a place, captioned and posted. */
    private static void postPhoto(String name, long taken, Location place, String caption) throws IOException {
        // Times are seconds after 1500000000, so the taken order follows the offsets given: Tram
        // 400, Tiles 300, Fado 200, Castle 100, River 0.
        PhotoInformation photo = Uploads.photo(name, 1500000000L + taken);
        photo.setLocation(place);
        Uploads.post(spaceId, photo, caption);
    }

    /** A one-frame GIF from the library, captioned and posted. */
    private static void postGif(long taken, String caption) throws IOException {
        PhotoInformation gif = Uploads.photo("tiles", 1500000000L + taken);
        // Overwrites the library photo's file with the given GIF bytes and marks it image/gif, so
        // it is posted as a GIF.
        Files.write(Paths.get(gif.getOriginalAssetUrl()), Base64.getDecoder().decode("R0lGODlhAgACAIABAP8AAP///ywAAAAAAgACAAACAoRRADs="));
        gif.setMimeType("image/gif");
        Uploads.post(spaceId, gif, caption);
    }

    /** A video from the library (its one track known to the media extractor), captioned and posted. */
    private static void postVideo(long taken, String caption) throws IOException {
        File file = new File(ClusterApplication.getInstance().getFilesDir(), "fado.mp4");
        // The file holds 64 zero bytes. The media extractor shadow is given a single 64×48 avc
        // track for that path, which is what lets the app read the file as a video.
        Files.write(file.toPath(), new byte[64]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), MediaFormat.createVideoFormat("video/avc", 64, 48), new byte[]{1, 2, 3, 4});
        VideoInformation video = new VideoInformation();
        video.setVideoData(file.getPath());
        video.setMimeType("video/mp4");
        video.setVideoWidth(64);
        video.setVideoHeight(48);
        video.setTrimEndTime(1000);
        video.setTimeTaken(1500000000L + taken);
        // The video is first inserted into the local database for the space, and the row that
        // returns is what gets posted.
        Uploads.postSet(new DatabaseHelper().insertVideo(spaceId, video), caption);
    }

    /** Signed in from the launcher, the space tapped in the spaces list: its feed. */
    private static Activity openSpace() {
        Activity spaces = Screens.open(Screens.launcher());
        tapSpace(spaces);
        return spaces;
    }

    private static void tapSpace(Activity spaces) {
        ListView list = spaces.findViewById(R.id.clusters_list);
        // The first space row sits right after the header rows.
        int position = list.getHeaderViewsCount();
        // The space's row laid out, not the footer that stands there while the list is empty.
        Replies.waitFor(() -> list.isShown() && !list.isLayoutRequested() && list.getAdapter().getCount() > position + list.getFooterViewsCount());
        // getChildAt counts from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        Replies.waitFor(() -> shown(spaces, R.id.feed_list) != null);
    }

    /** The list of that id once it shows. */
    private static ListView shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Returns null until the view both exists and is shown, so waitFor can poll this.
        return view != null && view.isShown() ? (ListView) view : null;
    }

    private static ListView tab(Activity spaces, int tab, int list) {
        // Taps the tab, then waits for and returns that tab's list.
        spaces.findViewById(tab).performClick();
        Replies.waitFor(() -> shown(spaces, list) != null);
        return shown(spaces, list);
    }

    /** The texts of the posts a list shows (the feed's rows, the grid's cells), top to bottom. */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        // Feed items are single posts and grid items are lists of posts, so each item is flattened
        // through texts(Object).
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts.addAll(texts(list.getAdapter().getItem(i)));
        return texts;
    }

    /** The texts of a feed row's post or of a grid row's posts. */
    private static List<String> texts(Object row) {
        List<String> texts = new ArrayList<>();
        // Anything in a row that is not a ClusterPost adds no text.
        for (Object post : row instanceof List ? (List<?>) row : Collections.singletonList(row)) {
            if (post instanceof ClusterPost) texts.add(((ClusterPost) post).getText());
        }
        return texts;
    }

    private static void assertShows(ListView list, String... texts) {
        try {
            Replies.waitFor(() -> texts(list).equals(List.of(texts)));
        } catch (AssertionError e) {
            // waitFor signals a timeout with an AssertionError. Catching it and repeating the
            // check as assertEquals makes the failure show the expected and actual lists.
            assertEquals(List.of(texts), texts(list));
        }
    }

    /** The list's row with the post of that text, scrolled into view. */
    private static View row(ListView list, String text) {
        Replies.waitFor(() -> position(list, text) >= 0);
        int position = position(list, text);
        // setSelection scrolls the row into the visible range; the child index is then taken
        // relative to the first visible row.
        list.setSelection(position);
        Replies.waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getItem(i)).contains(text)) return i;
        }
        // -1 means no row holds that text yet, which the waits poll for.
        return -1;
    }

    /** Taps the grid's photo of that caption; the viewer it opens. */
    private static PhotoSliderActivity view(Activity spaces, String caption) {
        row(tab(spaces, R.id.second_tab, R.id.photos_list), caption).findViewById(R.id.photo1).performClick();
        return (PhotoSliderActivity) Screens.follow(spaces);
    }

    /** The viewer's page shown, once its post has loaded (its photo answers taps). */
    private static View page(PhotoSliderActivity slider) {
        // The viewer's pager fragment is found by its tag.
        PhotoSliderFragment pager = (PhotoSliderFragment) slider.getSupportFragmentManager().findFragmentByTag("PhotoSliderFragment");
        // A click listener on the main photo is the sign the page's post has loaded.
        Replies.waitFor(() -> pager.getShownFragment() != null && pager.getShownFragment().getView() != null
                && pager.getShownFragment().getView().findViewById(R.id.main_photo).hasOnClickListeners());
        return pager.getShownFragment().getView();
    }

    /** Taps the option with that label in the list dialog shown last. */
    private static void choose(String label) {
        Replies.waitFor(() -> option(label) >= 0);
        // The option is clicked by its adapter position with no view passed.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, option(label), 0);
    }

    private static int option(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns -1 while no list dialog is showing, so choose keeps waiting.
        if (dialog == null || !dialog.isShowing() || dialog.getListView() == null) return -1;
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (label.equals(dialog.getListView().getAdapter().getItem(i))) return i;
        }
        return -1;
    }

    /** Taps the button of that label in the confirmation shown last. */
    private static void confirm(String button) {
        Replies.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Waits for the latest dialog to show with its positive button labelled as given, then
            // clicks that button and waits for the dialog to close.
            return dialog != null && dialog.isShowing() && button.equals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Replies.waitFor(() -> !dialog.isShowing());
    }

    /** Runs a request as Bea, on her own phone. */
    private static void asBea(Runnable request) {
        ApiRequest.setOauthToken(beaToken);
        try {
            request.run();
        } finally {
            // Restored in finally, so Ann's token is back even if Bea's request throws.
            ApiRequest.setOauthToken(annToken);
        }
    }

    /** Bea posts a photo, with no place, from her phone. */
    private static void beaPosts(String name, String caption) throws IOException {
        ApiRequest.setOauthToken(beaToken);
        // Unlike asBea, both ApiRequest and NewApiRequest get Bea's token here, and both are reset
        // to Ann's afterward.
        NewApiRequest.getInstance().setAuthToken(beaToken);
        try {
            // Taken at +500 s with no place, so the photo adds no map marker.
            postPhoto(name, 500, null, caption);
        } finally {
            ApiRequest.setOauthToken(annToken);
            NewApiRequest.getInstance().setAuthToken(annToken);
        }
    }

    private static String annId() {
        return ClusterApplication.getInstance().getUser().getId();
    }

    /** A finger drags the list up slowly by that many pixels and lets go. */
    private static void drag(ListView list, int distance) {
        // The finger goes down 10 px above the list's bottom edge and moves up 5 px at a time,
        // each step 100 ms per pixel later. For a distance of 20 px that means moves at 5, 10, 15
        // and 20 px, 500 to 2000 ms after the start, then a release at 2100 ms.
        long start = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int moved = 5; moved <= distance; moved += 5) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + moved * 100, MotionEvent.ACTION_MOVE, x, y - moved, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + distance * 100 + 100, MotionEvent.ACTION_UP, x, y - distance, 0));
    }

    @Test
    public void theFeedLoadsPagesMarksPostsViewedRefreshesAndStartsFromItsCache() {
        // Bea's "Coffee?" becomes the newest post before the feed opens.
        asBea(() -> Replies.post(new PostNoteRequest(spaceId, "Coffee?")));
        Activity spaces = openSpace();
        ListView feed = shown(spaces, R.id.feed_list);
        // The adapter holds one row more than the posts, as the later total + 1 check also
        // expects, so 21 is a first page of 20 posts.
        Replies.waitFor(() -> feed.getAdapter().getCount() == 21);
        Screens.withText(feed.getChildAt(1), "Coffee?");
        drag(feed, 20);
        // After the slow drag, the test expects the backend to list Ann among the viewers of
        // "Coffee?".
        Replies.waitFor(() -> post("Coffee?").getViewedByUsers().stream().anyMatch(user -> user.getUserId().equals(annId())));

        int total = posts().size();
        // Scrolling to row 20, the end of the first page, loads the rest until every post plus the
        // extra row is in the adapter.
        feed.setSelection(20);
        Replies.waitFor(() -> feed.getAdapter().getCount() == total + 1);

        asBea(() -> Replies.post(new PostNoteRequest(spaceId, "On my way")));
        feed.setSelection(0);
        // Pausing and resuming the activity refreshes the feed, which brings Bea's new note to the
        // top.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(spaces);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(spaces);
        Replies.waitFor(() -> "On my way".equals(texts(feed).get(0)));

        spaces.onBackPressed();
        // Port 1 on the loopback address answers nothing, so every request fails from here on. The
        // reopened feed can only show what it had cached, which the test expects to be 21 rows
        // starting with "Coffee?".
        ApiRequest.setBaseUrl("http://127.0.0.1:1/");
        tapSpace(spaces);
        ListView cached = shown(spaces, R.id.feed_list);
        Replies.waitFor(() -> cached.getAdapter().getCount() == 21);
        assertEquals("Coffee?", texts(cached).get(0));
        // The network's answer failed: the feed's spinner is gone.
        View spinner = ((View) cached.getParent()).findViewById(R.id.loading_spinner);
        Replies.waitFor(() -> !spinner.isShown());
    }

    @Test
    public void theGridShowsPhotosAndVideosInEachOfItsFourOrders() {
        Activity spaces = openSpace();
        ListView grid = tab(spaces, R.id.second_tab, R.id.photos_list);
        // Upload Time puts the newest upload first: River, Fado, Tiles, Castle, Tram.
        assertShows(grid, "River", "Fado", "Tiles", "Castle", "Tram");
        sortBy(spaces, "Photographer");
        // Photographer puts Ann's posts (Fado, Tiles, Castle, newest first) before Bea's (River,
        // Tram).
        assertShows(grid, "Fado", "Tiles", "Castle", "River", "Tram");
        sortBy(spaces, "Time Taken");
        // Time Taken sorts by the offsets, largest first: Tram 400, Tiles 300, Fado 200, Castle
        // 100, River 0.
        assertShows(grid, "Tram", "Tiles", "Fado", "Castle", "River");
        sortBy(spaces, "Favorites");
        // Favorites puts Castle first, with Bea's one favourite; the rest follow in upload order.
        assertShows(grid, "Castle", "River", "Fado", "Tiles", "Tram");
        // An order picked while the grid is still fetching its posts (a post came in) is the one shown.
        shadowOf(spaces).clickMenuItem(R.id.action_sort);
        Replies.waitFor(() -> option("Time Taken") >= 0);
        // The refresh event is posted while the sort dialog is open, so the grid is refetching
        // when the order is chosen.
        EventBus.getDefault().post(new RefreshClusterPhotosEvent(spaceId));
        choose("Time Taken");
        assertShows(grid, "Tram", "Tiles", "Fado", "Castle", "River");
        sortBy(spaces, "Upload Time");
        assertShows(grid, "River", "Fado", "Tiles", "Castle", "Tram");
    }

    private static void sortBy(Activity spaces, String order) {
        Replies.waitFor(() -> shadowOf(spaces).getOptionsMenu() != null && shadowOf(spaces).getOptionsMenu().findItem(R.id.action_sort) != null);
        shadowOf(spaces).clickMenuItem(R.id.action_sort);
        choose(order);
    }

    @Test
    public void theGridMarksThePhotosItShowsViewed() throws Exception {
        ListView grid = tab(openSpace(), R.id.second_tab, R.id.photos_list);
        Replies.waitFor(() -> position(grid, "River") >= 0);
        // The rows shown first have had their mark-viewed run.
        long shown = System.currentTimeMillis();
        // Polls on the wall clock, so more than a second passes before a new post is made.
        Replies.waitFor(() -> System.currentTimeMillis() > shown + 1000);

        // A photo posted while the grid is open comes in at its top; scrolled to it, it is marked viewed.
        beaPosts("pier", "Pier");
        // The test expects the new photo in adapter row 1, the grid's first row of posts.
        Replies.waitFor(() -> position(grid, "Pier") == 1);
        grid.setSelection(1);
        Replies.waitFor(() -> post("Pier").getViewedByUsers().stream().anyMatch(user -> user.getUserId().equals(annId())));
        // Pier is deleted again as Bea, so later tests see the same set of photos.
        asBea(() -> Replies.post(new DeletePhotoRequest(post("Pier").getId())));
    }

    @Test
    public void theMapShowsPhotosWhereTheyWereTakenAndOpensOne() {
        Activity spaces = openSpace();
        spaces.findViewById(R.id.third_tab).performClick();
        // A one-element array lets the async map callback hand the map back from inside a lambda.
        GoogleMap[] map = new GoogleMap[1];
        Replies.waitFor(() -> {
            SupportMapFragment mapFragment = find(((AppCompatActivity) spaces).getSupportFragmentManager(), SupportMapFragment.class);
            // getMapAsync is requested only until a map has arrived.
            if (mapFragment != null && map[0] == null) mapFragment.getMapAsync(ready -> map[0] = ready);
            // Three photos carry places (Tram, Castle, River); Pier has none, and notes and places
            // add no markers.
            return map[0] != null && map[0].getMarkers().size() == 3;
        });
        // Refreshed, the map shows each photo once.
        List<Marker> before = map[0].getMarkers();
        EventBus.getDefault().post(new RefreshClusterPhotosEvent(spaceId));
        // After the refresh every marker is new and there are still three, so the photos were
        // placed again rather than added a second time.
        Replies.waitFor(() -> map[0].getMarkers().size() == 3 && Collections.disjoint(map[0].getMarkers(), before));
        // Latitude 41.15 is River's place.
        Marker river = map[0].getMarkers().stream().filter(marker -> marker.getPosition().latitude == 41.15).findFirst().get();

        map[0].clickMarker(river);
        PhotoSliderActivity slider = (PhotoSliderActivity) Screens.follow(spaces);
        List<String> ids = (List<String>) slider.getIntent().getSerializableExtra(PhotoSliderActivity.CLUSTER_PHOTO_IDS);
        // The viewer receives the id list and an index into it, and that index must point at
        // River's id.
        assertEquals(post("River").getId(), ids.get(slider.getIntent().getIntExtra(PhotoSliderActivity.PHOTO_INDEX, -1)));
        page(slider);
    }

    /**
     * Depth-first search through each fragment's child fragment manager. Returns the first
     * fragment of the given type, or null.
     */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
            T found = find(fragment.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theViewerSwipesHidesTheBarsOnEveryPageShowsAGifAndPlaysAVideo() {
        Activity spaces = openSpace();
        // The grid opens the viewer in upload order, so its pages are River 0, Fado 1, Tiles 2,
        // Castle 3, Tram 4, and the Tiles page shows a GifDrawable.
        PhotoSliderActivity slider = view(spaces, "Tiles");
        ViewPager pager = slider.findViewById(R.id.photo_slider);
        ImageView gif = page(slider).findViewById(R.id.gif_image);
        Replies.waitFor(() -> gif.isShown() && gif.getDrawable() instanceof GifDrawable);

        pager.setCurrentItem(3);
        // Tapping Castle's photo hides the information bar. Tiles and Fado then open with it
        // hidden too; a tap on Fado shows it again, and Tiles shows it as well.
        page(slider).findViewById(R.id.main_photo).performClick();
        Replies.waitFor(() -> !page(slider).findViewById(R.id.photo_information).isShown());
        pager.setCurrentItem(2);
        assertFalse(page(slider).findViewById(R.id.photo_information).isShown());
        pager.setCurrentItem(1);
        View fado = page(slider);
        assertFalse(fado.findViewById(R.id.photo_information).isShown());
        fado.findViewById(R.id.main_photo).performClick();
        Replies.waitFor(() -> page(slider).findViewById(R.id.photo_information).isShown());
        pager.setCurrentItem(2);
        Replies.waitFor(() -> page(slider).findViewById(R.id.photo_information).isShown());

        pager.setCurrentItem(1);
        page(slider).findViewById(R.id.video_icon).performClick();
        VideoPlayerActivity player = (VideoPlayerActivity) Screens.follow(slider);
        // The VideoView is the first child of the first child of the content view.
        VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(post("Fado").getVideoUrls().getFullsize(), shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // Opened with only a cached post, the viewer shows it; turned sideways, its options open once.
        ClusterPost castle = post("Castle");
        // The list of ids is empty and the cached map holds only Castle. The map is wrapped in a
        // HashMap because putExtra needs a Serializable value.
        Intent cachedOnly = new Intent(spaces, PhotoSliderActivity.class).putExtra(PhotoSliderActivity.CLUSTER_PHOTO_IDS, new ArrayList<String>())
                .putExtra(PhotoSliderActivity.CACHED_PHOTOS, new HashMap<>(Map.of(castle.getId(), castle)));
        ActivityController<PhotoSliderActivity> viewer = Robolectric.buildActivity(PhotoSliderActivity.class, cachedOnly).setup();
        page(viewer.get());
        // Recreating the activity acts as turning the screen. After the two choices, no dialog may
        // still be showing.
        viewer.recreate();
        page(viewer.get()).findViewById(R.id.photo_options_image).performClick();
        choose("Save Photo");
        choose("Save High Resolution");
        Replies.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void aPostIsFavouritedInTheFeedAndUnfavouritedInTheViewer() {
        Activity spaces = openSpace();
        ListView feed = shown(spaces, R.id.feed_list);
        row(feed, "Castle").findViewById(R.id.feed_favorite).performClick();
        Replies.waitFor(() -> post("Castle").currentUserHasFavorited());
        // Castle's count reads 2: Bea's favourite plus Ann's.
        Screens.withText(row(feed, "Castle"), "2");

        View castle = page(view(spaces, "Castle"));
        ImageView heart = castle.findViewById(R.id.favorite_star);
        assertEquals(R.drawable.ic_heart_filled, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        // The heart changes as soon as it is tapped, before the backend confirms the unfavourite
        // and the count drops back to 1.
        assertEquals(R.drawable.ic_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
        Replies.waitFor(() -> !post("Castle").currentUserHasFavorited());
        assertEquals(1, post("Castle").getFavoritesCount());
    }

    @Test
    public void aPostSeenBySomeoneWhoHasLeftIsFavourited() {
        // Ann sees Bea's note, then Cid joins, sees it and leaves: the backend names him no more
        asBea(() -> Replies.post(new PostNoteRequest(spaceId, "Tea?")));
        Replies.post(new MarkPhotosViewedRequest(List.of(post("Tea?").getId())));
        Backend.signUpAndSignIn("Cid", "Roe", "cid@example.com", "secret1");
        Replies.post(new AcceptInvitationCodeRequest(code));
        Replies.post(new MarkPhotosViewedRequest(List.of(post("Tea?").getId())));
        Replies.post(new LeaveClusterRequest(spaceId, false));
        // Cid's sign-up replaced the session, so Ann signs in again and annToken is refreshed.
        annToken = Backend.signIn("ann@example.com", "secret1");

        ListView feed = shown(openSpace(), R.id.feed_list);
        row(feed, "Tea?").findViewById(R.id.feed_favorite).performClick();
        Replies.waitFor(() -> post("Tea?").currentUserHasFavorited());
    }

    /** The comment card a tap on a feed row's comments opens, once it shows the post's comments. */
    private static Dialog commentCard(Activity spaces, String post) {
        row(shown(spaces, R.id.feed_list), post).findViewById(R.id.feed_comments_count).performClick();
        // Waits for the latest dialog to show with its comments list visible.
        Replies.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.comments_list) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.comments_list).isShown());
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> comments(String post) {
        List<String> bodies = new ArrayList<>();
        for (Comment comment : ((CommentsFavoritesResponse) Replies.get(new GetCommentsFavoritesRequest(post(post).getId())).result()).getComments()) {
            bodies.add(comment.getBody());
        }
        return bodies;
    }

    /** Types a comment, sends it, and long-presses it to delete it, on the card or the comments screen. */
    private static void commentAndDelete(View screen, String comment) {
        ((EditText) screen.findViewById(R.id.send_comment_field)).setText(comment);
        screen.findViewById(R.id.send_comment).performClick();
        ListView list = screen.findViewById(R.id.comments_list);
        // Two comments: Bea's "Lovely castle" and the one just sent, which is at index 1 and is
        // long-pressed for deletion.
        Replies.waitFor(() -> list.getAdapter().getCount() == 2);
        Screens.withText(screen, comment);
        assertEquals(List.of("Lovely castle", comment), comments("Castle"));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        confirm("Delete");
        Replies.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("Lovely castle"), comments("Castle"));
    }

    @Test
    public void commentsAreReadPostedAndDeletedOnTheCardAndOnTheCommentsScreen() {
        Activity spaces = openSpace();
        View card = commentCard(spaces, "Castle").getWindow().getDecorView();
        Screens.withText(card, "Lovely castle");
        Screens.withText(card, "Bea Cruz");
        commentAndDelete(card, "Nice one");
        // The card is closed before the viewer opens.
        ShadowDialog.getLatestDialog().dismiss();

        PhotoSliderActivity slider = view(spaces, "Castle");
        page(slider).findViewById(R.id.comment_action).performClick();
        // The comments screen waits until it shows just Bea's comment.
        Replies.waitFor(() -> shown(slider, R.id.comments_list) != null && shown(slider, R.id.comments_list).getChildCount() == 1);
        Screens.withText(slider, "Lovely castle");
        commentAndDelete(slider.getWindow().getDecorView(), "What a view");
    }

    @Test
    public void anEmptyCommentIsNotSent() {
        Dialog card = commentCard(openSpace(), "Castle");
        card.findViewById(R.id.send_comment).performClick();
        // The condition is already true, so this is a single pass through waitFor before the
        // checks.
        Replies.waitFor(() -> true);
        assertTrue(card.isShowing());
        assertEquals(List.of("Lovely castle"), comments("Castle"));
    }

    /** The network gone: the card says so in place of its comments, and a comment it can't send stays in the field. */
    @Test
    public void aCommentCardOfflineSaysSoAndKeepsTheCommentNotSent() {
        Activity spaces = openSpace();
        // With the unreachable address, opening the card ends in the generic error toast and a
        // hidden spinner.
        ApiRequest.setBaseUrl("http://127.0.0.1:1/");
        row(shown(spaces, R.id.feed_list), "Castle").findViewById(R.id.feed_comments_count).performClick();
        Replies.waitFor(() -> ShadowToast.showedToast(spaces.getString(R.string.generic_error)));
        Dialog card = ShadowDialog.getLatestDialog();
        assertFalse(card.findViewById(com.synetro.android.tripcast.R.id.loading_spinner).isShown());

        EditText field = card.findViewById(R.id.send_comment_field);
        field.setText("Nice one");
        card.findViewById(R.id.send_comment).performClick();
        // The send fails, so the typed comment stays in the field.
        Replies.waitFor(() -> "Nice one".equals(field.getText().toString()));
    }

    @Test
    public void aPostIsDeletedAndAnotherFlaggedThenUnflagged() throws Exception {
        Activity spaces = openSpace();
        ListView feed = shown(spaces, R.id.feed_list);
        row(feed, "Ann's note 1").findViewById(R.id.feed_options).performClick();
        // Ann deletes her own note from its options, confirms, and the note leaves both the feed
        // and the backend.
        choose("Delete Post");
        confirm("Delete Post");
        Replies.waitFor(() -> !texts(feed).contains("Ann's note 1"));
        assertNull(post("Ann's note 1"));

        row(feed, "Tram").findViewById(R.id.feed_options).performClick();
        // Ann flags Bea's Tram. Both the feed row and the viewer show the notice, and "Unflag
        // Post" clears it.
        choose("Flag Post");
        confirm("Flag Post");
        Screens.withText(row(feed, "Tram"), "You flagged this post");
        Replies.waitFor(() -> post("Tram").hasBeenFlagged());

        View tram = page(view(spaces, "Tram"));
        Screens.withText(tram, "You flagged this post");
        Screens.withText(tram, "Unflag Post").performClick();
        Replies.waitFor(() -> !tram.findViewById(R.id.flagged_container).isShown());
        assertFalse(post("Tram").hasBeenFlagged());

        // Ann's own photo, flagged by Bea, is deleted from its notice.
        postPhoto("harbour", 600, null, "Harbour");
        String harbour = post("Harbour").getId();
        // Bea flags Ann's new photo, so the notice Ann sees in the viewer offers "Delete Post".
        asBea(() -> Replies.post(new FlagPhotoRequest(harbour)));
        Screens.withText(page(view(spaces, "Harbour")), "Delete Post").performClick();
        confirm("Delete Post");
        Replies.waitFor(() -> post("Harbour") == null);
    }

    @Test
    public void aPhotoIsSavedInHighAndLowResolutionAndAVideoSaved() throws Exception {
        // Saving to the album needs storage permission, which is granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ClusterPost castle = post("Castle");
        ClusterPost fado = post("Fado");
        ListView feed = shown(openSpace(), R.id.feed_list);

        save(feed, "Castle", "Save Photo", "Save High Resolution");
        // High resolution saves the fullsize image and low resolution saves the fullscreen one;
        // the video saves its fullsize file.
        assertSaved(castle.getImageUrls().getFullsize(), ".jpeg", "Photo saved");
        save(feed, "Castle", "Save Photo", "Save Low Resolution");
        assertSaved(castle.getImageUrls().getFullscreen(), ".jpeg", "Photo saved");
        save(feed, "Fado", "Save Video");
        assertSaved(fado.getVideoUrls().getFullsize(), ".mp4", "Video saved");

        // a file stands where the album's folder goes, so the photo can't be written there
        File album = Utils.getAlbumStorageDir("Cluster Photos");
        album.delete();
        // An empty file now sits at the album folder's path.
        Files.write(album.toPath(), new byte[0]);
        boolean[] answered = new boolean[1];
        // Flags when the request for Castle's fullsize URL finishes; |= keeps the flag set once
        // seen.
        ClusterApplication.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered[0] |= request.getUrl().equals(castle.getImageUrls().getFullsize()));
        save(feed, "Castle", "Save Photo", "Save High Resolution");
        Replies.waitFor(() -> answered[0]);
        assertNotEquals("Photo saved", ShadowToast.getTextOfLatestToast());
        // Removes the file so the album path is free again.
        album.delete();
    }

    /** The options of a feed row, then the choices given. */
    private static void save(ListView feed, String post, String... choices) {
        // Clears past toasts, so the latest-toast check only sees this save.
        ShadowToast.reset();
        row(feed, post).findViewById(R.id.feed_options).performClick();
        for (String choice : choices) choose(choice);
    }

    /** The person is told, and the file just saved in the album holds what the address serves. */
    private static void assertSaved(String url, String type, String told) throws Exception {
        Replies.waitFor(() -> told.equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one file of that extension must be in the album, holding the same bytes the URL
        // serves. It is deleted so the next save again finds exactly one.
        File[] saved = Utils.getAlbumStorageDir("Cluster Photos").listFiles((dir, name) -> name.endsWith(type));
        assertEquals(1, saved.length);
        assertArrayEquals(IOUtils.toByteArray(new URL(url)), Files.readAllBytes(saved[0].toPath()));
        saved[0].delete();
    }

    @Test
    public void aPersonsProfileCardShowsTheStatsTheBackendCounted() {
        Activity spaces = openSpace();
        ClusterPost river = post("River");
        row(shown(spaces, R.id.feed_list), "River").findViewById(R.id.feed_uploader).performClick();
        Replies.waitFor(() -> spaces.findViewById(R.id.profile_name) != null && spaces.findViewById(R.id.profile_name).isShown());
        Screens.withText(spaces, "Bea Cruz");
        UserStats stats = ((ClusterUserStatsResponse) Replies.get(new GetClusterUserStatsRequest(spaceId, river.getUploader().getId())).result()).getStats();
        // Bea's stats: 1 favourite and 1 comment (both on Castle) and 2 photos viewed (Castle and
        // Tiles).
        assertEquals(List.of(1, 1, 2), List.of(stats.getFavoritesCount(), stats.getCommentsCount(), stats.getViewedPhotosCount()));
        Replies.waitFor(() -> "2".equals(((TextView) spaces.findViewById(R.id.viewed_photos_stat)).getText().toString()));
        assertEquals("1", ((TextView) spaces.findViewById(R.id.photos_liked_stat)).getText().toString());
        assertEquals("1", ((TextView) spaces.findViewById(R.id.comments_stat)).getText().toString());
        // The last-visit field is the stats' visit time, passed through RelativeTimeCalculator.
        assertEquals(RelativeTimeCalculator.calculateRelativeTime(stats.getLastVisitTime()), ((TextView) spaces.findViewById(R.id.last_visited_stat)).getText().toString());
    }
}
