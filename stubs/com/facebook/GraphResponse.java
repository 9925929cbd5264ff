package com.facebook;

/** Stands in for a Graph API reply (Facebook can't be reached here): the HTTP status and body the backend replacement gave. */
public class GraphResponse {

    private final int status;
    private final String body;

    GraphResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + status + ", body: " + body + "}";
    }
}
