package com.synetro.android.utils;

import java.util.UUID;

/**
 * Makes the ids the app gives to things before the server knows them, such as upload sets.
 */
public class RandomGenerator {

    public static String generateRandomKey() {
        return UUID.randomUUID().toString();
    }
}
