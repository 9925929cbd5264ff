package com.synetro.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.synetro.android.models.ImageResizeResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Shrinks photos for upload: the file is decoded at the coarsest power-of-two scale that still
 * covers the target, scaled to fit the target and turned upright as its EXIF orientation says;
 * the EXIF tags worth keeping come along, to be copied onto the written file.
 */
public class ImageResizer {

    /** Copied onto the resized file. The orientation is not: the pixels are turned upright. */
    private static final String[] KEPT_EXIF_TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP};

    /** Fits the photo within targetWidth x targetHeight, never enlarging it; a target of 0 or less keeps its size. Null when it can't be read. */
    public static ImageResizeResult resizeUrlFullsize(String path, int targetWidth, int targetHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        int degrees = degrees(checkRotation(path));
        boolean sideways = degrees % 180 != 0;
        int width = sideways ? bounds.outHeight : bounds.outWidth;
        int height = sideways ? bounds.outWidth : bounds.outHeight;
        double scale = targetWidth > 0 && targetHeight > 0
                ? Math.min(1, Math.min(targetWidth / (double) width, targetHeight / (double) height)) : 1;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (options.inSampleSize * 2 * scale <= 1) options.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) return null;

        Matrix matrix = new Matrix();
        float decodedScale = (float) (scale * width / (sideways ? decoded.getHeight() : decoded.getWidth()));
        matrix.postScale(decodedScale, decodedScale);
        matrix.postRotate(degrees);
        Bitmap resized = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        return new ImageResizeResult(resized, keptExifData(path));
    }

    /**
     * The upload thumbnail of a picked photo. The media store's own thumbnails (by imageManagerId)
     * are smaller than the 640 pixels asked for, so the photo's file is read.
     */
    public static ImageResizeResult resizeIdThumbnail(Context context, int imageManagerId, String path, int maxWidth, int maxHeight) {
        return resizeUrlFullsize(path, maxWidth, maxHeight);
    }

    /** The file's EXIF orientation (an ExifInterface.ORIENTATION_ value); normal when it has none or can't be read. */
    public static int checkRotation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    private static int degrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    private static Map<String, String> keptExifData(String path) {
        Map<String, String> kept = new HashMap<>();
        try {
            ExifInterface exif = new ExifInterface(path);
            for (String tag : KEPT_EXIF_TAGS) {
                String value = exif.getAttribute(tag);
                if (value != null) kept.put(tag, value);
            }
        } catch (IOException e) {
            return null;
        }
        return kept.isEmpty() ? null : kept;
    }
}
