package com.synetro.android.api;

import com.synetro.android.daos.AssetUpload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Posts an uploaded set of photos or videos to a space, each with its caption. */
public class PostAssetsRequest extends ApiRequest {

    public PostAssetsRequest(String clusterId, List<AssetUpload> uploads) {
        super("spaces/" + clusterId + "/posts", null);
        List<Map<String, Object>> assets = new ArrayList<>();
        for (AssetUpload upload : uploads) {
            Map<String, Object> asset = new LinkedHashMap<>();
            asset.put("id", upload.getRemoteAssetId());
            asset.put("caption", upload.getComment());
            assets.add(asset);
        }
        param("assets", assets);
    }
}
