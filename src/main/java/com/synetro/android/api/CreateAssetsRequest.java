package com.synetro.android.api;

import com.synetro.android.daos.AssetUpload;
import com.synetro.android.models.ClusterAsset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reserves an asset on the server for each queued upload, in order: a ClusterAsset[] with each one's
 * id, the URL its file goes to and the size it is sent at.
 */
public class CreateAssetsRequest extends ApiRequest {

    public CreateAssetsRequest(List<AssetUpload> uploads) {
        super("assets", ClusterAsset[].class);
        List<Map<String, Object>> assets = new ArrayList<>();
        for (AssetUpload upload : uploads) {
            Map<String, Object> asset = new LinkedHashMap<>();
            asset.put("type", upload.getUploadType());
            asset.put("width", upload.getOriginalWidth());
            asset.put("height", upload.getOriginalHeight());
            asset.put("timeTaken", upload.getTimeTaken());
            if (Boolean.TRUE.equals(upload.getHasLocation())) {
                asset.put("latitude", upload.getLatitude());
                asset.put("longitude", upload.getLongitude());
            }
            assets.add(asset);
        }
        param("assets", assets);
    }
}
