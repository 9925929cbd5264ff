// Stand-in for Google Maps' Projection (play-services-maps, not served for android.support): the visible region
// worked out from the camera and the view's size with Web-Mercator arithmetic (a world of 256 dp at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private final VisibleRegion visibleRegion;

	/** width, height: the view's size in pixels; worldSize: the world's width in pixels at zoom 0. */
	Projection(CameraPosition camera, int width, int height, double worldSize) {
		double scale = worldSize * Math.pow(2, camera.zoom);
		double x = x(camera.target.longitude), y = y(camera.target.latitude);
		double halfWidth = width / 2.0 / scale, halfHeight = height / 2.0 / scale;
		visibleRegion = new VisibleRegion(new LatLngBounds(
				new LatLng(latitude(y + halfHeight), longitude(x - halfWidth)),
				new LatLng(latitude(y - halfHeight), longitude(x + halfWidth))));
	}

	public VisibleRegion getVisibleRegion() {
		return visibleRegion;
	}

	/** Longitude to the world's x, 0 (west) to 1 (east). */
	static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Latitude to the world's y, 0 (north) to 1 (south). */
	static double y(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double longitude(double x) {
		return x * 360 - 180;
	}

	static double latitude(double y) {
		y = Math.max(0, Math.min(1, y));
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}
}
