package com.synetro.android.responses;

/**
 * The body of ApiService.uploadAsset's reply. Nothing is read from it: a success is enough.
 */
public class UploadAssetResponse {
}
