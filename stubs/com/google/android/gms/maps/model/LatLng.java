// Stand-in for Google Maps' LatLng (play-services-maps, not served for android.support): a point in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	/** Latitude is clamped to [-90, 90], longitude wrapped into [-180, 180). */
	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90, Math.min(90, latitude));
		this.longitude = longitude >= -180 && longitude < 180
				? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
	}
}
