// Stand-in for android-maps-utils' DefaultClusterRenderer (it needs the Google Maps classes, which are stand-ins
// here): draws nothing. For each group ClusterManager.cluster() hands it, it adds a marker to the map, one for a
// group of several items (onBeforeClusterRendered) and one for a lone item (onBeforeClusterItemRendered), after
// removing the markers it added before; it knows which cluster or item each of its markers shows.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {

	private final GoogleMap map;
	private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
	private final Map<Marker, T> itemMarkers = new HashMap<>();

	public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
		this.map = map;
	}

	public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
		for (Marker marker : clusterMarkers.keySet()) {
			marker.remove();
		}
		for (Marker marker : itemMarkers.keySet()) {
			marker.remove();
		}
		clusterMarkers.clear();
		itemMarkers.clear();
		for (Cluster<T> cluster : clusters) {
			if (cluster.getItems().size() > 1) {
				MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
				onBeforeClusterRendered(cluster, options);
				clusterMarkers.put(map.addMarker(options), cluster);
			} else {
				for (T item : cluster.getItems()) {
					MarkerOptions options = new MarkerOptions().position(item.getPosition());
					onBeforeClusterItemRendered(item, options);
					itemMarkers.put(map.addMarker(options), item);
				}
			}
		}
	}

	/** The cluster a marker of this renderer shows, or null. */
	public Cluster<T> getCluster(Marker marker) {
		return clusterMarkers.get(marker);
	}

	/** The lone item a marker of this renderer shows, or null. */
	public T getClusterItem(Marker marker) {
		return itemMarkers.get(marker);
	}

	protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
	}

	protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
	}
}
