/*
 * Builds a feedback message from the user's text plus a footer with the app name and version, the
 * Android release and API level, and the device name, then opens a chooser of apps to send it to
 * support.
 */
package com.synetro.android.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.jaredrummler.android.device.DeviceName;
import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;

/**
 * Composes a feedback e-mail to support, with the app's version and the device below the text.
 */
public class FeedbackUtil {

    private static final String SUPPORT_EMAIL = "support@app.example";

    public static void sendEmail(Context context) {
        // With an empty text the body begins with two blank lines and then the footer.
        sendEmail(context, "");
    }

    public static void sendEmail(Context context, String text) {
        String body = text + "\n\n"
            + context.getString(R.string.app_name) + " " + ClusterApplication.getClusterVersionNumber() + "\n"
            + "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
            + "Device: " + DeviceName.getDeviceName();

        // ACTION_SENDTO with a mailto URI limits the chooser to e-mail apps, and the recipient
        // comes from the URI rather than from an extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " feedback");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, "Send feedback"));
    }
}
