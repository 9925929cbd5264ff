package com.synetro.android.api;

import java.util.ArrayList;

/** Sets what every member of a space may do: the values of ClusterDetailResponse.ClusterPermissionSettings. */
public class EditClusterPermissionSettingsRequest extends ApiRequest {

    public EditClusterPermissionSettingsRequest(String clusterId, ArrayList<String> permissionSettings) {
        super("spaces/" + clusterId + "/permission-settings", null);
        param("permissionSettings", permissionSettings);
    }
}
