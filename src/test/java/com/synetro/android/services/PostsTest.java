package com.synetro.android.services;

import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.LatLng;
import com.synetro.android.api.AcceptInvitationCodeRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.DeleteCommentRequest;
import com.synetro.android.api.FavoritePhotoRequest;
import com.synetro.android.api.GetClusterFeedRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.GetClusterPostsRequest.RequestType;
import com.synetro.android.api.GetClusterPostsRequest.SortAction;
import com.synetro.android.api.GetClusterUserStatsRequest;
import com.synetro.android.api.GetCommentsFavoritesRequest;
import com.synetro.android.api.GetInvitationCodeRequest;
import com.synetro.android.api.GetPhotoDetailRequest;
import com.synetro.android.api.GetUserDetailsRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.api.PostLocationRequest;
import com.synetro.android.api.PostNoteRequest;
import com.synetro.android.api.SendCommentRequest;
import com.synetro.android.api.SetClusterBannerRequest;
import com.synetro.android.api.UnfavoritePhotoRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.ClusterAssetPostCompletedEvent;
import com.synetro.android.events.ClusterAssetPostFailedEvent;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.responses.ClusterFeedResponse;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.responses.ClusterUserStatsResponse;
import com.synetro.android.responses.CommentsFavoritesResponse;
import com.synetro.android.responses.CreateClusterResponse;
import com.synetro.android.responses.InvitationCodeResponse;
import com.synetro.android.responses.PhotoDetailResponse;
import com.synetro.android.responses.SendCommentResponse;
import com.synetro.android.responses.UserDetailsResponse;
import com.synetro.android.testing.Backend;
import com.synetro.android.testing.Replies;
import com.synetro.android.testing.Uploads;
import com.synetro.android.testing.WithBackend;
import com.synetro.android.utils.DatabaseHelper;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Posting, uploading and reacting, through the app's upload service and requests, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Uploads.WorkKeepingJobScheduler.class)
public class PostsTest extends WithBackend {

    private final List<String> postedTo = new ArrayList<>();
    private final List<String> failedIn = new ArrayList<>();

    @Subscribe
    public void onEvent(ClusterAssetPostCompletedEvent event) {
        postedTo.add(event.getClusterId());
    }

    @Subscribe
    public void onEvent(ClusterAssetPostFailedEvent event) {
        failedIn.add(event.getClusterId());
    }

    @Before
    public void reset() {
        Uploads.reset();
    }

    private static Cluster createSpace(String name) {
        return ((CreateClusterResponse) Replies.post(new CreateClusterRequest(name)).result()).getCluster();
    }

    private static void useToken(String token) {
        ApiRequest.setOauthToken(token);
        NewApiRequest.getInstance().setAuthToken(token);
    }

    private static List<ClusterPost> posts(GetClusterPostsRequest request) {
        ClusterPostsResponse response = (ClusterPostsResponse) Replies.get(request).result();
        for (ClusterPost post : response.getPosts()) post.decorateWithUserMap(ClusterApplication.getInstance().getUser(), response.getUsers());
        return response.getPosts();
    }

    private static List<String> texts(List<ClusterPost> posts) {
        List<String> texts = new ArrayList<>();
        for (ClusterPost post : posts) texts.add(post.getText());
        return texts;
    }

    @Test
    public void aQueuedPhotoIsUploadedByTheServiceAndPostedWithItsCaption() throws Exception {
        Backend.signUpAndSignIn("Ann", "Lee", "ann@example.com", "secret1");
        String spaceId = createSpace("Beach").getId();
        EventBus.getDefault().register(this);
        try {
            Uploads.post(spaceId, Uploads.photo("beach", 1500000000L), "At the beach");
            Replies.waitFor(() -> !postedTo.isEmpty());
        } finally {
            EventBus.getDefault().unregister(this);
        }

        assertEquals(spaceId, postedTo.get(0));
        List<ClusterPost> posts = posts(new GetClusterPostsRequest(spaceId, RequestType.FEED_REQUEST));
        assertEquals(1, posts.size());
        ClusterPost post = posts.get(0);
        assertTrue(post.isPhoto());
        assertTrue(post.isMyPost());
        assertEquals("At the beach", post.getText());
        byte[] served = IOUtils.toByteArray(new URL(post.getImageUrls().getFullsize()));
        assertEquals(80, BitmapFactory.decodeByteArray(served, 0, served.length).getWidth());

        Cluster cluster = ((ClusterDetailResponse) Replies.post(new SetClusterBannerRequest(spaceId, post.getId())).result()).getCluster();
        assertEquals(post.getImageUrls().getFullscreen(), cluster.getBannerImages().getBanner());
        assertEquals(1, cluster.getPhotosCount());
    }

