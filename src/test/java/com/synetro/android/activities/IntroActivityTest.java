package com.synetro.android.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.synetro.android.R;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.models.Cluster;
import com.synetro.android.testing.Backend;
import com.synetro.android.testing.Replies;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: IntroActivity, the launcher, signed out and signed in. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    @Before
    public void pointApp() {
        Backend.pointApp();
    }

    @Test
    public void signedOutShowsTheIntroAndGetStartedOpensSignIn() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        View getStarted = intro.findViewById(R.id.get_started);
        assertTrue(getStarted.isShown());
        getStarted.performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(LoginActivity.CAME_FROM_INTRO, false));
    }

    @Test
    public void signedInOpensTheSpacesList() {
        Backend.signUpAndSignIn("Ann", "Lee", "ann@example.com", "secret1");
        Replies.post(new CreateClusterRequest("Our trip"));

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(intro.isFinishing());
        Intent next = shadowOf(intro).getNextStartedActivity();
        ClustersActivity spaces = Robolectric.buildActivity(ClustersActivity.class, next).setup().get();

        ListView list = spaces.findViewById(R.id.clusters_list);
        Replies.waitFor(() -> list.isShown() && list.getAdapter().getCount() > list.getFooterViewsCount());
        assertEquals("Our trip", ((Cluster) list.getAdapter().getItem(0)).getName());
        assertEquals(spaces.getString(R.string.your_spaces), spaces.getSupportActionBar().getTitle());
    }
}
