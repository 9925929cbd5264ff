/*
 * Exercises DatabaseHelper's upload queue against the app's database, reading rows back after each
 * step. insertLibraryPhotos or insertSharePhotosAndVideo returns a set id grouping thumbnail
 * uploads; createFullSizeUploads returns a second id grouping full-size copies that carry the
 * server's asset data. The last test runs one AssetUploadTask on the test thread with a proxy
 * callback that records which methods it is called with.
 */
package com.synetro.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synetro.android.application.ClusterApplication;
import com.synetro.android.daos.AssetUpload;
import com.synetro.android.models.ClusterAsset;
import com.synetro.android.models.Location;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.models.VideoInformation;
import com.synetro.android.testing.Uploads;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Photos picked to post go through the upload queue: stored as a set, captioned, given the
 * server's assets, turned into full-size uploads, retried and finished.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {

    /**
     * Image manager id comes from the time, and the modified time is one later; every photo is
     * 4000 by 3000.
     */
    private static PhotoInformation photo(String path, long time, Location location) {
        PhotoInformation photo = new PhotoInformation();
        photo.setImageManagerId((int) time);
        photo.setOriginalAssetUrl(path);
        photo.setPhotoTime(time);
        photo.setPhotoModifiedTime(time + 1);
        photo.setMimeType("image/jpeg");
        photo.setOriginalWidth(4000);
        photo.setOriginalHeight(3000);
        photo.setLocation(location);
        return photo;
    }

    private static List<String> paths(List<AssetUpload> uploads) {
        List<String> paths = new ArrayList<>();
        for (AssetUpload upload : uploads) {
            paths.add(upload.getLocalFilePath());
        }
        return paths;
    }

    @Test
    public void photoSetIsQueuedCaptionedRetriedAndFinished() throws Exception {
        TreeSet<PhotoInformation> photos = new TreeSet<>();
        photos.add(photo("/dcim/b.jpg", 200, null));
        photos.add(photo("/dcim/c.jpg", 300, new Location(38.7, -9.1)));
        photos.add(photo("/dcim/a.jpg", 100, null));
        // Same path and time as the line above; the set holds it once, so three uploads follow.
        photos.add(photo("/dcim/a.jpg", 100, null));

        DatabaseHelper helper = new DatabaseHelper();
        String setId = helper.insertLibraryPhotos("c1", photos);

        // newest photo first, indexes 0 to n-1
        List<AssetUpload> thumbnails = helper.fetchAssetUploads(setId);
        // Ordered by photo time descending: 300, 200, 100.
        assertEquals(Arrays.asList("/dcim/c.jpg", "/dcim/b.jpg", "/dcim/a.jpg"), paths(thumbnails));
        AssetUpload newest = thumbnails.get(0);
        // Thumbnail rows are typed "pt"; their full-size copies below are "pf".
        assertEquals("pt", newest.getUploadType());
        assertEquals("c1", newest.getPostToClusterId());
        assertEquals(Integer.valueOf(4000), newest.getOriginalWidth());
        assertEquals(Long.valueOf(300), newest.getTimeTaken());
        assertTrue(newest.getHasLocation());
        assertEquals(-9.1, newest.getLongitude(), 0.0);
        assertFalse(thumbnails.get(1).getHasLocation());
        assertFalse(newest.getReadyToPost());

        // each caption goes to the photo in its place
        helper.updateAssetUploadsWithComments(setId, Arrays.asList("first", "second", "third"));
        thumbnails = helper.fetchAssetUploads(setId);
        assertEquals("first", thumbnails.get(0).getComment());
        assertEquals("third", thumbnails.get(2).getComment());
        // Captions mark rows ready to post; only the last row is checked here.
        assertTrue(thumbnails.get(2).getReadyToPost());

        // The JSON is written with single quotes and turned into double quotes before parsing; r1
        // has a null target.
        ArrayList<ClusterAsset> assets = ClusterApplication.getInstance().getMapper().readValue(("["
                + "{'id':'r0','uploaderCallback':'/assets/r0','target':{'width':2048,'height':1536},'quality':0.8},"
                + "{'id':'r1','uploaderCallback':'/assets/r1','target':null,'quality':0.8},"
                + "{'id':'r2','uploaderCallback':'/assets/r2','target':{'width':1024,'height':768},'quality':0.5}]").replace('\'', '"'),
                new TypeReference<ArrayList<ClusterAsset>>() {});
        helper.updateAssetUploadWithAssetInformation(thumbnails, assets);
        // A null target is stored as width -1.
        assertEquals(Integer.valueOf(-1), helper.fetchAssetUpload(thumbnails.get(1).getId()).getTargetWidth());

        String fullsizeSetId = helper.createFullSizeUploads(helper.fetchAssetUploads(setId));
        List<AssetUpload> fullsize = helper.fetchAssetUploads(fullsizeSetId);
        assertEquals(Arrays.asList("/dcim/c.jpg", "/dcim/b.jpg", "/dcim/a.jpg"), paths(fullsize));
        assertEquals("pf", fullsize.get(0).getUploadType());
        // Assets are matched to uploads by position, so the third (a.jpg) gets r2 with its 1024
        // width and 0.5 quality.
        assertEquals("r2", fullsize.get(2).getRemoteAssetId());
        assertEquals("/assets/r2", fullsize.get(2).getCallbackUrl());
        assertEquals(Integer.valueOf(1024), fullsize.get(2).getTargetWidth());
        assertEquals(0.5f, fullsize.get(2).getTargetQuality(), 0f);

        // every unfinished full-size upload is retried until it has been tried three times
        assertEquals(3, helper.fetchFullsizeUploadsNeedingRetry().size());
        AssetUpload failing = fullsize.get(0);
        // Three attempts take a row off the retry list: 3 becomes 2.
        for (int attempt = 0; attempt < 3; attempt++) {
            helper.incrementAttempts(failing);
        }
        assertEquals(Integer.valueOf(3), helper.fetchAssetUpload(failing.getId()).getAttempts());
        assertEquals(2, helper.fetchFullsizeUploadsNeedingRetry().size());

        AssetUpload done = fullsize.get(1);
        // A finish time also removes a row, leaving only a.jpg.
        helper.setAssetUploadAsFinished(done);
        assertNotNull(helper.fetchAssetUpload(done.getId()).getFinishTime());
        List<AssetUpload> retry = helper.fetchFullsizeUploadsNeedingRetry();
        assertEquals(1, retry.size());
        assertEquals("/dcim/a.jpg", retry.get(0).getLocalFilePath());

        // Post time stays null until setAssetUploadSetPosted stamps every row of the set.
        assertNull(helper.fetchAssetUploads(setId).get(0).getPostTime());
        helper.setAssetUploadSetPosted(setId);
        for (AssetUpload upload : helper.fetchAssetUploads(setId)) {
            assertNotNull(upload.getPostTime());
        }
    }

    @Test
    public void sharedPhotosAndAVideoTakeTheCaptionsInTheOrderShown() {
        TreeSet<PhotoInformation> photos = new TreeSet<>();
        photos.add(photo("/dcim/a.jpg", 100, null));
        photos.add(photo("/dcim/b.jpg", 200, null));
        VideoInformation video = new VideoInformation();
        video.setVideoData("/dcim/v.mp4");
        DatabaseHelper helper = new DatabaseHelper();
        String setId = helper.insertSharePhotosAndVideo("c1", photos, video);

        // the photos, newest first, then the video, each captioned with its own file's name
        helper.updateAssetUploadsWithComments(setId, Arrays.asList("b.jpg", "a.jpg", "v.mp4"));
        List<AssetUpload> uploads = helper.fetchAssetUploads(setId);
        assertEquals(Arrays.asList("/dcim/b.jpg", "/dcim/a.jpg", "/dcim/v.mp4"), paths(uploads));
        for (AssetUpload upload : uploads) assertEquals(upload.getLocalFilePath(), "/dcim/" + upload.getComment());
    }

    @Test
    @Config(shadows = Uploads.MimeTypeBitmapFactory.class)
    public void aPhotoThatCannotBeReadFailsItsUpload() {
        TreeSet<PhotoInformation> photos = new TreeSet<>();
        photos.add(photo("/dcim/deleted.jpg", 100, null));
        DatabaseHelper helper = new DatabaseHelper();
        AssetUpload upload = helper.fetchAssetUploads(helper.insertLibraryPhotos("c1", photos)).get(0);
        upload.setCallbackUrl("/assets/r0");
        // The task loads the row by id, so the callback URL is saved through the DAO first.
        ClusterApplication.getInstance().getDaoSession().getAssetUploadDao().update(upload);
        // Gives AssetUploadTask a DatabaseHelper bound to this test's application.
        Uploads.reset();

        // the callback records what it is told
        List<String> told = new ArrayList<>();
        // The proxy handler appends each called method's name; run is called directly, so all
        // callbacks happen before the assertion.
        new AssetUploadTask(ClusterApplication.getInstance(), upload.getId(), null, (AssetUploadTask.AssetUploadedCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {AssetUploadTask.AssetUploadedCallback.class}, (proxy, method, args) -> told.add(method.getName()))).run();
        // Preparing is reported first, then the failure, with no success call.
        assertEquals(Arrays.asList("onPrepareProgress", "onUploadFailed"), told);
    }
}
