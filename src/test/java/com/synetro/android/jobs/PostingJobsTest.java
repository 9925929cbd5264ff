/*
 * Robolectric tests that post into a space through the app's own screens and then check the result
 * both on screen and from the backend. Before each test, signIn resets the screen, upload and
 * media helpers, installs fresh device media, signs up a new person and creates the space
 * "Weekend". The static helpers open the app, find views by their visible text, walk the view tree
 * and wait on the main looper through Replies.waitFor. Each test adds photos or videos, picks and
 * captions them, calls Uploads.runQueuedWork to run the upload work the configured scheduler
 * shadow holds, then compares waitForFeed on screen with feed() from the backend.
 */
package com.synetro.android.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.synetro.android.R;
import com.synetro.android.activities.TrimVideoActivity;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.daos.AssetUpload;
import com.synetro.android.events.ClusterAssetPostProgressEvent;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.responses.CreateClusterResponse;
import com.synetro.android.testing.Backend;
import com.synetro.android.testing.DeviceMedia;
import com.synetro.android.testing.Replies;
import com.synetro.android.testing.Screens;
import com.synetro.android.testing.Uploads;
import com.synetro.android.testing.WithBackend;
import com.synetro.android.utils.AssetUploadTask;
import com.synetro.android.utils.DatabaseHelper;

import com.google.firebase.iid.FirebaseInstanceId;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import server.SignInStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Posting into a space, from the app's start: gallery photos, the camera, videos, notes, places; the upload queue. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Uploads.WorkKeepingJobScheduler.class, Uploads.MimeTypeBitmapFactory.class, PostingJobsTest.Places.class })
public class PostingJobsTest extends WithBackend {

    // One day in milliseconds: 24 * 3600 = 86,400 as an int, and multiplying by 1000L makes it the
    // long 86,400,000.
    private static final long DAY = 24 * 3600 * 1000L;
    // Fixed base time in milliseconds for the media the tests add; uploads store it in seconds, so
    // the tests compare against NOW / 1000.
    private static final long NOW = 1700000000000L;

    private static int people;
    private String email;
    // Kept from sign-up so onEvent can put the good token back after the retry test sets an
    // expired one.
    private String token;
    // Id of the "Weekend" space made in setup; feedPosts asks the backend for this space's feed.
    private String spaceId;
    // Upload progress texts, one for each progress event, recorded by onEvent only while this test
    // object is registered on the EventBus.
    private final List<String> progressShown = new ArrayList<>();
    // The screen whose progress text onEvent reads; only the retry test sets it, and onEvent needs
    // it set before any event arrives.
    private Activity progressShownIn;
    private DeviceMedia media;

    @Before
    public void signIn() {
        Screens.reset();
        Uploads.reset();
        // A fresh media store for each test, so photos and videos from earlier tests don't show up
        // in the pickers.
        media = DeviceMedia.install();
        shadowOf(ClusterApplication.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        email = "ann" + (++people) + "@example.com";
        token = Backend.signUpAndSignIn("Ann", "Lee", email, "secret1");
        // The space is created through the API rather than the screens, so every test starts with
        // exactly this one space to tap.
        spaceId = ((CreateClusterResponse) Replies.post(new CreateClusterRequest("Weekend")).result()).getCluster().getId();
    }

    /**
     * The app started from the launcher and the space tapped in the list, once the space's first load has
     * answered: its feed, or the note that it has no posts yet, shows.
     */
    private static Activity openSpace() {
        Activity spaces = Screens.open(Screens.launcher());
        // The list answers asynchronously, so the row is tapped only once its text appears.
        waitForText(spaces, "Weekend");
        tapRow(spaces.getWindow().getDecorView(), "Weekend");
        // Both waits are needed: the + button shows before the first load answers, and the second
        // wait holds until either the empty-space note or the feed list is visible.
        Replies.waitFor(() -> spaces.findViewById(R.id.post_content_button) != null && spaces.findViewById(R.id.post_content_button).isShown());
        Replies.waitFor(() -> shows(spaces, "Nothing here yet. Tap + to make the first post.")
                || spaces.findViewById(R.id.feed_list) != null && spaces.findViewById(R.id.feed_list).isShown());
        return spaces;
    }

    /** The "+" of the space, then one of the post options. */
    private static void post(Activity spaces, String option) {
        Replies.waitFor(() -> spaces.findViewById(R.id.post_content_button).isShown());
        // The button is clicked directly; the option it opens is then found by its text.
        spaces.findViewById(R.id.post_content_button).performClick();
        tapWhenShown(spaces, option);
    }

    private static MenuItem menuItem(Activity activity, String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares against the CharSequence title itself, so a styled title
            // still matches; when no item matches, the AssertionError names the title that was
            // missing.
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        throw new AssertionError("No menu item " + title);
    }

    private static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** Whether a text (not one being typed) reads that, ignoring case. */
    private static boolean shows(View root, String text) {
        // The whole text must match, with case ignored, so "Post" does not match "Post My
        // Location".
        return texts(root).stream().anyMatch(text::equalsIgnoreCase);
    }

    private static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> texts = new ArrayList<>();
        // EditText extends TextView, so it is excluded here; otherwise a typed caption would
        // satisfy a check for shown text.
        for (TextView view : views) if (!(view instanceof EditText)) texts.add(view.getText().toString());
        return texts;
    }

