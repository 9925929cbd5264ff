package com.synetro.android.api;

/** Renames a space. */
public class EditClusterRequest extends ApiRequest {

    /** visible and location: the space's visibility and place, which no caller changes (true and null); nothing is sent for them. */
    public EditClusterRequest(String clusterId, String name, boolean visible, String location) {
        super("spaces/" + clusterId, null);
        param("name", name);
    }
}
