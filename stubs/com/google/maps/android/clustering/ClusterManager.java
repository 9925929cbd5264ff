// Stand-in for android-maps-utils' ClusterManager (it needs the Google Maps classes, which are stand-ins here).
// cluster() groups the items into square cells of CELL_SIZE dp on the screen at the camera's zoom (Web-Mercator, a
// world of 256 dp at zoom 0) and hands the groups to the renderer, which puts their markers on the map; a new zoom
// re-clusters. As the map's marker-click listener it calls the app's cluster or item click listener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMarkerClickListener {

	private static final double CELL_SIZE = 100;

	public interface OnClusterClickListener<T extends ClusterItem> {
		boolean onClusterClick(Cluster<T> cluster);
	}

	public interface OnClusterItemClickListener<T extends ClusterItem> {
		boolean onClusterItemClick(T item);
	}

	private final GoogleMap map;
	private final List<T> items = new ArrayList<>();
	private DefaultClusterRenderer<T> renderer;
	private OnClusterClickListener<T> clusterClickListener;
	private OnClusterItemClickListener<T> clusterItemClickListener;
	private float clusteredZoom = Float.NaN;

	public ClusterManager(Context context, GoogleMap map) {
		this.map = map;
		this.renderer = new DefaultClusterRenderer<>(context, map, this);
	}

	public void setRenderer(DefaultClusterRenderer<T> renderer) {
		this.renderer = renderer;
	}

	public void addItem(T item) {
		items.add(item);
	}

	public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
		clusterClickListener = listener;
	}

	public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
		clusterItemClickListener = listener;
	}

	public void cluster() {
		clusteredZoom = map.getCameraPosition().zoom;
		double cells = 256 * Math.pow(2, clusteredZoom) / CELL_SIZE;
		Map<String, GridCluster<T>> byCell = new LinkedHashMap<>();
		for (T item : items) {
			LatLng position = item.getPosition();
			double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(position.latitude))));
			long column = (long) Math.floor((position.longitude + 180) / 360 * cells);
			long row = (long) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * cells);
			GridCluster<T> cluster = byCell.get(column + "," + row);
			if (cluster == null) {
				cluster = new GridCluster<>();
				byCell.put(column + "," + row, cluster);
			}
			cluster.items.add(item);
		}
		renderer.onClustersChanged(new LinkedHashSet<Cluster<T>>(byCell.values()));
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		if (position.zoom != clusteredZoom) {
			cluster();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Cluster<T> cluster = renderer.getCluster(marker);
		if (cluster != null) {
			return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
		}
		T item = renderer.getClusterItem(marker);
		return item != null && clusterItemClickListener != null && clusterItemClickListener.onClusterItemClick(item);
	}

	/** The items of one cell, placed at their mean position. */
	private static class GridCluster<T extends ClusterItem> implements Cluster<T> {
		private final List<T> items = new ArrayList<>();

		@Override
		public LatLng getPosition() {
			double latitude = 0, longitude = 0;
			for (T item : items) {
				latitude += item.getPosition().latitude;
				longitude += item.getPosition().longitude;
			}
			return new LatLng(latitude / items.size(), longitude / items.size());
		}

		@Override
		public Collection<T> getItems() {
			return items;
		}
	}
}
