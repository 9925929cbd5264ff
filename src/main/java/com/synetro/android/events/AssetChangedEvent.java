package com.synetro.android.events;

/**
 * A posted asset changed on the server, so the post that shows it is fetched again.
 */
public class AssetChangedEvent {

    private String assetId;

    public AssetChangedEvent(String assetId) {
        this.assetId = assetId;
    }

    public String getAssetId() {
        return assetId;
    }
}
