// Stand-in for Google Maps' Marker (play-services-maps, not served for android.support): a marker kept by the
// map it was added to; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

	private final LatLng position;
	private final BitmapDescriptor icon;
	private final Collection<Marker> shownOn;

	/** Made by GoogleMap.addMarker; shownOn is the map's list of markers. */
	public Marker(MarkerOptions options, Collection<Marker> shownOn) {
		this.position = options.getPosition();
		this.icon = options.getIcon();
		this.shownOn = shownOn;
	}

	public LatLng getPosition() {
		return position;
	}

	/** The image the marker was added with, or null for the default pin. */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void remove() {
		shownOn.remove(this);
	}
}
