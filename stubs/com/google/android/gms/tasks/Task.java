package com.google.android.gms.tasks;

/**
 * Stands in for Play services' Task, as the Google sign-in stand-in returns it (Play services can't be
 * had here): a finished task, with its result or the exception it failed with.
 */
public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** The result; the failure is thrown when it is of the given type, else wrapped. */
    public <X extends Throwable> TResult getResult(Class<X> failureType) throws X {
        if (exception == null) {
            return result;
        }
        if (failureType.isInstance(exception)) {
            throw failureType.cast(exception);
        }
        throw new IllegalStateException(exception);
    }
}
