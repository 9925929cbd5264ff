package com.synetro.android.models;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * A resized photo ready to be written out, with the EXIF tags of the original to copy onto the
 * new file (null when the original had none).
 */
public class ImageResizeResult {

    private final Bitmap bitmap;
    private final Map<String, String> originalExifData;

    public ImageResizeResult(Bitmap bitmap, Map<String, String> originalExifData) {
        this.bitmap = bitmap;
        this.originalExifData = originalExifData;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Map<String, String> getOriginalExifData() {
        return originalExifData;
    }
}
