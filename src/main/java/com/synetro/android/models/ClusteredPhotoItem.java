/*
 * Wraps a post as an item for map clustering, keeping the post and an optional marker image. The
 * position is fixed in the constructor from the post's location and is not changed later, so
 * setClusterPost does not move the item.
 */
package com.synetro.android.models;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class ClusteredPhotoItem implements ClusterItem {

	private final LatLng position;
	private ClusterPost clusterPost;
	private Bitmap markerBitmap; // may be null

	public ClusteredPhotoItem(ClusterPost post) {
        setClusterPost(post);
		// A post without a location is placed at latitude 0, longitude 0.
		double lat = 0;
        double lng = 0;
        if (post.getLocation() != null) {
            lat = post.getLocation().getLatitude();
            lng = post.getLocation().getLongitude();
        }
		position = new LatLng(lat, lng);
	}

	@Override
	public LatLng getPosition() {
		return position;
	}

    public ClusterPost getClusterPost() {
        return clusterPost;
    }

    public void setClusterPost(ClusterPost clusterPost) {
        this.clusterPost = clusterPost;
    }

    public Bitmap getMarkerBitmap() {
        return markerBitmap;
    }

    public void setMarkerBitmap(Bitmap markerBitmap) {
        this.markerBitmap = markerBitmap;
    }
}
