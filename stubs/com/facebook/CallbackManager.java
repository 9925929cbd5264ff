package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Facebook login's callback manager (Facebook can't be reached here): the activity hands it
 * every onActivityResult, and it passes each result on to what was registered for its request code.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new Registry();
        }
    }

    /** The stand-in's manager: LoginManager.registerCallback puts its handler here. */
    final class Registry implements CallbackManager {
        public final Map<Integer, CallbackManager> handlers = new HashMap<>();

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            CallbackManager handler = handlers.get(requestCode);
            return handler != null && handler.onActivityResult(requestCode, resultCode, data);
        }
    }
}
