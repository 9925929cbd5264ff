/*
 * Loads each asset font once, then returns it from a static map keyed by asset path and shared by
 * all callers. A null result is not cached, so that path is loaded again on the next call.
 */
package com.synetro.android.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontManager {

    static Map<String, Typeface> typefaceAssets = new HashMap<String, Typeface>();

    public static Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = typefaceAssets.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            if (typeface != null) {
                typefaceAssets.put(assetPath, typeface);
            }
        }
        return typeface;
    }
}
