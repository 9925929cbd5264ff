package com.synetro.android.api;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.synetro.android.BuildConfig;
import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.UpdateApplicationEvent;
import com.synetro.android.responses.ApiResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * A call to the backend: a path under its base URL, the parameters (a query for get, a JSON body for
 * post) and the response class its reply is read into. The request goes through the app's Volley queue
 * with the access token and the app's version code; the listener hears on the main thread, after the caller
 * has returned. A reply that marks this version too old (an Update-Url header) keeps that URL in the
 * update_url preference and posts UpdateApplicationEvent, which ClustersActivity answers with its prompt.
 */
public abstract class ApiRequest {

    private static final String TAG = "ApiRequest";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public interface ApiResponseListener {
        void onSuccess(ApiResponse response);

        /** The response carries the HTTP status and the body, read like a success when it can be; null when no reply came. */
        void onFailure(ApiResponse response);
    }

    private static String oauthToken;
    private static String baseUrl;

    private final String path;
    private final Class<?> resultClass;
    private final Map<String, Object> params = new LinkedHashMap<>();

    /** resultClass: what getDeserializedResult() holds; null when callers read nothing. */
    protected ApiRequest(String path, Class<?> resultClass) {
        this.path = path;
        this.resultClass = resultClass;
    }

    public static void setOauthToken(String token) {
        oauthToken = token;
    }

    /** The backend's root, ending in "/": the api_base_url setting, read once, unless a test set another. */
    public static String getBaseUrl() {
        if (baseUrl == null) {
            baseUrl = ClusterApplication.getInstance().getString(R.string.api_base_url);
        }
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /** Adds a parameter; a null value is left out. */
    protected void param(String name, Object value) {
        if (value != null) {
            params.put(name, value);
        }
    }

    public void get(ApiResponseListener listener) {
        send(Request.Method.GET, listener);
    }

    public void post(ApiResponseListener listener) {
        send(Request.Method.POST, listener);
    }

    private void send(int method, final ApiResponseListener listener) {
        String url = getBaseUrl() + path;
        String body = null;
        try {
            if (method == Request.Method.GET) {
                url += query();
            } else {
                body = ClusterApplication.getInstance().getMapper().writeValueAsString(params);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        JsonRequest<NetworkResponse> request = new JsonRequest<NetworkResponse>(method, url, body,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        listener.onSuccess(toApiResponse(response));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onFailure(error.networkResponse == null ? null : toApiResponse(error.networkResponse));
                    }
                }) {
            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("App-Version", String.valueOf(BuildConfig.VERSION_CODE));
                if (oauthToken != null) {
                    headers.put("Authorization", "Bearer " + oauthToken);
                }
                return headers;
            }
        };
        request.setShouldCache(false);
        // Sent once: a retried post could do its work twice.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        ClusterApplication.getInstance().getRequestQueue().add(request);
    }

    private String query() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return query.toString();
    }

    private ApiResponse toApiResponse(NetworkResponse response) {
        String updateUrl = response.headers == null ? null : response.headers.get("Update-Url");
        if (updateUrl != null) {
            ClusterApplication.getInstance().getApplicationPreferences().edit().putString("update_url", updateUrl).apply();
            EventBus.getDefault().post(new UpdateApplicationEvent());
        }
        String body = response.data == null ? "" : new String(response.data, UTF_8);
        Object result = null;
        if (resultClass != null && !body.isEmpty()) {
            try {
                result = ClusterApplication.getInstance().getMapper().readValue(body, resultClass);
            } catch (IOException e) {
                Log.w(TAG, "Unreadable reply to " + path + ": " + body, e);
            }
        }
        return new ApiResponse(body, result, response.statusCode);
    }
}
