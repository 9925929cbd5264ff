/*
 * Holds one lazily built Retrofit ApiService for the whole app. getInstance hands out the single
 * holder, and getApiService builds the service on its first call and returns that same object
 * after. The service reads the base URL from ApiRequest and the token from authToken as each
 * request goes out, so setAuthToken takes effect without rebuilding it.
 */
package com.synetro.android.api;

import com.synetro.android.services.ApiService;

import retrofit.Endpoint;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * The backend's Retrofit side, which ApiService (uploads) goes through: the same base URL as ApiRequest
 * and the same access token, set on sign-in and cleared on logout.
 */
public class NewApiRequest {

    private static NewApiRequest instance;

    private String authToken;
    private ApiService apiService;

    public static synchronized NewApiRequest getInstance() {
        if (instance == null) {
            instance = new NewApiRequest();
        }
        return instance;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public synchronized ApiService getApiService() {
        if (apiService == null) {
            apiService = new RestAdapter.Builder()
                    .setEndpoint(new Endpoint() {
                        @Override
                        public String getUrl() {
                            String url = ApiRequest.getBaseUrl();
                            // One trailing slash is cut, so that a base of "api/" becomes "api"
                            // and joined paths don't get two slashes.
                            return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
                        }

                        @Override
                        public String getName() {
                            return "backend";
                        }
                    })
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            // With no token set, a request goes out without an Authorization
                            // header, rather than with "Bearer null".
                            if (authToken != null) {
                                request.addHeader("Authorization", "Bearer " + authToken);
                            }
                        }
                    })
                    .build()
                    .create(ApiService.class);
        }
        return apiService;
    }
}
