package com.synetro.android.testing;

import android.os.Looper;

import com.synetro.android.api.ApiRequest;
import com.synetro.android.responses.ApiResponse;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Waiting for the backend's replies, which come on the main looper (paused under Robolectric). */
public final class Replies {

    private static final long TIMEOUT_MS = 20000;

    /** What a request's listener heard. */
    public static final class Reply implements ApiRequest.ApiResponseListener {
        public boolean done;
        public boolean succeeded;
        /** Null when the request failed without a reply. */
        public ApiResponse response;

        @Override
        public void onSuccess(ApiResponse response) {
            this.response = response;
            succeeded = done = true;
        }

        @Override
        public void onFailure(ApiResponse response) {
            this.response = response;
            done = true;
        }

        public Object result() {
            return response.getDeserializedResult();
        }
    }

    private Replies() {
    }

    public static Reply get(ApiRequest request) {
        Reply reply = new Reply();
        request.get(reply);
        waitFor(() -> reply.done);
        return reply;
    }

    public static Reply post(ApiRequest request) {
        Reply reply = new Reply();
        request.post(reply);
        waitFor(() -> reply.done);
        return reply;
    }

    /**
     * Runs the main looper, its clock going with the real one, until the condition holds (the backend's
     * replies arrive, delayed work and animations run); fails after a timeout.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting on the main looper");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
