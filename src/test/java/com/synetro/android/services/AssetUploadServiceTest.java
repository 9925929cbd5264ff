package com.synetro.android.services;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.graphics.Bitmap;

import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.ClusterAssetPostCompletedEvent;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.testing.Backend;
import com.synetro.android.testing.Replies;
import com.synetro.android.utils.DatabaseHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The upload queue, as the app fills it and starts the upload service, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssetUploadServiceTest.WorkKeepingJobScheduler.class)
public class AssetUploadServiceTest {

    /** Robolectric's job scheduler, keeping the work enqueued for a job so that the test can run it as Android would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private final List<String> postedTo = new ArrayList<>();

    @Subscribe
    public void onEvent(ClusterAssetPostCompletedEvent event) {
        postedTo.add(event.getClusterId());
    }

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
        WorkKeepingJobScheduler.work.clear();
    }

    /** Runs the service's queued work one item after another on a worker thread, as JobIntentService does. */
    private static void runQueuedWork() {
        AssetUploadService service = Robolectric.buildService(AssetUploadService.class).create().get();
        Thread worker = new Thread(() -> {
            while (!WorkKeepingJobScheduler.work.isEmpty()) service.onHandleWork(WorkKeepingJobScheduler.work.remove(0));
        });
        worker.start();
        Replies.waitFor(() -> !worker.isAlive());
    }

    private static PhotoInformation photoFile(String name, int width, int height) throws Exception {
        File file = new File(ClusterApplication.getInstance().getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoInformation photo = new PhotoInformation();
        photo.setOriginalAssetUrl(file.getPath());
        photo.setOriginalWidth(width);
        photo.setOriginalHeight(height);
        photo.setMimeType("image/jpeg");
        photo.setPhotoTime(System.currentTimeMillis() / 1000);
        return photo;
    }

    @Test
    public void aQueuedPhotoIsUploadedAndPostedWithItsCaption() throws Exception {
        Backend.signUpAndSignIn("Ann", "Lee", "ann@example.com", "secret1");
        String spaceId = "s1";
        ClusterApplication app = ClusterApplication.getInstance();
        EventBus.getDefault().register(this);

        TreeSet<PhotoInformation> photos = new TreeSet<>();
        photos.add(photoFile("beach.jpg", 80, 60));
        String setId = new DatabaseHelper().insertLibraryPhotos(spaceId, photos);
        AssetUploadService.Companion.startUpload(app, setId);
        new DatabaseHelper().updateAssetUploadsWithComments(setId, Collections.singletonList("At the beach"));
        AssetUploadService.Companion.setReadyToPost(app, setId);
        runQueuedWork();
        Replies.waitFor(() -> !postedTo.isEmpty());
        EventBus.getDefault().unregister(this);

        assertEquals(spaceId, postedTo.get(0));
        ClusterPostsResponse listed = (ClusterPostsResponse) Replies.get(
                new GetClusterPostsRequest(spaceId, GetClusterPostsRequest.RequestType.FEED_REQUEST)).result();
        assertEquals(1, listed.getPosts().size());
        ClusterPost post = listed.getPosts().get(0);
        post.decorateWithUserMap(app.getUser(), listed.getUsers());
        assertTrue(post.isPhoto());
        assertTrue(post.isMyPost());
        assertEquals("At the beach", post.getText());
        HttpURLConnection photo = (HttpURLConnection) new URL(post.getImageUrls().getFullsize()).openConnection();
        assertEquals("image/jpeg", photo.getContentType());
        assertTrue(photo.getContentLength() > 0);
    }
}
