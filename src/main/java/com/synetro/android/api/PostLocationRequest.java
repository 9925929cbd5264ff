package com.synetro.android.api;

import com.google.android.gms.maps.model.LatLng;

/** Posts a place to a space: its name, where it is and how far around it (metres). */
public class PostLocationRequest extends ApiRequest {

    public PostLocationRequest(String clusterId, String name, LatLng latLng, float accuracy) {
        super("spaces/" + clusterId + "/locations", null);
        param("name", name);
        param("latitude", latLng.latitude);
        param("longitude", latLng.longitude);
        param("accuracy", accuracy);
    }
}
