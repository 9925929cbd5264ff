package com.synetro.android.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.CreateAssetsRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.api.PostAssetsRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.daos.AssetUpload;
import com.synetro.android.daos.AssetUploadDao;
import com.synetro.android.events.ClusterAssetPostCompletedEvent;
import com.synetro.android.events.ClusterAssetPostFailedEvent;
import com.synetro.android.events.ClusterAssetPostProgressEvent;
import com.synetro.android.models.ClusterAsset;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.utils.AssetUploadTask;
import com.synetro.android.utils.DatabaseHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Works through the upload queue that DatabaseHelper keeps, on the upload service's thread, one
 * upload at a time: the server reserves an asset for each upload of a set (its id and the URL the
 * file goes to), an AssetUploadTask prepares and sends each file (a failed one is tried again, up
 * to three attempts in all), and once every file of the set is up and its captions are in
 * (readyToPost), the set is posted to its space. Photos picked from the library go up as
 * thumbnails first; their full-size files follow once the set is posted. The screens hear of it,
 * on the main thread, through ClusterAssetPostProgressEvent, ClusterAssetPostCompletedEvent and
 * ClusterAssetPostFailedEvent.
 */
public class AssetUploader implements AssetUploadTask.AssetUploadedCallback {

    private static final String TAG = "AssetUploader";
    private static final int MAX_ATTEMPTS = 3;

    private final Context context;
    private final DatabaseHelper helper = new DatabaseHelper();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    // The upload being sent: its set's space, its place in the set, and how its task ended.
    private String clusterId;
    private AssetUploadTask.UploadType uploadType;
    private int uploadsDone;
    private int uploadsInSet;
    private int lastPercent;
    private ClusterAssetPostProgressEvent.UploadPhase lastPhase;
    private CountDownLatch taskEnded;
    private volatile boolean taskSucceeded;
    private volatile String failureTitle;
    private volatile String failureMessage;

    public AssetUploader(Context context) {
        this.context = context;
    }

    /**
     * Goes on with what a stop cut short (a force stop or a reboot drops the work the job scheduler
     * held): the sets whose captions are in but that were not posted, then the full-size photos
     * whose upload failed or was cut short.
     */
    public void maybeRestartUnfinishedFullsizeUploads() {
        Set<String> unposted = new LinkedHashSet<>();
        for (AssetUpload upload : ClusterApplication.getInstance().getDaoSession().getAssetUploadDao().queryBuilder()
                .where(AssetUploadDao.Properties.ReadyToPost.eq(true), AssetUploadDao.Properties.PostTime.isNull()).list()) {
            unposted.add(upload.getUploadSetId());
        }
        for (String setId : unposted) startUploadsForSet(setId);
        upload(helper.fetchFullsizeUploadsNeedingRetry());
    }

    public void startUploadsForSet(String setId) {
        if (setId == null) return;
        List<AssetUpload> uploads = helper.fetchAssetUploads(setId);
        if (uploads.isEmpty()) return;
        String clusterId = uploads.get(0).getPostToClusterId();
        if (!reserveAssets(uploads)) {
            postEvent(new ClusterAssetPostFailedEvent(clusterId, "", "", 0, 0, 0, 0));
        } else if (upload(uploads)) {
            maybePost(setId);
        }
    }

    /** The captions are in: the set is posted now if its files are up, else when they are. */
    public void setUploadSetReadyToPost(String setId) {
        if (setId != null) maybePost(setId);
    }

    private boolean reserveAssets(List<AssetUpload> uploads) {
        List<AssetUpload> unreserved = new ArrayList<>();
        for (AssetUpload upload : uploads) {
            if (upload.getCallbackUrl() == null) unreserved.add(upload);
        }
        if (unreserved.isEmpty()) return true;
        ApiResponse reply = send(new CreateAssetsRequest(unreserved));
        if (reply == null) return false;
        ClusterAsset[] assets = (ClusterAsset[]) reply.getDeserializedResult();
        helper.updateAssetUploadWithAssetInformation(unreserved, new ArrayList<>(Arrays.asList(assets)));
        return true;
    }

