/*
 * Static helpers that set one visibility, image alpha or background on views. The boolean form of
 * setVisibility maps false to GONE rather than INVISIBLE, so a hidden view also gives up its
 * layout space.
 */
package com.synetro.android.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class ViewUtils {

    /**
     * VISIBLE when visible, else GONE.
     */
    public static void setVisibility(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies the same raw visibility constant to each view in argument order; an empty argument
     * list does nothing.
     */
    public static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    /**
     * alpha runs from 0 (transparent) to 255 (opaque).
     */
    public static void setImageAlpha(int alpha, ImageView... imageViews) {
        for (ImageView imageView : imageViews) {
            imageView.setImageAlpha(alpha);
        }
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