    @Test
    public void anUploadThatKeepsFailingIsTriedThreeTimesThenReported() throws Exception {
        String token = Backend.signUpAndSignIn("Gus", "Hale", "gus@example.com", "secret1");
        String spaceId = createSpace("Lost").getId();
        // The server refuses every file: the upload client's token has run out.
        NewApiRequest.getInstance().setAuthToken("expired");
        EventBus.getDefault().register(this);
        try {
            Uploads.post(spaceId, Uploads.photo("refused", 1000), "Never seen");
            Replies.waitFor(() -> !failedIn.isEmpty());
        } finally {
            EventBus.getDefault().unregister(this);
            NewApiRequest.getInstance().setAuthToken(token);
        }

        assertEquals(spaceId, failedIn.get(0));
        assertTrue(postedTo.isEmpty());
        assertEquals(Integer.valueOf(3), ClusterApplication.getInstance().getDaoSession().getAssetUploadDao().loadAll().get(0).getAttempts());
        assertTrue(posts(new GetClusterPostsRequest(spaceId, RequestType.FEED_REQUEST)).isEmpty());
    }

    @Test
    public void aProfilePhotoBecomesTheAvatar() throws Exception {
        Backend.signUpAndSignIn("Hal", "Ives", "hal@example.com", "secret1");

        AssetUploadService.Companion.startUpload(ClusterApplication.getInstance(), new DatabaseHelper().insertProfilePhoto(Uploads.photo("me", 1000)));
        Uploads.runQueuedWork();

        String avatar = ((UserDetailsResponse) Replies.get(new GetUserDetailsRequest()).result()).getUser().getAvatarUrls().getSmall();
        byte[] served = IOUtils.toByteArray(new URL(avatar));
        assertEquals(60, BitmapFactory.decodeByteArray(served, 0, served.length).getHeight());
    }

    @Test
    public void aNoteAndAPlaceArePostedAndListed() {
        Backend.signUpAndSignIn("Bea", "Cruz", "bea@example.com", "secret1");
        String spaceId = createSpace("Weekend").getId();

        assertTrue(Replies.post(new PostNoteRequest(spaceId, "Dinner at eight")).succeeded);
        assertTrue(Replies.post(new PostLocationRequest(spaceId, "Harbour", new LatLng(38.7, -9.1), 25f)).succeeded);

        List<ClusterPost> feed = posts(new GetClusterPostsRequest(spaceId, RequestType.FEED_REQUEST));
        assertEquals(List.of("Harbour", "Dinner at eight"), texts(feed));
        assertTrue(feed.get(0).isLocation());
        assertEquals(-9.1, feed.get(0).getLocation().getLongitude(), 0.0);
        assertEquals(25.0, feed.get(0).getLocation().getAccuracy(), 0.0);
        assertEquals("n", feed.get(1).getKind());
        List<ClusterPost> map = posts(new GetClusterPostsRequest(spaceId, SortAction.FAVORITES, null, 1000, RequestType.MAP_REQUEST));
        assertEquals(List.of("Harbour"), texts(map));
    }

    @Test
    public void aCommentIsPostedListedAndDeleted() {
        Backend.signUpAndSignIn("Cai", "Wu", "cai@example.com", "secret1");
        String spaceId = createSpace("Garden").getId();
        Replies.post(new PostNoteRequest(spaceId, "The roses are out"));
        String postId = posts(new GetClusterPostsRequest(spaceId, RequestType.FEED_REQUEST)).get(0).getId();

        SendCommentResponse sent = (SendCommentResponse) Replies.post(new SendCommentRequest(postId, "Lovely")).result();
        assertEquals(1, sent.getPhoto().getCommentsCount());
        CommentsFavoritesResponse listed = (CommentsFavoritesResponse) Replies.get(new GetCommentsFavoritesRequest(postId)).result();
        assertEquals("Lovely", listed.getComments().get(0).getBody());
        assertEquals("Cai Wu", listed.getUsers().get(listed.getComments().get(0).getUserId()).getNames().getFullName());
        String html = ((ClusterFeedResponse) Replies.get(new GetClusterFeedRequest(spaceId)).result()).getActivitiesHtml();
        assertTrue(html.contains("spaces://clusters/" + spaceId + "/photos/" + postId + "?target=comments"));

        PhotoDetailResponse afterDelete = (PhotoDetailResponse) Replies.post(new DeleteCommentRequest(postId, sent.getComment().getId())).result();
        assertEquals(0, afterDelete.getPhoto().getCommentsCount());
        assertTrue(((CommentsFavoritesResponse) Replies.get(new GetCommentsFavoritesRequest(postId)).result()).getComments().isEmpty());
    }

