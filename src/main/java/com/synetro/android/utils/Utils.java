package com.synetro.android.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the screens: phone numbers, screen sizes, files and links.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * The JPEG quality used when an upload names none.
     */
    private static final int DEFAULT_JPEG_QUALITY = 85;

    /**
     * The kinds of cluster offered when creating one, in the order shown, each with the name a new
     * cluster of that kind gets until the user types another.
     */
    public static final Map<String, String> clusterTypesMap = new LinkedHashMap<String, String>();

    static {
        clusterTypesMap.put("Trip", "Our trip");
        clusterTypesMap.put("Family", "Family");
        clusterTypesMap.put("Friends", "Friends");
        clusterTypesMap.put("Event", "Our event");
        clusterTypesMap.put("Other", "");
    }

    /**
     * The number in the given format, read as a number of the device's country unless it starts
     * with "+"; null when it is not a valid number.
     */
    public static String validatePhoneNumber(String number, PhoneNumberUtil.PhoneNumberFormat format) {
        if (number == null) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = util.parse(number, defaultRegion());
            return util.isValidNumber(phoneNumber) ? util.format(phoneNumber, format) : null;
        } catch (NumberParseException e) {
            return null;
        }
    }

    /**
     * The number as it is stored and sent (E.164, such as "+15551234567"), or null when invalid.
     */
    public static String validatePhoneNumber(String number) {
        return validatePhoneNumber(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * A number still being typed, formatted as far as it goes; null when nothing was typed.
     */
    public static String formatPartialPhoneNumber(String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(defaultRegion());
        String formatted = null;
        for (char c : number.toCharArray()) {
            if (Character.isDigit(c) || c == '+') {
                formatted = formatter.inputDigit(c);
            }
        }
        return formatted;
    }

    private static String defaultRegion() {
        String country = Locale.getDefault().getCountry();
        return country.isEmpty() ? "US" : country;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The number of pixels in one dp on this screen.
     */
    public static float getNumberPxInDp(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The number of pixels in the given number of dp on this screen.
     */
    public static float getNumberPxInDp(Context context, int dp) {
        return dp * getNumberPxInDp(context);
    }

    /**
     * The browser that opens web links when the user has chosen one, or null, in which case the
     * system asks.
     */
    public static ComponentName getDefaultBrowserComponent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null || resolveInfo.activityInfo == null) {
            return null;
        }
        return new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
    }

    /**
     * Writes a resized photo to a new file among the app's files and returns its path, or null if
     * it could not be written. quality runs from 0 to 1; 0 means the default JPEG quality, and PNG
     * ignores it.
     */
    public static String writeBitmapToFile(Context context, Bitmap bitmap, boolean usePng, float quality) {
        File file = new File(context.getFilesDir(), RandomGenerator.generateRandomKey() + (usePng ? ".png" : ".jpg"));
        int jpegQuality = quality > 0 ? Math.round(Math.min(quality, 1f) * 100) : DEFAULT_JPEG_QUALITY;
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(usePng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, jpegQuality, out);
        } catch (IOException e) {
            Log.w(TAG, "writeBitmapToFile failed", e);
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * The folder of the device's shared Pictures where saved photos and videos go.
     */
    public static File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
    }

    /**
     * The URL of a map image of the given size centred on a place, zoomed so that its accuracy
     * circle (a radius in metres; 0 when unknown) fits in the image.
     */
    public static String generateStaticMapImage(double latitude, double longitude, int width, int height, double accuracy) {
        int zoom = 15;
        if (accuracy > 0) {
            double metresPerPixelAtZoom0 = 156543.03 * Math.cos(Math.toRadians(latitude));
            double fit = metresPerPixelAtZoom0 * Math.min(width, height) / (2 * accuracy);
            zoom = (int) Math.max(3, Math.min(18, Math.floor(Math.log(fit) / Math.log(2))));
        }
        String center = String.format(Locale.US, "%f,%f", latitude, longitude);
        return "https://maps.googleapis.com/maps/api/staticmap?center=" + center + "&zoom=" + zoom
                + "&size=" + width + "x" + height + "&markers=" + center;
    }

    /**
     * A blurred copy of a bitmap: each pixel becomes the average of the square of pixels within
     * radius of it, done as a horizontal and then a vertical pass.
     */
    public static Bitmap fastblur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] pass = new int[pixels.length];
        boxBlur(pixels, pass, width, height, 1, width, radius);
        boxBlur(pass, pixels, height, width, width, 1, radius);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages each line of length pixels (step apart; lines lineStep apart) over a window of
     * 2 * radius + 1, clamped at the ends, channel by channel.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int pixel = in[start + k * step];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    count++;
                }
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