    /** Once the space's feed holds posts with these texts, in any order (the person scrolls through its list). */
    private static void waitForFeed(Activity spaces, String... texts) {
        List<String> shown = new ArrayList<>();
        try {
            // The list is cleared on every poll, so after a timeout it holds only what the last
            // poll read.
            Replies.waitFor(() -> {
                shown.clear();
                ListView feed = spaces.findViewById(R.id.feed_list);
                // Adapter position 0 is skipped and only positions from 1 are read as posts; a
                // missing or hidden feed leaves the list empty, so the wait keeps polling.
                for (int i = 1; feed != null && feed.isShown() && i < feed.getAdapter().getCount(); i++) {
                    shown.add(((ClusterPost) feed.getAdapter().getItem(i)).getText());
                }
                // Equal size plus containsAll accepts any order; for example, a feed of [Arrival,
                // Sunset walk] matches the texts (Sunset walk, Arrival).
                return shown.size() == texts.length && shown.containsAll(List.of(texts));
            });
        } catch (AssertionError e) {
            // On timeout the error reports the posts read last and every text on screen, so a
            // failure shows what the feed held.
            throw new AssertionError("The feed shows " + shown + " on " + texts(spaces.getWindow().getDecorView()), e);
        }
    }

    private static void waitForText(Activity activity, String text) {
        try {
            Replies.waitFor(() -> shows(activity, text));
        } catch (AssertionError e) {
            // The latest toast is added to the message because errors from the app often show up
            // only as toasts.
            throw new AssertionError("No \"" + text + "\" in " + texts(activity.getWindow().getDecorView()) + " " + ShadowToast.getTextOfLatestToast(), e);
        }
    }

    private static void tapWhenShown(Activity activity, String text) {
        waitForText(activity, text);
        Screens.tap(activity, text);
    }

