/*
 * Fetches a URL's raw bytes with a Volley GET request on the application's shared request queue
 * and gives them to the listener passed at construction. The request subclass does its work in
 * parseNetworkResponse, so the listener runs there, before Volley's delivery step; deliverResponse
 * is left empty, so nothing else is handed on.
 */
package com.synetro.android.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.synetro.android.application.ClusterApplication;

/**
 * Downloads the bytes of an animated GIF. The listener is called on the network thread, so callers
 * switch to the UI thread themselves.
 */
public class GifDownloader {

    public interface GifDownloadListener {
        void onGifDownloaded(byte[] gifData);
    }

    private final String url;
    private final GifDownloadListener listener;

    public GifDownloader(String url, GifDownloadListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void downloadGif() {
        // A failed request is only logged together with its URL; the listener is not called in
        // that case.
        Request<byte[]> request = new Request<byte[]>(Request.Method.GET, url,
                error -> L.e("downloadGif failed", url, error)) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                listener.onGifDownloaded(response.data);
                // The success result carries the parsed cache headers, so Volley can store the
                // bytes under its usual caching rules.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] response) {
            }
        };
        ClusterApplication.getInstance().getRequestQueue().add(request);
    }
}
