package com.synetro.android.start;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synetro.android.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start for people (./start): the backend replacement on the port the app's setting
 * names, then the entry Android would open for the command line's intent, under Robolectric. It
 * follows the app's own activities that entry opens, then writes a picture of the screen it ends on
 * and prints that screen's visible text.
 * <p>
 * Arguments, as system properties: start.out (the picture) and start.args,
 * which is empty (the launcher), a link (VIEW), or "share" and files (SEND / SEND_MULTIPLE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final long SETTLE_MS = 3000;

    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BackendServer.start(Uri.parse(context.getString(R.string.api_base_url)).getPort());
        try {
            Activity activity = launch(entryIntent(context, System.getProperty("start.args", "")));
            String out = System.getProperty("start.out", "target/start.png");
            picture(activity, new File(out));
            System.out.println(activity.getClass().getSimpleName() + " (picture: " + out + ")");
            ArrayList<String> texts = new ArrayList<>();
            visibleTexts(activity.getWindow().getDecorView(), texts);
            texts.forEach(System.out::println);
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        } finally {
            BackendServer.stop();
        }
    }

    private static Intent entryIntent(Context context, String args) {
        String[] words = args.isEmpty() ? new String[0] : args.split("\n");
        Intent intent;
        if (words.length == 0) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else if (words[0].equals("share")) {
            ArrayList<Uri> files = new ArrayList<>();
            String type = null;
            for (int i = 1; i < words.length; i++) {
                File file = new File(words[i]).getAbsoluteFile();
                files.add(Uri.fromFile(file));
                String fileType = file.getName().matches("(?i).*\\.(mp4|3gp|webm|mkv|mov)") ? "video/*" : "image/*";
                type = type == null || type.equals(fileType) ? fileType : "*/*";
            }
            intent = new Intent(files.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
            intent.setType(type);
            if (files.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
            } else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(words[0]));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
        if (target == null) {
            throw new IllegalArgumentException("No screen of the app opens " + intent);
        }
        intent.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
        return intent;
    }

    /**
     * Starts the activity, lets the app work, then goes on to the app's own activity it opened,
     * if any, as Android would.
     */
    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                return launch(next);
            }
            System.out.println("Opened outside the app: " + next);
            next = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /**
     * Runs the main looper, its clock going with the real one, for a while: the backend's replies
     * arrive and are shown, and the screen's animations end.
     */
    private static void settle() throws InterruptedException {
        for (long waited = 0; waited < SETTLE_MS; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void picture(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static void visibleTexts(View view, ArrayList<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), texts);
            }
        }
    }
}
