package com.synetro.android.events;

import com.synetro.android.utils.AssetUploadTask;

/**
 * How far the upload of a set for a cluster has come: progress runs from 0 to 1 over the whole set,
 * within the phase of the asset being handled.
 */
public class ClusterAssetPostProgressEvent {

    /** PREPARING: resizing or trimming; WAITING: between assets; UPLOADING: sending the file. */
    public enum UploadPhase {
        PREPARING, WAITING, UPLOADING
    }

    private final String clusterId;
    private final AssetUploadTask.UploadType uploadType;
    private final UploadPhase phase;
    private final double progress;

    public ClusterAssetPostProgressEvent(String clusterId, AssetUploadTask.UploadType uploadType, UploadPhase phase, double progress) {
        this.clusterId = clusterId;
        this.uploadType = uploadType;
        this.phase = phase;
        this.progress = progress;
    }

    public String getClusterId() {
        return clusterId;
    }

    public AssetUploadTask.UploadType getUploadType() {
        return uploadType;
    }

    public UploadPhase getPhase() {
        return phase;
    }

    public double getProgress() {
        return progress;
    }
}
