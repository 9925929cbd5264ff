// Stand-in for Google Maps' GoogleMap (play-services-maps, not served for android.support; no map renderer here):
// nothing is drawn. The map keeps its markers, camera, settings and listeners; a camera update moves the camera at
// once and tells the camera-change listener on the main thread. The view's size is its SupportMapFragment's view,
// or the display's while that view is not laid out.
// For tests, the input device a user's finger would be: getMarkers() lists the markers on the map and
// clickMarker(marker) does what a tap on one does, calling the marker-click listener the app set.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

	private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	private final SupportMapFragment fragment;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private OnMapLoadedCallback mapLoadedCallback;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	/** Removes every marker from the map. */
	public void clear() {
		markers.clear();
	}

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<>(markers));
	}

	public boolean clickMarker(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public Projection getProjection() {
		return new Projection(cameraPosition, width(), height(), worldSize());
	}

	public void animateCamera(CameraUpdate update) {
		if (update.bounds == null) {
			cameraPosition = new CameraPosition(update.target, clampZoom(update.zoom));
		} else {
			// the box's centre and the largest zoom at which the box fits inside the padded view
			double west = Projection.x(update.bounds.southwest.longitude);
			double east = Projection.x(update.bounds.northeast.longitude);
			double north = Projection.y(update.bounds.northeast.latitude);
			double south = Projection.y(update.bounds.southwest.latitude);
			double fitWidth = Math.max(1, width() - 2 * update.padding) / ((east - west) * worldSize());
			double fitHeight = Math.max(1, height() - 2 * update.padding) / ((south - north) * worldSize());
			float zoom = (float) (Math.log(Math.min(fitWidth, fitHeight)) / Math.log(2));
			LatLng centre = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
			cameraPosition = new CameraPosition(centre, clampZoom(zoom));
		}
		mainHandler.post(() -> {
			if (cameraChangeListener != null) {
				cameraChangeListener.onCameraChange(cameraPosition);
			}
		});
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** Nothing is rendered, so the map counts as loaded: the latest callback set is called once, on the main thread. */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
		mainHandler.post(() -> {
			OnMapLoadedCallback loaded = mapLoadedCallback;
			mapLoadedCallback = null;
			if (loaded != null) {
				loaded.onMapLoaded();
			}
		});
	}

	private static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	private int width() {
		View view = fragment.getView();
		return view != null && view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
	}

	private int height() {
		View view = fragment.getView();
		return view != null && view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
	}

	/** The world's width in pixels at zoom 0: 256 dp. */
	private double worldSize() {
		return 256 * metrics().density;
	}

	private DisplayMetrics metrics() {
		View view = fragment.getView();
		return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
	}
}
