package com.synetro.android.testing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Driving the app as a person does: its entries as Android opens them, the screens they open, taps. */
public final class Screens {

    private Screens() {
    }

    /**
     * For @Before: a fresh event bus, so that the screens earlier tests left open (Robolectric never
     * destroys them, and the bus outlives a test) no longer hear this test's events.
     */
    public static void reset() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** The launcher entry, as the home screen opens it. */
    public static Intent launcher() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * Starts the activity Android would open for the intent (the launcher, a link, a share), then the
     * app's own activities it opens in turn; returns the one shown last.
     */
    public static Activity open(Intent intent) {
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("No screen of the app opens " + intent, target);
        intent.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
        try {
            Class<? extends Activity> type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
            return follow(Robolectric.buildActivity(type, intent).setup().get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's own activity that this one started last, started in turn (and so on), or this one. */
    public static Activity follow(Activity activity) {
        Intent next;
        Intent own = null;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                own = next;
            }
        }
        return own == null ? activity : open(own);
    }

    /** The shown view whose text is the given one, ignoring case, under the root. */
    public static View withText(View root, String text) {
        View found = find(root, text);
        assertNotNull("Nothing shown reads \"" + text + "\"", found);
        return found;
    }

    public static View withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    /** Taps the shown view with that text (or the clickable view or list row holding it). */
    public static void tap(Activity activity, String text) {
        tap(withText(activity, text));
    }

    public static void tap(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
