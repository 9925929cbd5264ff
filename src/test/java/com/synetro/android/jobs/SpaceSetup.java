package com.synetro.android.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.Window;
import android.view.View;
import android.widget.ListView;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.GetClusterDetailRequest;
import com.synetro.android.api.GetClusterListRequest;
import com.synetro.android.api.GetInvitationCodeRequest;
import com.synetro.android.fragments.ClusterDetailFragment;
import com.synetro.android.models.Cluster;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.responses.ClusterListReponse;
import com.synetro.android.responses.CreateClusterResponse;
import com.synetro.android.responses.InvitationCodeResponse;
import com.synetro.android.testing.Backend;
import com.synetro.android.testing.Replies;
import com.synetro.android.testing.Screens;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the spaces' job tests share: spaces made through the app's requests, the app opened on them. */
final class SpaceSetup {

    private SpaceSetup() {
    }

    /** Signs an existing user in, as LoginActivity keeps the token. */
    static void signIn(String email, String password) {
        Backend.signIn(email, password);
    }

    static Cluster create(String name) {
        return ((CreateClusterResponse) Replies.post(new CreateClusterRequest(name)).result()).getCluster();
    }

    static String code(Cluster space) {
        return ((InvitationCodeResponse) Replies.get(new GetInvitationCodeRequest(space.getInvitationCodeId())).result())
                .getInvitationCode().getCode();
    }

    /** A space, its members and requests, as the backend holds them for the signed-in user. */
    static ClusterDetailResponse details(String clusterId) {
        return (ClusterDetailResponse) Replies.get(new GetClusterDetailRequest(clusterId)).result();
    }

    /** The signed-in user's spaces, as the backend holds them. */
    static List<Cluster> mine() {
        return ((ClusterListReponse) Replies.get(new GetClusterListRequest()).result()).getClusters();
    }

    /** All the mail and SMS the backend sent to an address or number, as one text. */
    static String sentTo(String to) {
        try {
            return Backend.sentTo(to).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The app from the launcher, on the spaces list once the backend's list (or its empty state) is shown. */
    static ClustersActivity openApp() {
        ClustersActivity spaces = (ClustersActivity) Screens.open(Screens.launcher());
        ListView list = spaces.findViewById(R.id.clusters_list);
        View empty = spaces.findViewById(R.id.empty_clusters_container);
        Replies.waitFor(() -> list.isShown() && list.getAdapter().getCount() > list.getFooterViewsCount() || empty.isShown());
        return spaces;
    }

    /** Taps the space's row and waits for the space's screen, its details fetched. */
    static ClusterDetailFragment openSpace(ClustersActivity spaces, String name) {
        Screens.tap(spaces, name);
        return fetched(spaces);
    }

    /** The space's screen once shown and its details fetched. */
    static ClusterDetailFragment fetched(ClustersActivity spaces) {
        Replies.waitFor(() -> detail(spaces) != null && detail(spaces).isResumed());
        ClusterDetailFragment detail = detail(spaces);
        Replies.waitFor(() -> ReflectionHelpers.getField(detail, "cluster") != null);
        return detail;
    }

    /** Taps the button or row with that text in the dialog shown last. */
    static void tapInDialog(String text) {
        Replies.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Screens.tap(Screens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        Replies.waitFor(() -> true);
    }

    /** Waits until the dialog shown last reads the text. */
    static void dialogReads(String text) {
        Replies.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && reads(dialog.getWindow().getDecorView(), text);
        });
    }

    /** Whether something shown under the root reads the text. */
    static boolean reads(View root, String text) {
        try {
            return Screens.withText(root, text) != null;
        } catch (AssertionError notShown) {
            return false;
        }
    }

    /** Taps the action bar's item once the screen shown has put it there. */
    static void tapMenu(Activity activity, int id) {
        Replies.waitFor(() -> {
            MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
            return item != null && item.isVisible();
        });
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(id));
    }

    static ClusterDetailFragment detail(ClustersActivity spaces) {
        return (ClusterDetailFragment) spaces.getSupportFragmentManager().findFragmentByTag("ClusterDetailFragment");
    }

    static Fragment shown(ClustersActivity spaces, String tag) {
        return spaces.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
