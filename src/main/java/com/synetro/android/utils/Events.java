/*
 * Each of the three methods reports one named event: it puts its string arguments into a new map
 * under fixed property names and hands the event name and that map to the application instance's
 * trackEvent. A map is built per call and kept nowhere, so the methods hold no state and need no
 * particular order.
 */
package com.synetro.android.utils;

import com.synetro.android.application.ClusterApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Named events for problems worth knowing about, tracked through ClusterApplication.trackEvent.
 */
public class Events {

    public static void trackCameraProblem(String problem) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Problem", problem);
        ClusterApplication.getInstance().trackEvent("Camera Problem", properties);
    }

    /**
     * Both the status code and the response body travel as strings, under separate properties of
     * the same event.
     */
    public static void trackLogoutFails(String responseCode, String response) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Response Code", responseCode);
        properties.put("Response", response);
        ClusterApplication.getInstance().trackEvent("Logout Fails", properties);
    }

    public static void trackUploadVideoProblem(String problem, String details) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Problem", problem);
        properties.put("Details", details);
        ClusterApplication.getInstance().trackEvent("Upload Problem", properties);
    }
}
