/*
 * Pages through a cluster's photos with a ViewPager, one SinglePhotoFragment per photo id,
 * starting at the index given in the arguments. The page list is the id list from newInstance, or
 * the cached posts' keys when no ids are given; posts found in the cache go whole to their page.
 * The host activity must implement ViewPagerItemChangedListener and is told the current index on
 * pause. Boolean events on the default EventBus toggle the controls' visibility, and that state is
 * passed on to new pages.
 */
package com.synetro.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synetro.android.R;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.utils.ZoomOutPageTransformer;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PhotoSliderFragment extends Fragment {

    /**
     * Used to deliver the index of the photo currently shown in the Photo Slider to the host activity.
     */
    public interface ViewPagerItemChangedListener {
        public void onViewPagerItemChanged(int photoIndex);
    }

    /**
     * Argument keys written by newInstance and read in onActivityCreated.
     */
    private static final String CLUSTER_ID = "cluster_id";
    private static final String CLUSTER_OWNER_ID = "cluster_owner_id";
    private static final String CLUSTER_PHOTO_IDS = "cluster_photo_ids";
    private static final String CACHED_PHOTOS = "cached_photos";
    private static final String PHOTO_INDEX = "photo_index";
    private static final String SHOULD_LAUNCH_COMMENTS = "should_launch_comments";

    private ViewPagerItemChangedListener viewPagerItemChangedListener;

    /**
     * Replaced by the argument value in onActivityCreated.
     */
    private int photoIndex = -1;
    private String clusterId;
    private String clusterOwnerId;
    private ArrayList<String> clusterPhotoIds;
    private HashMap<String, ClusterPost> cachedPhotos;

    private PhotoSliderAdapter pagerAdapter;
    private EventBus eventBus;

    private ViewPager photoSlider;
    /**
     * Controls' visibility, changed through Boolean events and given to every page created
     * afterwards.
     */
    private boolean areControlsShown = true;
    private boolean shouldLaunchComments = false;

    /**
     * Stores the arguments; the cached posts map must be a HashMap so that it can be stored as a
     * Serializable.
     */
    public static PhotoSliderFragment newInstance(String clusterId,
                                                  String clusterOwnerId,
                                                  ArrayList<String> clusterPhotoIds,
                                                  HashMap<String, ClusterPost> cachedPhotos,
                                                  int photoIndex,
                                                  boolean shouldLaunchComments) {
        PhotoSliderFragment photoSliderFragment = new PhotoSliderFragment();

        Bundle args = new Bundle();
        photoSliderFragment.setArguments(args);

        args.putString(CLUSTER_ID, clusterId);
        args.putString(CLUSTER_OWNER_ID, clusterOwnerId);
        args.putStringArrayList(CLUSTER_PHOTO_IDS, clusterPhotoIds);
        args.putSerializable(CACHED_PHOTOS, cachedPhotos);
        args.putInt(PHOTO_INDEX, photoIndex);
        args.putBoolean(SHOULD_LAUNCH_COMMENTS, shouldLaunchComments);

        return photoSliderFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        eventBus.register(this);

        // The host activity must implement the listener, or this cast throws ClassCastException.
        viewPagerItemChangedListener = (ViewPagerItemChangedListener) getActivity();
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_slider, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes the fragment was built with newInstance, since the arguments are used without a
        // null check.
        Bundle args = getArguments();

        clusterId = args.getString(CLUSTER_ID);
        clusterOwnerId = args.getString(CLUSTER_OWNER_ID);
        clusterPhotoIds = args.getStringArrayList(CLUSTER_PHOTO_IDS);
        cachedPhotos = (HashMap<String, ClusterPost>) args.getSerializable(CACHED_PHOTOS);
        // Without ids, the pages are the cached posts.
        if ((clusterPhotoIds == null || clusterPhotoIds.isEmpty()) && cachedPhotos != null) {
            clusterPhotoIds = new ArrayList<>(cachedPhotos.keySet());
        }
        // getInt returns 0 when the key is absent, so the pager then opens on the first page.
        photoIndex = args.getInt(PHOTO_INDEX);
        shouldLaunchComments = args.getBoolean(SHOULD_LAUNCH_COMMENTS);

        setupPhotoSlider();
    }

    private void setupPhotoSlider() {
        // getView is available here because onCreateView has already returned the inflated layout.
        photoSlider = (ViewPager) getView().findViewById(R.id.photo_slider);
        // The child fragment manager makes the pages belong to this fragment.
        pagerAdapter = new PhotoSliderAdapter(getChildFragmentManager());
        photoSlider.setPageTransformer(true, new ZoomOutPageTransformer());
        photoSlider.setAdapter(pagerAdapter);
        photoSlider.setCurrentItem(photoIndex);
    }

    /**
     * Null when the current page has not been instantiated yet.
     */
    public Fragment getShownFragment() {
        return pagerAdapter.getCurrentFragment(photoSlider.getCurrentItem());
    }

    @Subscribe
    public void onEvent(Boolean event) {
        // Reposts only on a change; the repost comes back here with an equal value and stops, so
        // it cannot loop.
        if(areControlsShown != event) {
            areControlsShown = event;
            eventBus.post(event);
        }
    }

    private void notifyNewPosition() {
        if(viewPagerItemChangedListener != null) {
            viewPagerItemChangedListener.onViewPagerItemChanged(photoSlider.getCurrentItem());
        }
    }

    @Override
    public void onPause() {
        // The host gets the final page index each time this fragment pauses.
        notifyNewPosition();
        super.onPause();
    }

    private class PhotoSliderAdapter extends FragmentStatePagerAdapter {

        /**
         * Pages currently attached, keyed by position; FragmentStatePagerAdapter can restore a
         * page without calling getItem, so the record is kept in instantiateItem.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public PhotoSliderAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions beyond the id list get a null id.
            String photoId = position < clusterPhotoIds.size() ?
                    clusterPhotoIds.get(position) : null;

            // A post missing from the cache gives its page the id alone.
            ClusterPost clusterPost = (cachedPhotos != null) ?
                    cachedPhotos.get(photoId) : null;

            // The page number is one-based: position 0 of 5 ids shows page 1 of 5.
            return SinglePhotoFragment.newInstance(clusterId, clusterOwnerId, photoId,
                    clusterPhotoIds.size(), position + 1, clusterPost, areControlsShown, shouldLaunchComments);
        }

        @Override
        public int getCount() {
            // The id list takes priority, the cached posts' count is the fallback, and 0 covers
            // neither being present.
            if(clusterPhotoIds !=null && clusterPhotoIds.size() > 0) {
                return clusterPhotoIds.size();
            } else if(cachedPhotos != null) {
                return cachedPhotos.size();
            } else {
                return 0;
            }
        }

        /*
         * Keeps track of the instantiated fragments so the one currently shown can be retrieved.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        public Fragment getCurrentFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry keeps getCurrentFragment from returning a destroyed page.
            super.destroyItem(container, position, object);
            registeredFragments.remove(position);
        }
    }
}
