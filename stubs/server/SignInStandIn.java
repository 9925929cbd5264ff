package server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.synetro.android.api.ApiRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * The on-device half of the Facebook login and Google sign-in stand-ins (stubs/com/facebook and
 * stubs/com/google/android/gms/auth): those services can't be reached here, so a small dialog asks the
 * person who they are, the backend replacement (SignInServicesApi) issues a token for that identity, and
 * the outcome goes to the activity's onActivityResult, where the real sign-in screens send theirs.
 */
public final class SignInStandIn {

    private SignInStandIn() {
    }

    /**
     * Shows the dialog on the activity. "Sign in" posts {email, name} to the path; the reply's fields, with
     * the email and name given, come back as the extras of a RESULT_OK intent ("error" when refused).
     * Cancelling gives RESULT_CANCELED. The e-mail field (android.R.id.text1) starts with the given address.
     */
    public static void ask(final Activity activity, String title, String email, final String path, final int requestCode) {
        final EditText emailField = new EditText(activity);
        emailField.setId(android.R.id.text1);
        emailField.setHint("E-mail");
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setText(email);
        final EditText nameField = new EditText(activity);
        nameField.setId(android.R.id.text2);
        nameField.setHint("Name");
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(emailField);
        fields.addView(nameField);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(fields)
                .setPositiveButton("Sign in", (dialog, which) ->
                        signIn(activity, path, requestCode, emailField.getText().toString().trim(), nameField.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> deliver(activity, requestCode, Activity.RESULT_CANCELED, null))
                .setOnCancelListener(dialog -> deliver(activity, requestCode, Activity.RESULT_CANCELED, null))
                .show();
    }

    private static void signIn(final Activity activity, final String path, final int requestCode, final String email, final String name) {
        new Thread(() -> {
            final Intent data = new Intent().putExtra("email", email).putExtra("name", name);
            try {
                String[] reply = fetch(path, "email=" + URLEncoder.encode(email, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8"));
                JSONObject json = new JSONObject(reply[1]);
                if (!reply[0].equals("200")) {
                    data.putExtra("error", json.optString("error", reply[1]));
                }
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.putExtra(key, json.get(key).toString());
                }
            } catch (IOException | JSONException e) {
                data.putExtra("error", e.toString());
            }
            new Handler(Looper.getMainLooper()).post(() -> deliver(activity, requestCode, Activity.RESULT_OK, data));
        }).start();
    }

    /** A GET, or a form POST when form isn't null, to the backend replacement: {status, body}. Not on the main thread. */
    public static String[] fetch(String pathAndQuery, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiRequest.getBaseUrl() + pathAndQuery).openConnection();
        try {
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return new String[]{String.valueOf(status), IOUtils.toString(in, "UTF-8")};
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Hands the outcome to the activity's onActivityResult (protected, so reached by reflection). */
    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
