// Stand-in for Play services' ApiException (no Play services here): a call that failed, with why.
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
