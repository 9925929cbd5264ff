package com.synetro.android.api;

/** Turns the user's alerts for a space on (receiveAlerts true) or off. */
public class MuteClusterRequest extends ApiRequest {

    public MuteClusterRequest(String clusterId, boolean receiveAlerts) {
        super("spaces/" + clusterId + "/alerts", null);
        param("receiveAlerts", receiveAlerts);
    }
}
