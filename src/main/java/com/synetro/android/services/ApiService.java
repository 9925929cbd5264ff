package com.synetro.android.services;

import com.synetro.android.responses.UploadAssetResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/** The backend's upload endpoint, reached through NewApiRequest.getInstance().getApiService(). */
public interface ApiService {

    /** Sends the file as the body; callbackUrl is the one the backend gave the asset when it was reserved. */
    @POST("/uploads")
    void uploadAsset(@Body TypedFile file, @Query("callbackUrl") String callbackUrl, Callback<UploadAssetResponse> callback);
}
