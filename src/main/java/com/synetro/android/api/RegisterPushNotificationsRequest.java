package com.synetro.android.api;

/** Registers this device's push token for the signed-in user. */
public class RegisterPushNotificationsRequest extends ApiRequest {

    public RegisterPushNotificationsRequest(String token) {
        super("me/push-tokens", null);
        param("token", token);
    }
}
