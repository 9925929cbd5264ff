/*
 * Event carrying a posted location: a unique id, a coordinate of the Google Maps LatLng type, an
 * accuracy value and a zoom level, all settable after construction.
 */
package com.synetro.android.events;

import com.google.android.gms.maps.model.LatLng;

public class LocationPostedEvent {

	private String uniqueId;
	private float zoomLevel;
	private LatLng latLng;
	private float accuracy;
	private String assetId;
	
	/**
	 * Assigns through the setters, so the constructor and later updates store values the same way.
	 */
	public LocationPostedEvent(String uniqueId, LatLng latLng, float accuracy, float zoomLevel) {
		super();
		this.setUniqueId(uniqueId);
		this.setLatLng(latLng);
		this.setAccuracy(accuracy);
		this.setZoomLevel(zoomLevel);
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public float getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(float zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public void setLatLng(LatLng latLng) {
		this.latLng = latLng;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

}
