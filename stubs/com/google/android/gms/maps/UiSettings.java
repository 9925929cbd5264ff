// Stand-in for Google Maps' UiSettings (play-services-maps, not served for android.support): kept, nothing drawn.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean zoomControlsEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
