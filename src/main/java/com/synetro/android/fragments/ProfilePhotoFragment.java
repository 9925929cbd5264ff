/*
 * Shows one person's profile: a circle-cropped large avatar, the full name (or "Unknown"), and
 * four stats fetched from the server. Arguments carry either a ClusterMember or a ClusterUser,
 * plus a cluster id and an attached-directly flag; the flag decides how the background-darkening
 * flags are set in onCreate. onActivityCreated reads the arguments, binds views, fills photo and
 * name, and then requests stats, whose success callback fills the stat fields. A
 * TogglePostButtonEvent is posted when the sub-view is built and another when the view is
 * destroyed.
 */
package com.synetro.android.fragments;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterUserStatsRequest;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.UserStats;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterUserStatsResponse;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.L;
import com.synetro.android.utils.RelativeTimeCalculator;
import com.synetro.android.utils.Utils;

public class ProfilePhotoFragment extends TabletFragment {

    private static final String CLUSTER_MEMBER = "cluster_member";
    private static final String CLUSTER_USER = "cluster_user";
    private static final String CLUSTER_ID = "cluster_id";
    private static final String ATTACHED_DIRECTLY = "attached_directly";

    private ImageView profilePhoto;
    private TextView profileName;
    private TextView lastVisitedStat;
    private TextView photosLikedStat;
    private TextView commentsStat;
    private TextView viewedPhotosStat;

    private ProgressBar loadingSpinner;

    class BlurImageTask extends AsyncTask<Bitmap, Bitmap, Bitmap> {

        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {
            return Utils.fastblur(bitmaps[0], 10);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
        }
    }


    /**
     * In the tablet UI the dialog's own action bar container is hidden.
     */
    @Override
    protected void setupTabletUI() {
        super.setupTabletUI();
        View dialogActionbar = getView().findViewById(R.id.dialog_actionbar_container);
        dialogActionbar.setVisibility(View.GONE);
    }

    /**
     * Does not call the superclass; it only removes the padding around the child container.
     */
    @Override
    protected void setupActionbar() {
        View container = getView().findViewById(R.id.child_fragment_container);
        container.setPadding(0, 0, 0, 0);
    }

