package com.synetro.android.testing;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.JobIntentService;

import com.synetro.android.application.ClusterApplication;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.services.AssetUploadService;
import com.synetro.android.utils.AssetUploadTask;
import com.synetro.android.utils.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The upload service's queued work, run as Android runs a JobIntentService. A test class that uploads
 * declares {@code @Config(shadows = Uploads.WorkKeepingJobScheduler.class)} and calls {@link #reset()} in @Before;
 * one whose screens read a picked photo's type also declares {@link MimeTypeBitmapFactory}.
 */
public final class Uploads {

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

    /** Robolectric's decodeFile leaves outMimeType unset, which Android fills; its decodeStream fills it. */
    @Implements(BitmapFactory.class)
    public static class MimeTypeBitmapFactory extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
            try (InputStream in = new FileInputStream(path)) {
                return BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                return null;
            }
        }
    }

    private Uploads() {
    }

    public static void reset() {
        WorkKeepingJobScheduler.work.clear();
        // JobIntentService keeps its job scheduler in a static cache: this test's, with this test's shadow.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        // The tasks share one DatabaseHelper, made with the first app object; each test has a new one.
        ReflectionHelpers.setStaticField(AssetUploadTask.class, "helper", new DatabaseHelper());
    }

    /** A photo in the app's files, as the gallery or the camera gives one. */
    public static PhotoInformation photo(String name, long takenAt) throws IOException {
        File file = new File(ClusterApplication.getInstance().getFilesDir(), name + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoInformation photo = new PhotoInformation();
        photo.setOriginalAssetUrl(file.getPath());
        photo.setOriginalWidth(80);
        photo.setOriginalHeight(60);
        photo.setMimeType("image/jpeg");
        photo.setPhotoTime(takenAt);
        return photo;
    }

    /** A photo picked from the library, captioned and queued as ClustersActivity does; the service's work is then run. */
    public static void post(String spaceId, PhotoInformation photo, String caption) {
        TreeSet<PhotoInformation> photos = new TreeSet<>();
        photos.add(photo);
        postSet(new DatabaseHelper().insertLibraryPhotos(spaceId, photos), caption);
    }

    /** An upload set (a photo or a video) captioned and queued as ClustersActivity does; the service's work is then run. */
    public static void postSet(String setId, String caption) {
        ClusterApplication app = ClusterApplication.getInstance();
        AssetUploadService.Companion.startUpload(app, setId);
        new DatabaseHelper().updateAssetUploadsWithComments(setId, Collections.singletonList(caption));
        AssetUploadService.Companion.setReadyToPost(app, setId);
        runQueuedWork();
    }

    /** The service's queued work, one item after another on a worker thread, as JobIntentService runs it. */
    public static void runQueuedWork() {
        AssetUploadService service = Robolectric.buildService(AssetUploadService.class).create().get();
        Thread worker = new Thread(() -> {
            while (!WorkKeepingJobScheduler.work.isEmpty()) {
                ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                        ReflectionHelpers.ClassParameter.from(Intent.class, WorkKeepingJobScheduler.work.remove(0)));
            }
        });
        worker.start();
        Replies.waitFor(() -> !worker.isAlive());
    }
}
