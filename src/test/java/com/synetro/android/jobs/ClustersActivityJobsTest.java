package com.synetro.android.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.testing.Backend;
import com.synetro.android.testing.Replies;
import com.synetro.android.testing.Screens;
import com.synetro.android.testing.WithBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.SignInStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 45 on the spaces list: the update prompt when the backend marks the app too old, and the rating dialog. */
@RunWith(RobolectricTestRunner.class)
public class ClustersActivityJobsTest extends WithBackend {

    private static final String STORE_PAGE = "https://store.example/apps/spaces";

    @Before
    public void reset() {
        Screens.reset();
    }

    private static AlertDialog shownDialog() {
        Replies.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper for a while, for the replies on their way. */
    private static void settle() {
        long settled = System.currentTimeMillis() + 3000;
        Replies.waitFor(() -> System.currentTimeMillis() > settled);
    }

    @Test
    public void anAppTheBackendMarksTooOldPromptsForTheUpdateOnce() throws Exception {
        Backend.signUpAndSignIn("Gus", "Hale", "gus@example.com", "secret1");
        SignInStandIn.fetch("stub/app-version", "minimum=1000&updateUrl=" + STORE_PAGE);

        ClustersActivity spaces = (ClustersActivity) Screens.open(Screens.launcher());
        AlertDialog prompt = shownDialog();
        assertEquals(spaces.getString(R.string.upgrade_application), ((TextView) shadowOf(prompt).getView()).getText().toString());
        // Back leaves the prompt up: the update waits on its button.
        prompt.onBackPressed();
        assertTrue(prompt.isShowing());
        // The update is installed meanwhile: the backend serves this version again, after the replies it marked.
        SignInStandIn.fetch("stub/app-version", "minimum=0&updateUrl=" + STORE_PAGE);
        settle();
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Replies.waitFor(() -> shadowOf(spaces).peekNextStartedActivity() != null);
        Intent store = shadowOf(spaces).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_PAGE, store.getDataString());

        // The next start shows no prompt.
        Screens.open(Screens.launcher());
        settle();
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertFalse(prompt.isShowing());
    }

    /** The rating dialog the tenth start shows, rated with that many stars; the spaces list it was shown on. */
    private static ClustersActivity rateOnTheTenthStart(String email, int stars) {
        Backend.signUpAndSignIn("Hal", "Ives", email, "secret1");
        for (int start = 1; start < 10; start++) {
            Robolectric.buildActivity(ClustersActivity.class).setup().destroy();
        }

        ClustersActivity spaces = (ClustersActivity) Screens.open(Screens.launcher());
        AlertDialog rating = shownDialog();
        assertEquals("Enjoying Spaces?", shadowOf(rating).getTitle().toString());
        ((RatingBar) ((android.view.ViewGroup) shadowOf(rating).getView()).getChildAt(0)).setRating(stars);
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Replies.waitFor(() -> !rating.isShowing());
        return spaces;
    }

    @Test
    public void aHighRatingOpensTheAppsStorePage() {
        Intent store = shadowOf(rateOnTheTenthStart("hal@example.com", 5)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.synetro.android", store.getDataString());
    }

    /** One star is below the app's upper bound: its own listener takes the rating, so nothing opens. */
    @Test
    public void aLowRatingIsTheAppsOwnAndOpensNothing() {
        assertNull(shadowOf(rateOnTheTenthStart("ivy@example.com", 1)).getNextStartedActivity());
    }
}
