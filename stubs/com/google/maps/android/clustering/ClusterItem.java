// Stand-in for android-maps-utils' ClusterItem (it needs the Google Maps classes, which are stand-ins here).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
	LatLng getPosition();
}