    @Override
    protected View getSubView() {
        // A side effect of building the view: the event is posted every time the sub-view is
        // inflated.
        eventBus.post(new TogglePostButtonEvent(true));
        return LayoutInflater.from(context).inflate(R.layout.fragment_profile_photo, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.i("onCreate");
        super.onCreate(savedInstanceState);

        // ATTACHED_DIRECTLY defaults to false when there are no arguments or no such key.
        Bundle args = getArguments();
        boolean attachedDirectly = false;
        if (args != null) {
            attachedDirectly = args.getBoolean(ATTACHED_DIRECTLY);
        }
        // The two flags are always set opposite each other, both from ATTACHED_DIRECTLY.
        hasDarkened = !attachedDirectly;
        shouldDarkenBackground = attachedDirectly;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.i("onActivityCreated");
        Bundle args = getArguments();
        String clusterUserId = null;
        String photoUrl = null;
        String name = null;
        String clusterId = null;

        if (args != null) {
            // The member key is checked first; each newInstance overload sets only one of the two
            // keys.
            if (args.containsKey(CLUSTER_MEMBER)) {
                ClusterMember clusterMember = (ClusterMember) args.getSerializable(CLUSTER_MEMBER);
                if (clusterMember != null) {
                    clusterUserId = clusterMember.getUserId();
                    if (clusterMember.getNames() != null) {
                        name = clusterMember.getNames().getFullName();
                    }
                    if (clusterMember.getAvatarUrls() != null) {
                        photoUrl = clusterMember.getAvatarUrls().getLarge();
                    }
                }
            } else if (args.containsKey(CLUSTER_USER)) {
                ClusterUser clusterUser = (ClusterUser) args.getSerializable(CLUSTER_USER);
                if (clusterUser != null) {
                    clusterUserId = clusterUser.getId();
                    if (clusterUser.getNames() != null) {
                        name = clusterUser.getNames().getFullName();
                    }
                    if (clusterUser.getAvatarUrls() != null) {
                        photoUrl = clusterUser.getAvatarUrls().getLarge();
                    }
                }
            }

            // Without arguments, the cluster id and user id stay null and are still passed to the
            // stats request.
            clusterId = args.getString(CLUSTER_ID);
        }

        initializeViews();
        loadPhoto(photoUrl);
        loadName(name);
        // Runs last, after initializeViews, because its success callback writes into the stat
        // views.
        fetchUserStats(clusterUserId, clusterId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        eventBus.post(new TogglePostButtonEvent(false, true));
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each overload stores exactly one of CLUSTER_MEMBER or CLUSTER_USER, which onActivityCreated
     * uses to pick where the id, name and photo come from.
     */
    public static ProfilePhotoFragment newInstance(ClusterMember member,
                                                   String clusterId,
                                                   boolean attachedDirectly) {

        ProfilePhotoFragment fragment = new ProfilePhotoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putSerializable(CLUSTER_MEMBER, member);
        args.putString(CLUSTER_ID, clusterId);
        args.putBoolean(ATTACHED_DIRECTLY, attachedDirectly);
        return fragment;
    }

    public static ProfilePhotoFragment newInstance(ClusterUser user,
                                                   String clusterId,
                                                   boolean attachedDirectly) {

        ProfilePhotoFragment fragment = new ProfilePhotoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putSerializable(CLUSTER_USER, user);
        args.putString(CLUSTER_ID, clusterId);
        args.putBoolean(ATTACHED_DIRECTLY, attachedDirectly);
        return fragment;
    }

    /**
     * The request is asynchronous; on failure, the stat views keep the text from the layout.
     */
    private void fetchUserStats(String clusterUserId, String clusterId) {
        GetClusterUserStatsRequest request = new GetClusterUserStatsRequest(clusterId, clusterUserId);
        request.get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(final ApiResponse response) {
                // Assumes the deserialized result of this request type is a
                // ClusterUserStatsResponse.
                ClusterUserStatsResponse result = (ClusterUserStatsResponse) response.getDeserializedResult();
                loadUserStats(result.getStats());
            }

            @Override
            public void onFailure(final ApiResponse response) {

            }
        });

    }

    private void loadUserStats(UserStats userStats) {
        // The last visit is shown as relative time; the three counts are shown as plain decimal
        // numbers.
        lastVisitedStat.setText(RelativeTimeCalculator.calculateRelativeTime(userStats.getLastVisitTime()));
        photosLikedStat.setText(String.valueOf(userStats.getFavoritesCount()));
        commentsStat.setText(String.valueOf(userStats.getCommentsCount()));
        viewedPhotosStat.setText(String.valueOf(userStats.getViewedPhotosCount()));
    }

    /**
     * Uses the large avatar URL when there is one, otherwise the no-avatar drawable; both are
     * circle-cropped.
     */
    private void loadPhoto(String photoUrl) {
        if (photoUrl != null) {
            GlideApp.with(context)
                    .load(photoUrl)
                    .transform(new CircleCrop())
                    .into(profilePhoto);
        } else {
            GlideApp.with(context)
                    .load(R.drawable.ic_no_avatar)
                    .transform(new CircleCrop())
                    .into(profilePhoto);
        }
    }

    private void loadName(String name) {
        if (name != null) {
            profileName.setText(name);
        } else {
            profileName.setText("Unknown");
        }
    }

    private void initializeViews() {
        View v = getView();
        // Setting null click and long-click listeners still makes the root clickable and
        // long-clickable, so presses on the profile do not fall through to views behind it.
        v.setOnClickListener(null);
        v.setOnLongClickListener(null);
        loadingSpinner = (ProgressBar) v.findViewById(com.synetro.android.tripcast.R.id.loading_spinner);
        profilePhoto = (ImageView) v.findViewById(R.id.profile_photo);
        profileName = (TextView) v.findViewById(R.id.profile_name);
        lastVisitedStat = (TextView) v.findViewById(R.id.last_visited_stat);
        photosLikedStat = (TextView) v.findViewById(R.id.photos_liked_stat);
        commentsStat = (TextView) v.findViewById(R.id.comments_stat);
        viewedPhotosStat = (TextView) v.findViewById(R.id.viewed_photos_stat);
    }
}
