/*
 * Each request goes from its factory method to executeAsync, which calls SignInStandIn.fetch on a
 * new thread and hands the parsed reply to the one callback that factory set.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

import server.SignInStandIn;

/**
 * Stands in for Facebook's Graph API requests (Facebook can't be reached here): "me" and "my friends" are
 * answered by the backend replacement's Facebook stand-in from the identities it knows (see
 * server.SignInServicesApi). The callback runs on the main thread; on failure it gets null.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String path;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String path, GraphJSONObjectCallback objectCallback, GraphJSONArrayCallback arrayCallback) {
        this.accessToken = accessToken;
        this.path = path;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "stub/facebook/me", callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "stub/facebook/friends", null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing, unlike the Facebook SDK, whose executeAsync returns a
     * GraphRequestAsyncTask.
     */
    public void executeAsync() {
        new Thread(() -> {
            JSONObject json = null;
            GraphResponse response;
            try {
                String query = "?access_token=" + URLEncoder.encode(accessToken.getToken(), "UTF-8");
                for (String key : parameters.keySet()) {
                    query += "&" + key + "=" + URLEncoder.encode(parameters.getString(key), "UTF-8");
                }
                String[] reply = SignInStandIn.fetch(path + query, null);
                response = new GraphResponse(Integer.parseInt(reply[0]), reply[1]);
                if (reply[0].equals("200")) json = new JSONObject(reply[1]);
            } catch (IOException | JSONException e) {
                response = new GraphResponse(0, e.toString());
            }
            final JSONObject result = json;
            final GraphResponse graphResponse = response;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (objectCallback != null) {
                    objectCallback.onCompleted(result, graphResponse);
                } else {
                    arrayCallback.onCompleted(result == null ? null : result.optJSONArray("data"), graphResponse);
                }
            });
        }).start();
    }
}
