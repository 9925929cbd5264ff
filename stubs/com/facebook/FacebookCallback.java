package com.facebook;

/** Stands in for Facebook login's result callback (Facebook can't be reached here). */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
