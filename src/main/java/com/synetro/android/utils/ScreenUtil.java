package com.synetro.android.utils;

import android.content.Context;
import android.util.TypedValue;

public class ScreenUtil {

    /**
     * The height of the theme's action bar in pixels, 0 when the theme names none.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return 0;
        }
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }
}
