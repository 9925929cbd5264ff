/*
 * Hosts a single PhotoSliderFragment that pages through a cluster's photos. The launching intent
 * supplies the cluster, the owner, the photo ids, the cached posts, the start index and whether to
 * open comments. The fragment reports page changes back through onViewPagerItemChanged, and the
 * current index is saved across recreation so the slider reopens on the same photo. Back first
 * closes a profile or comments overlay inside the shown page before it leaves the activity.
 */
package com.synetro.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.fragments.PhotoSliderFragment;
import com.synetro.android.fragments.SinglePhotoFragment;
import com.synetro.android.models.ClusterPost;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoSliderActivity extends AppCompatActivity implements PhotoSliderFragment.ViewPagerItemChangedListener {

  private PhotoSliderFragment photoSliderFragment;
  /**
   * Index of the shown photo. It is -1 when the intent has photo ids but no index, and it stays 0
   * when the intent has no photo ids at all.
   */
  private int photoIndex;

  public static final String CLUSTER_ID = "cluster_id";
  public static final String CLUSTER_OWNER_ID = "cluster_owner_id";
  public static final String CLUSTER_PHOTO_IDS = "cluster_photo_ids";
  public static final String PHOTO_INDEX = "photo_index";
  public static final String SHOULD_LAUNCH_COMMENTS = "should_launch_comments";
  public static final String CACHED_PHOTOS = "cached_photos";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment_container);

    // Set the padding of the fragment_container to 0
    View fragmentContainer = findViewById(R.id.fragment_container);
    fragmentContainer.setPadding(0, 0, 0, 0);

    // Process the intent that was used to start this activity
    Intent photoSliderIntent = getIntent();
    boolean shouldLaunchComments = false;
    String clusterId = null;
    String clusterOwnerId = null;
    ArrayList<String> clusterPhotoIds = null;
    HashMap<String, ClusterPost> cachedPhotoClusterPosts = null;
    // Without the photo ids extra, every argument stays null or false and the fragment is still
    // attached with those values.
    if (photoSliderIntent.hasExtra(CLUSTER_PHOTO_IDS)) {
      clusterId = photoSliderIntent.getStringExtra(CLUSTER_ID);
      clusterOwnerId = photoSliderIntent.getStringExtra(CLUSTER_OWNER_ID);
      clusterPhotoIds = (ArrayList<String>) photoSliderIntent.getSerializableExtra(CLUSTER_PHOTO_IDS);
      cachedPhotoClusterPosts = (HashMap<String, ClusterPost>) photoSliderIntent.getSerializableExtra(CACHED_PHOTOS);
      shouldLaunchComments = photoSliderIntent.getBooleanExtra(SHOULD_LAUNCH_COMMENTS, false);
      // If a savedInstanceState exists, retrieve the photo index from there
      if (savedInstanceState != null && savedInstanceState.containsKey(PhotoSliderActivity.PHOTO_INDEX)) {
        photoIndex = savedInstanceState.getInt(PhotoSliderActivity.PHOTO_INDEX);
      } else {
        photoIndex = photoSliderIntent.getIntExtra(PHOTO_INDEX, -1);
      }
    }
    attachPhotoSliderFragment(clusterId, clusterOwnerId, clusterPhotoIds, cachedPhotoClusterPosts, photoIndex, shouldLaunchComments);
  }

  private void attachPhotoSliderFragment(String clusterId,
                                         String clusterOwnerId,
                                         ArrayList<String> clusterPhotoIds,
                                         HashMap<String, ClusterPost> cachedPhotoClusterPosts,
                                         int photoIndex,
                                         boolean shouldLaunchComments) {
    // Create the Photo Slider fragment
    photoSliderFragment = PhotoSliderFragment.newInstance(clusterId, clusterOwnerId, clusterPhotoIds, cachedPhotoClusterPosts, photoIndex, shouldLaunchComments);

    // Attach the Photo Slider fragment using R.id.fragment_container
    FragmentTransaction photoSliderTransaction = getSupportFragmentManager().beginTransaction();
    photoSliderTransaction.replace(R.id.fragment_container, photoSliderFragment, "PhotoSliderFragment").commit();
  }


  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    // Closes overlays one level at a time: a profile fragment first, then comments with a downward
    // slide. Only when neither is present does Back leave the activity.
    PhotoSliderFragment pagerFragment = (PhotoSliderFragment) getSupportFragmentManager().findFragmentByTag("PhotoSliderFragment");
    Fragment topFragment = pagerFragment.getShownFragment();
    if (topFragment != null) {
      Fragment profileFragment = topFragment.getChildFragmentManager().findFragmentByTag("ProfilePhotoFragment");
      Fragment commentsFragment = topFragment.getChildFragmentManager().findFragmentByTag(SinglePhotoFragment.PHOTO_COMMENTS_FRAGMENT_TAG);
      FragmentTransaction commentsTransaction = topFragment.getChildFragmentManager().beginTransaction();
      if (profileFragment != null) {
        commentsTransaction.remove(profileFragment).commit();
      } else if (commentsFragment != null) {
        commentsTransaction.setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down);
        commentsTransaction.remove(commentsFragment).commit();
      } else {
        super.onBackPressed();
      }
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Stores the index last reported by the pager, which onCreate reads back before it builds the
    // fragment.
    outState.putInt(PhotoSliderActivity.PHOTO_INDEX, photoIndex);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onViewPagerItemChanged(int selectedIndex) {
    photoIndex = selectedIndex;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    ClusterApplication.getInstance().flushEvents();
  }
}