    /** Sends each unfinished upload; true when all of them are up. */
    private boolean upload(List<AssetUpload> uploads) {
        uploadsInSet = uploads.size();
        uploadsDone = 0;
        lastPercent = -1;
        boolean allUp = true;
        for (AssetUpload upload : uploads) {
            clusterId = upload.getPostToClusterId();
            uploadType = AssetUploadTask.UploadType.fromString(upload.getUploadType());
            failureTitle = "";
            failureMessage = "";
            // Each run counts an attempt in the row too; counted here as well, the loop ends even if a run fails before that.
            for (int attempt = upload.getAttempts(); attempt < MAX_ATTEMPTS && upload.getFinishTime() == null; attempt++) {
                progress(ClusterAssetPostProgressEvent.UploadPhase.WAITING, 0);
                if (runTask(upload)) {
                    helper.setAssetUploadAsFinished(upload);
                }
                upload = helper.fetchAssetUpload(upload.getId());
            }
            if (upload.getFinishTime() == null) {
                allUp = false;
                if (clusterId != null) {
                    boolean video = uploadType == AssetUploadTask.UploadType.VIDEO;
                    postEvent(new ClusterAssetPostFailedEvent(clusterId, failureTitle, failureMessage,
                            video ? upload.getOriginalWidth() : 0, video ? upload.getOriginalHeight() : 0,
                            video ? upload.getTargetWidth() : 0, video ? upload.getTargetHeight() : 0));
                }
            }
            uploadsDone++;
        }
        return allUp;
    }

    private boolean runTask(AssetUpload upload) {
        taskEnded = new CountDownLatch(1);
        taskSucceeded = false;
        try {
            new AssetUploadTask(context, upload.getId(), NewApiRequest.getInstance().getApiService(), this).run();
            taskEnded.await();
        } catch (RuntimeException e) {
            Log.w(TAG, "Upload " + upload.getId() + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return taskSucceeded;
    }

    /** Posts the set to its space once every file is up and every caption in; then sends the full-size photos. */
    private void maybePost(String setId) {
        List<AssetUpload> uploads = helper.fetchAssetUploads(setId);
        if (uploads.isEmpty()) return;
        AssetUpload first = uploads.get(0);
        String clusterId = first.getPostToClusterId();
        if (clusterId == null || first.getPostTime() != null) return;
        for (AssetUpload upload : uploads) {
            if (upload.getFinishTime() == null || !Boolean.TRUE.equals(upload.getReadyToPost())) return;
        }
        if (send(new PostAssetsRequest(clusterId, uploads)) == null) {
            postEvent(new ClusterAssetPostFailedEvent(clusterId, "", "", 0, 0, 0, 0));
            return;
        }
        helper.setAssetUploadSetPosted(setId);
        postEvent(new ClusterAssetPostCompletedEvent(clusterId));
        if (AssetUploadTask.UploadType.PHOTO_THUMBNAIL.toString().equals(first.getUploadType())) {
            upload(helper.fetchAssetUploads(helper.createFullSizeUploads(uploads)));
        }
    }

    /** Sends a request and waits for its reply, which comes on the main thread; null when it failed. */
    private ApiResponse send(ApiRequest request) {
        final CountDownLatch replied = new CountDownLatch(1);
        final ApiResponse[] success = new ApiResponse[1];
        request.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                success[0] = response;
                replied.countDown();
            }

            @Override
            public void onFailure(ApiResponse response) {
                replied.countDown();
            }
        });
        try {
            replied.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return success[0];
    }

    /** The set's progress: the uploads done, and this one's share of its phase. Sent at each whole percent or new phase. */
    private synchronized void progress(ClusterAssetPostProgressEvent.UploadPhase phase, double uploadProgress) {
        double setProgress = (uploadsDone + uploadProgress) / uploadsInSet;
        int percent = (int) (100 * setProgress);
        if (percent == lastPercent && phase == lastPhase) return;
        lastPercent = percent;
        lastPhase = phase;
        postEvent(new ClusterAssetPostProgressEvent(clusterId, uploadType, phase, setProgress));
    }

    private void postEvent(final Object event) {
        mainThread.post(() -> EventBus.getDefault().post(event));
    }

    @Override
    public void onUploadSuccess(AssetUploadTask task) {
        taskSucceeded = true;
        taskEnded.countDown();
    }

    @Override
    public void onUploadFailed(AssetUploadTask task) {
        taskEnded.countDown();
    }

    @Override
    public void onUploadProgress(AssetUploadTask task, double progress) {
        progress(ClusterAssetPostProgressEvent.UploadPhase.UPLOADING, progress);
    }

    @Override
    public void onPrepareProgress(AssetUploadTask task, double progress) {
        progress(ClusterAssetPostProgressEvent.UploadPhase.PREPARING, progress);
    }

    @Override
    public void onPrepareFailed(AssetUploadTask task, String humanReadableError, String fullError, int videoLength, int fileSize) {
        failureTitle = humanReadableError;
        failureMessage = fullError;
        taskEnded.countDown();
    }
}
