package com.synetro.android.api;

/** Stops pushes to this device's token. */
public class UnregisterPushNotificationsRequest extends ApiRequest {

    public UnregisterPushNotificationsRequest(String token) {
        super("me/push-tokens/delete", null);
        param("token", token);
    }
}
