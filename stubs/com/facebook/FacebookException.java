package com.facebook;

/** Stands in for Facebook login's error (Facebook can't be reached here). */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