    /** The root of the dialog shown last, once it shows that text. */
    private static View dialogShowing(String text) {
        // getLatestDialog can be null before any dialog opens, so the null check comes first;
        // waiting for the text also skips an earlier dialog that is still the latest.
        Replies.waitFor(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Taps the row of a list that shows that text. */
    private static void tapRow(View root, String text) {
        // The loop below climbs from the text view to the view whose parent is the AdapterView,
        // because performItemClick needs the row and its position, not the inner text.
        View row = Screens.withText(root, text);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // getPositionForView turns that row back into an adapter position, which also gives the
        // item id to pass on.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Types the captions into the captions screen's fields, in the order shown, and taps "Post". */
    private static void caption(Activity activity, String... captions) {
        Replies.waitFor(() -> shows(activity, "Post"));
        List<EditText> fields = new ArrayList<>();
        // Fields are collected depth-first from the Post button's root, so captions are filled in
        // screen order; the count check fails fast when the screen offers more or fewer fields.
        collect(Screens.withText(activity, "Post").getRootView(), EditText.class, fields);
        assertEquals(captions.length, fields.size());
        for (int i = 0; i < captions.length; i++) fields.get(i).setText(captions[i]);
        Screens.tap(activity, "Post");
    }

    private static <T extends View> T collectOne(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        // Throws IndexOutOfBoundsException when no shown view of that type exists; otherwise
        // returns the first in depth-first order.
        return found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // isShown also checks every ancestor's visibility, so views inside a hidden group are
        // never added, even though the recursion still visits them.
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** The space's feed as the backend lists it, newest first. */
    private List<ClusterPost> feedPosts() {
        // Read straight from the backend, independent of what the screen shows.
        return ((ClusterPostsResponse) Replies.get(new GetClusterPostsRequest(spaceId, GetClusterPostsRequest.RequestType.FEED_REQUEST)).result()).getPosts();
    }

    /** Each post of the feed as its kind, its text and the shape of its photo or video (1.00 for the others). */
    private Set<String> feed() {
        Set<String> posts = new HashSet<>();
        // Two decimals of the aspect ratio: an 80x60 photo gives 1.33 and a 60x80 one 0.75. In a
        // Set, posts that are the same in kind, text and shape count only once, and order is
        // ignored.
        for (ClusterPost post : feedPosts()) posts.add(String.format(Locale.US, "%s:%s:%.2f", post.getKind(), post.getText(), post.getAspectRatio()));
        return posts;
    }

    /** The photo slot of a row of the gallery list (slots 0 to 2). */
    private static void tapPhoto(ListView photos, int row, int slot) {
        int[] containers = { R.id.photo1_container, R.id.photo2_container, R.id.photo3_container };
        // Subtracting the first visible position turns the adapter row into a child index, so only
        // rows currently laid out can be tapped.
        photos.getChildAt(row - photos.getFirstVisiblePosition()).findViewById(containers[slot]).performClick();
    }

    private static int moments(ListView photos) {
        int headers = 0;
        for (int i = 0; i < photos.getAdapter().getCount(); i++) {
            // Items of view type 0 are counted as moment headers.
            if (photos.getAdapter().getItemViewType(i) == 0) headers++;
        }
        return headers;
    }

    @Test
    public void galleryPhotosArePickedByMomentAndAlbumCaptionedAndPosted() throws Exception {
        // Two albums: Camera holds one landscape photo two days old, and Trip holds two photos an
        // hour apart at the same place.
        media.addPhoto("Camera", 40, 30, NOW - 2 * DAY, 51.5, -0.1);
        media.addPhoto("Trip", 80, 60, NOW, 38.7, -9.1);
        media.addPhoto("Trip", 60, 80, NOW + 3600 * 1000L, 38.7, -9.1);
        Activity spaces = openSpace();

        post(spaces, "Photos");
        Replies.waitFor(() -> spaces.findViewById(R.id.photos_list) != null);
        ListView photos = spaces.findViewById(R.id.photos_list);
        // Five rows with two moment headers for the three photos; waiting on the child count as
        // well makes sure the rows are laid out before tapPhoto uses them.
        Replies.waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 5 && photos.getChildCount() == 5);
        assertEquals(2, moments(photos));
        // The options menu is used directly, since Robolectric draws no action bar to tap.
        spaces.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(spaces, "Albums"));
        tapRow(dialogShowing("Trip"), "Trip");
        // Filtered to the Trip album: three rows under a single moment, and both of its photos sit
        // in row 1.
        Replies.waitFor(() -> photos.getAdapter().getCount() == 3 && photos.getChildCount() == 3);
        assertEquals(1, moments(photos));
        tapPhoto(photos, 1, 0);
        assertTrue(shows(photos, "Deselect"));
        tapPhoto(photos, 1, 1);
        // Away from the app and back: the photos picked stay picked.
        ListAdapter picked = photos.getAdapter();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(spaces);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(spaces);
        // Resuming swaps in a new adapter; the wait makes the test check the rebuilt list, which
        // must still count two picks.
        Replies.waitFor(() -> photos.getAdapter() != picked);
        tapWhenShown(spaces, "Upload 2 Photos");
        caption(spaces, "Sunset walk", "Arrival");
        Uploads.runQueuedWork();
        // Times are stored in seconds: the photo at NOW + 3,600,000 ms is stored as NOW / 1000 +
        // 3600.
        assertTrue(ClusterApplication.getInstance().getDaoSession().getAssetUploadDao().loadAll().stream()
                .map(AssetUpload::getTimeModified).collect(Collectors.toSet()).containsAll(Set.of(NOW / 1000, NOW / 1000 + 3600)));

        waitForFeed(spaces, "Sunset walk", "Arrival");
        // each caption with the photo it was typed under: the newest, portrait, first
        assertEquals(Set.of("p:Sunset walk:0.75", "p:Arrival:1.33"), feed());
    }

    @Test
    public void aSixteenthPhotoIsRefusedAndNothingSelectedCannotBePosted() throws Exception {
        // Sixteen photos, one minute apart, all in one album.
        for (int i = 0; i < 16; i++) media.addPhoto("Camera", 40, 30, NOW + i * 60000L, 38.7, -9.1);
        Activity spaces = openSpace();
        post(spaces, "Photos");
        Replies.waitFor(() -> spaces.findViewById(R.id.photos_list) != null);
        ListView photos = spaces.findViewById(R.id.photos_list);
        Replies.waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 8 && photos.getChildCount() > 1);

        tapWhenShown(spaces, "Select all");
        // Select all stops at the limit, so one of the 16 is left out and the toast says why.
        assertEquals("You could not upload more than 15 photos", ShadowToast.getTextOfLatestToast());
        Button upload = spaces.findViewById(R.id.upload_button);
        assertEquals("Upload 15 Photos", upload.getText().toString());
        assertTrue(upload.isShown());

        tapWhenShown(spaces, "Deselect");
        assertFalse(upload.isShown());
        // Deselecting hides the upload button, and nothing was queued, so the upload table stays
        // empty.
        assertTrue(ClusterApplication.getInstance().getDaoSession().getAssetUploadDao().loadAll().isEmpty());
    }

    @Test
    public void aCameraPhotoIsTakenAndPosted() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a camera activity that answers ACTION_IMAGE_CAPTURE, so the capture intent
        // resolves to something the app can start.
        shadowOf(ClusterApplication.getInstance().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity spaces = openSpace();

        post(spaces, "Camera");
        // The started intent carries the output URI in EXTRA_OUTPUT, which the test reads to know
        // where to write the shot.
        Intent taking = shadowOf(spaces).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, taking.getAction());
        // The camera app writes the file the URI names (files-path in file_paths.xml).
        Uri output = taking.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written under the URI's last path segment in the files directory, as a
        // 90x60 JPEG, so the expected ratio is 90/60 = 1.50.
        try (OutputStream shot = new FileOutputStream(new File(spaces.getFilesDir(), output.getLastPathSegment()))) {
            Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, shot);
        }
        // Sends the camera's result back to the screen that asked for it, just as the camera app
        // would.
        shadowOf(spaces).receiveResult(taking, Activity.RESULT_OK, null);
        caption(spaces, "Our tent");
        Uploads.runQueuedWork();