    @Test
    public void aFavouriteIsCountedAndRemoved() {
        Backend.signUpAndSignIn("Dan", "Eze", "dan@example.com", "secret1");
        String myId = ClusterApplication.getInstance().getUser().getId();
        String spaceId = createSpace("Hikes").getId();
        Replies.post(new PostNoteRequest(spaceId, "Summit at noon"));
        String postId = posts(new GetClusterPostsRequest(spaceId, RequestType.FEED_REQUEST)).get(0).getId();

        assertTrue(Replies.post(new FavoritePhotoRequest(postId)).succeeded);
        PhotoDetailResponse favourited = (PhotoDetailResponse) Replies.get(new GetPhotoDetailRequest(postId)).result();
        favourited.getPhoto().decorateWithUserMap(myId, favourited.getUsers());
        assertEquals(1, favourited.getPhoto().getFavoritesCount());
        assertTrue(favourited.getPhoto().currentUserHasFavorited());
        assertEquals(1, ((ClusterUserStatsResponse) Replies.get(new GetClusterUserStatsRequest(spaceId, myId)).result()).getStats().getFavoritesCount());

        assertTrue(Replies.post(new UnfavoritePhotoRequest(postId)).succeeded);
        PhotoDetailResponse unfavourited = (PhotoDetailResponse) Replies.get(new GetPhotoDetailRequest(postId)).result();
        unfavourited.getPhoto().decorateWithUserMap(myId, unfavourited.getUsers());
        assertEquals(0, unfavourited.getPhoto().getFavoritesCount());
        assertFalse(unfavourited.getPhoto().currentUserHasFavorited());
    }

    @Test
    public void theGridsFourOrdersAndItsPages() throws Exception {
        String ann = Backend.signUpAndSignIn("Eli", "Adams", "eli@example.com", "secret1");
        Cluster album = createSpace("Album");
        String spaceId = album.getId();
        String code = ((InvitationCodeResponse) Replies.get(new GetInvitationCodeRequest(album.getInvitationCodeId())).result()).getInvitationCode().getCode();
        Uploads.post(spaceId, Uploads.photo("first", 1000), "first");
        String ben = Backend.signUpAndSignIn("Fay", "Brown", "fay@example.com", "secret1");
        Replies.post(new AcceptInvitationCodeRequest(code));
        Uploads.post(spaceId, Uploads.photo("second", 3000), "second");
        useToken(ann);
        Uploads.post(spaceId, Uploads.photo("third", 2000), "third");
        List<ClusterPost> byUpload = posts(new GetClusterPostsRequest(spaceId, SortAction.UPLOAD_TIME, null, 30, RequestType.GRID_REQUEST));
        Replies.post(new FavoritePhotoRequest(byUpload.get(2).getId()));
        useToken(ben);
        Replies.post(new FavoritePhotoRequest(byUpload.get(2).getId()));
        Replies.post(new FavoritePhotoRequest(byUpload.get(0).getId()));

        assertEquals(List.of("third", "second", "first"), texts(byUpload));
        assertEquals(List.of("third", "first", "second"), texts(posts(new GetClusterPostsRequest(spaceId, SortAction.PHOTOGRAPHER, null, 30, RequestType.GRID_REQUEST))));
        assertEquals(List.of("second", "third", "first"), texts(posts(new GetClusterPostsRequest(spaceId, SortAction.TIME_TAKEN, null, 30, RequestType.GRID_REQUEST))));
        assertEquals(List.of("first", "third", "second"), texts(posts(new GetClusterPostsRequest(spaceId, SortAction.FAVORITES, null, 30, RequestType.GRID_REQUEST))));
        List<ClusterPost> firstPage = posts(new GetClusterPostsRequest(spaceId, SortAction.UPLOAD_TIME, null, 2, RequestType.GRID_REQUEST));
        assertEquals(List.of("third", "second"), texts(firstPage));
        assertEquals(List.of("first"), texts(posts(new GetClusterPostsRequest(spaceId, SortAction.UPLOAD_TIME, firstPage.get(1).getId(), 2, RequestType.GRID_REQUEST))));
    }
}
