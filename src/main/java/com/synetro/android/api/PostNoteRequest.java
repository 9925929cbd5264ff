package com.synetro.android.api;

/** Posts a note to a space. */
public class PostNoteRequest extends ApiRequest {

    public PostNoteRequest(String clusterId, String note) {
        super("spaces/" + clusterId + "/notes", null);
        param("text", note);
    }
}