        waitForFeed(spaces, "Our tent");
        assertEquals(Set.of("p:Our tent:1.50"), feed());
    }

    /** The video at that place of the video picker. */
    private static void pickVideo(Activity spaces, int position) {
        post(spaces, "Video");
        Replies.waitFor(() -> spaces.findViewById(R.id.videos_grid) != null);
        GridView videos = spaces.findViewById(R.id.videos_grid);
        Replies.waitFor(() -> videos.getAdapter() != null && videos.getChildCount() > position);
        videos.performItemClick(videos.getChildAt(position), position, 0);
    }

    @Test
    public void aShortVideoIsPostedAndALongOneTrimmedFirst() throws Exception {
        // The long video is newer (NOW) than the short one (NOW - DAY), which decides their places
        // in the picker.
        media.addVideo("long", 90000, NOW, "long video frames".getBytes());
        media.addVideo("short", 20000, NOW - DAY, "short video frames".getBytes());
        Activity spaces = openSpace();

        // Position 1 is the older, short video: at 20 seconds it goes straight to the caption
        // screen.
        pickVideo(spaces, 1);
        caption(spaces, "Quick one");
        // Position 0 is the 90-second video, which the app sends to the trimmer instead.
        pickVideo(spaces, 0);
        Intent trimming = shadowOf(spaces).getNextStartedActivity();
        // Robolectric does not start the trimmer by itself, so it is built from the started intent
        // and its result is fed back by hand below.
        Activity trimmer = Robolectric.buildActivity(TrimVideoActivity.class, trimming).setup().get();
        // The bar is set to 30000 ms, so the window runs from 0:30 to the 90000 ms end, 1:30.
        collectOne(trimmer, SeekBar.class).setProgress(30000);
        assertTrue(shows(trimmer, "0:30 - 1:30"));
        Screens.tap(trimmer, "Done");
        shadowOf(spaces).receiveResult(trimming, shadowOf(trimmer).getResultCode(), shadowOf(trimmer).getResultIntent());
        caption(spaces, "The whole match");
        Uploads.runQueuedWork();

        waitForFeed(spaces, "The whole match", "Quick one");
        assertEquals(Set.of("v:The whole match:1.33", "v:Quick one:1.33"), feed());
        // Index 1 is the second upload stored, the trimmed long video, because the short one was
        // captioned first.
        AssetUpload trimmed = ClusterApplication.getInstance().getDaoSession().getAssetUploadDao().loadAll().get(1);
        assertEquals(List.of(30000, 90000), List.of(trimmed.getTrimStart(), trimmed.getTrimEnd()));
        assertEquals(Long.valueOf(NOW / 1000), trimmed.getTimeModified());
        for (ClusterPost post : feedPosts()) {
            // Fetching the posted video's full-size URL must give back the long video's bytes.
            if (post.getText().equals("The whole match")) assertEquals("long video frames", IOUtils.toString(new URL(post.getVideoUrls().getFullsize()), "UTF-8"));
        }
    }

    @Test
    public void theVideoPickerStaysClosedWhenStorageIsRefused() {
        // Denies storage after setup granted it, so the video option has to ask for permission.
        shadowOf(ClusterApplication.getInstance()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity spaces = openSpace();
        post(spaces, "Video");
        ShadowActivity.PermissionsRequest asked = shadowOf(spaces).getLastRequestedPermission();
        // Answers the app's own request with a denial for each of the two permissions asked.
        spaces.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        // Runs anything the app posted in response before checking that the grid never opened.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(spaces.findViewById(R.id.videos_grid));
    }

    /** The device's geocoder, which asks a network service: it answers with the places a test gives. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static and shared by all tests; it is returned whatever the coordinates or maxResults,
         * so a test sets it before its lookup runs.
         */
        static List<Address> near = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return near;
        }
    }

    private static Address address(String featureName) {
        Address address = new Address(Locale.UK);
        address.setFeatureName(featureName);
        return address;
    }

    @Test
    public void myLocationIsPosted() {
        // Two addresses are returned; the test then expects the post's text to be the second one's
        // feature name, "Harbour".
        Places.near = List.of(address("12 Harbour Street"), address("Harbour"));
        shadowOf(ClusterApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.7);
        here.setLongitude(-9.1);
        // A last known GPS fix at 38.7, -9.1, which the post's stored location must repeat.
        shadowOf((LocationManager) ClusterApplication.getInstance().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Activity spaces = openSpace();

        post(spaces, "Location");
        tapWhenShown(spaces, "Post My Location");

        waitForFeed(spaces, "Harbour");
        ClusterPost place = feedPosts().get(0);
        assertEquals("Harbour", place.getText());
        assertEquals(List.of(38.7, -9.1), List.of(place.getLocation().getLatitude(), place.getLocation().getLongitude()));
    }

    @Test
    public void photosAndAVideoSharedFromAnotherAppArePostedToTheSpacePicked() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*");
        // The share carries the URIs addPhoto and addVideo return: an 80x60 photo, a 60x80 photo
        // and a clip, captioned in that order below.
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(
                media.addPhoto("Camera", 80, 60, NOW, 38.7, -9.1),
                media.addPhoto("Camera", 60, 80, NOW + 1000, 38.7, -9.1),
                media.addVideo("clip", 20000, NOW, "clip frames".getBytes()))));

        Activity sharing = Screens.open(share);
        waitForText(sharing, "Weekend");
        tapRow(sharing.getWindow().getDecorView(), "Weekend");
        caption(sharing, "Wide", "Tall", "Moving");
        // Posting from a share closes the sharing screen at once; uploads run only afterwards.
        assertTrue(sharing.isFinishing());
        Uploads.runQueuedWork();

        // The app is opened afresh to check the feed, since the sharing screen is already gone.
        Activity spaces = openSpace();
        waitForFeed(spaces, "Wide", "Tall", "Moving");
        assertEquals(Set.of("p:Wide:1.33", "p:Tall:0.75", "v:Moving:1.33"), feed());
    }

    /** The detail's upload progress, as shown at each step; the first try goes out with the stale token, the next with the good one. */
    @Subscribe(priority = -1)
    public void onEvent(ClusterAssetPostProgressEvent event) {
        // Priority -1 places this subscriber after default-priority subscribers of the same thread
        // mode, so the text read is what the screen shows after handling the event.
        progressShown.add(((TextView) progressShownIn.findViewById(R.id.upload_progress_bar_text)).getText().toString());
        // The token is put back at the UPLOADING phase, so the try already under way keeps the
        // expired one.
        if (event.getPhase() == ClusterAssetPostProgressEvent.UploadPhase.UPLOADING) NewApiRequest.getInstance().setAuthToken(token);
    }

    /** The app started anew after a stop (a force stop or a reboot drops the work the job scheduler held): a new app object over the same files and database. */
    private static void restartApp() {
        // Drops the work the scheduler shadow held, as a stop would, so only what is stored in the
        // database can bring the upload back.
        Uploads.reset();
        ClusterApplication app = new ClusterApplication();
        // attachBaseContext is protected, so it is called by reflection to give the new app object
        // the running base context and with it the same files and database.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        // Replaces the task's static helper with one made after the restart, so it does not keep
        // the one from before.
        ReflectionHelpers.setStaticField(AssetUploadTask.class, "helper", new DatabaseHelper());
    }

    @Test
    public void anUploadIsRetriedShowsItsProgressAndIsPostedAfterARestart() throws Exception {
        media.addPhoto("Camera", 80, 60, NOW, 38.7, -9.1);
        progressShownIn = openSpace();
        post(progressShownIn, "Photos");
        Replies.waitFor(() -> progressShownIn.findViewById(R.id.photos_list) != null && ((ListView) progressShownIn.findViewById(R.id.photos_list)).getChildCount() == 3);
        tapPhoto(progressShownIn.findViewById(R.id.photos_list), 1, 0);
        tapWhenShown(progressShownIn, "Upload 1 Photo");

        // The photo goes up while its caption is typed; the upload client's token has just run out.
        NewApiRequest.getInstance().setAuthToken("expired");
        // Registering here, after the earlier steps, means only the upload's progress events are
        // recorded.
        EventBus.getDefault().register(this);
        Uploads.runQueuedWork();
        // Each try shows these four texts, so two tries give eight entries, and the stored
        // attempts count below has to be 2.
        List<String> aTry = List.of("Processing… 0%", "Preparing photos… 0%", "Finishing up…", "Finishing up…");
        assertEquals(progressShown.toString(), 8, progressShown.size());
        assertEquals(List.of(aTry, aTry), List.of(progressShown.subList(0, 4), progressShown.subList(4, 8)));
        // Two attempts on the stored row show that the failed try was retried rather than dropped.
        assertEquals(Integer.valueOf(2), ClusterApplication.getInstance().getDaoSession().getAssetUploadDao().loadAll().get(0).getAttempts());
        caption(progressShownIn, "Harbour at dusk");
        // The caption is typed before the restart, so the restarted app has to post the stored
        // upload with it.
        restartApp();

        Activity spaces = openSpace();
        Uploads.runQueuedWork();
        waitForFeed(spaces, "Harbour at dusk");
        assertEquals(Set.of("p:Harbour at dusk:1.33"), feed());
        // After posting, no full-size upload is left waiting for a retry.
        assertTrue(new DatabaseHelper().fetchFullsizeUploadsNeedingRetry().isEmpty());
    }

    @Test
    public void aVideoThatCannotBePreparedIsReported() throws Exception {
        media.addVideo("broken", 20000, NOW, "frames".getBytes());
        ShadowMediaExtractor.reset(); // the file turns out unreadable
        Activity spaces = openSpace();

        pickVideo(spaces, 0);
        caption(spaces, "Lost");
        Uploads.runQueuedWork();

        dialogShowing("Sorry, video couldn't be uploaded. Please contact the support.");
        // Three attempts are stored for the broken video before the error dialog shows, and
        // nothing reaches the feed.
        assertEquals(Integer.valueOf(3), ClusterApplication.getInstance().getDaoSession().getAssetUploadDao().loadAll().get(0).getAttempts());
        assertTrue(feed().isEmpty());
    }

    @Test
    public void noteIsPosted() {
        Activity spaces = openSpace();

        post(spaces, "Note");
        Replies.waitFor(() -> spaces.findViewById(R.id.note_field) != null);
        ((EditText) spaces.findViewById(R.id.note_field)).setText("Dinner at eight");
        // A note is posted from the options menu, not from a button on the screen.
        spaces.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(spaces, "Post"));

        waitForFeed(spaces, "Dinner at eight");
        assertEquals(Set.of("n:Dinner at eight:1.00"), feed());
    }

    /** The push tokens the backend holds for the signed-in person: where their pushes would go. */
    private String pushTokens() {
        try {
            // Takes the second element of the fetch's result as the stored tokens; an IOException
            // becomes an AssertionError, so a failed fetch fails the test.
            return SignInStandIn.fetch("stub/push-tokens?email=" + email, null)[1];
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theDeviceIsRegisteredForPushesAfterSignIn() {
        Screens.open(Screens.launcher());

        String device = FirebaseInstanceId.getInstance().getToken();
        // Exactly one token must be held, the device's own, written as a one-element JSON array;
        // the wait retries until the registration lands.
        Replies.waitFor(() -> pushTokens().equals("[\"" + device + "\"]"));
    }
}
