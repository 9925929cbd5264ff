package com.synetro.android.api;

import com.synetro.android.responses.ContactsResponse;

/** The people the user may invite from the app: a ContactsResponse. */
public class GetContactsRequest extends ApiRequest {

    public GetContactsRequest() {
        super("me/contacts", ContactsResponse.class);
    }
}
