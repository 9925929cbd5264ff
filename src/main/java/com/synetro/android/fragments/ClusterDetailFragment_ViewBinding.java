/*
 * Binds views from the cluster detail layout into fields of a ClusterDetailFragment and routes
 * taps on five tabs and two buttons to its handler methods. The constructor does all the work in
 * one pass, ending with a pixel size and an animation duration read from resources. Each click
 * target is also kept in a private field so unbind can later take its listener off again. unbind
 * must run at most once per binding: it clears the target's view fields, and a second call throws
 * because the target has already been cleared.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synetro.android.R;

public class ClusterDetailFragment_ViewBinding implements Unbinder {
  private ClusterDetailFragment target;

  /**
   * These hold the clickable views separately from the target's fields; the first, second and
   * third tabs have no field on the target, so this is the only reference unbind can use to remove
   * their listeners.
   */
  private View fourthTabClickView;
  private View postContentButtonClickView;
  private View firstTabClickView;
  private View secondTabClickView;
  private View thirdTabClickView;
  private View makePhotoBookButtonClickView;

  @UiThread
  public ClusterDetailFragment_ViewBinding(final ClusterDetailFragment target, View source) {
    this.target = target;

    View view;
    // Each findRequired call throws if the id is missing from the layout; the quoted text names
    // the field or method for that error message.
    target.clusterBannerContainer = Utils.findRequiredView(source, R.id.cluster_banner_container, "field 'clusterBannerContainer'");
    target.emptyClusterDetailContainer = Utils.findRequiredView(source, R.id.empty_cluster_detail_container, "field 'emptyClusterDetailContainer'");
    target.photoLayoutContainer = Utils.findRequiredView(source, R.id.photo_layout_container, "field 'photoLayoutContainer'");
    target.navigationBar = Utils.findRequiredView(source, R.id.navigation_bar, "field 'navigationBar'");
    target.shareWithContainer = Utils.findRequiredViewAsType(source, R.id.share_with_container, "field 'shareWithContainer'", LinearLayout.class);
    target.bannerImage = Utils.findRequiredViewAsType(source, R.id.banner_image, "field 'bannerImage'", ImageView.class);
    // This id comes from com.synetro.android.tripcast.R rather than the app's own R class, and
    // the layout must still contain it.
    target.clusterName = Utils.findRequiredViewAsType(source, com.synetro.android.tripcast.R.id.cluster_name, "field 'clusterName'", TextView.class);
    target.clusterInfo = Utils.findRequiredViewAsType(source, R.id.cluster_info, "field 'clusterInfo'", TextView.class);
    target.uploadPhotosText = Utils.findRequiredView(source, R.id.upload_photos_text, "field 'uploadPhotosText'");
    // Unlike the required lookups, a plain findViewById leaves downArrow null when the layout has
    // no such view.
    target.downArrow = source.findViewById(R.id.down_arrow);
    // The fourth tab both fills a field and gets a listener, while the first three tabs only get a
    // listener; all four call onTabClicked with the tapped view, so that method must tell the tabs
    // apart by the view it is given.
    view = Utils.findRequiredView(source, R.id.fourth_tab, "field 'fourthTab' and method 'onTabClicked'");
    target.fourthTab = view;
    fourthTabClickView = view;
    // DebouncingOnClickListener drops rapid repeat clicks before calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabClicked(p0);
      }
    });
    target.firstTabIcon = Utils.findRequiredViewAsType(source, R.id.first_tab_icon, "field 'firstTabIcon'", ImageView.class);
    target.secondTabIcon = Utils.findRequiredViewAsType(source, R.id.second_tab_icon, "field 'secondTabIcon'", ImageView.class);
    target.thirdTabIcon = Utils.findRequiredViewAsType(source, R.id.third_tab_icon, "field 'thirdTabIcon'", ImageView.class);
    target.fourthTabIcon = Utils.findRequiredViewAsType(source, R.id.fourth_tab_icon, "field 'fourthTabIcon'", ImageView.class);
    target.firstTabSelector = Utils.findRequiredView(source, R.id.first_tab_selector, "field 'firstTabSelector'");
    target.secondTabSelector = Utils.findRequiredView(source, R.id.second_tab_selector, "field 'secondTabSelector'");
    target.thirdTabSelector = Utils.findRequiredView(source, R.id.third_tab_selector, "field 'thirdTabSelector'");
    target.fourthTabSelector = Utils.findRequiredView(source, R.id.fourth_tab_selector, "field 'fourthTabSelector'");
    target.uploadProgressBar = Utils.findRequiredViewAsType(source, R.id.upload_progress_bar, "field 'uploadProgressBar'", ProgressBar.class);
    target.uploadProgressBarContainer = Utils.findRequiredView(source, R.id.upload_progress_bar_container, "field 'uploadProgressBarContainer'");
    target.uploadProgressBarText = Utils.findRequiredViewAsType(source, R.id.upload_progress_bar_text, "field 'uploadProgressBarText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.post_content_button, "field 'postContentButton' and method 'onPostContent'");
    target.postContentButton = view;
    postContentButtonClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPostContent();
      }
    });
    target.clusterDetailsContainer = Utils.findRequiredViewAsType(source, R.id.cluster_detail_container, "field 'clusterDetailsContainer'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.first_tab, "method 'onTabClicked'");
    firstTabClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.second_tab, "method 'onTabClicked'");
    secondTabClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.third_tab, "method 'onTabClicked'");
    thirdTabClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.make_photo_book_button, "method 'onMakePhotoBookButtonClick'");
    makePhotoBookButtonClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMakePhotoBookButtonClick();
      }
    });

    Context context = source.getContext();
    Resources res = context.getResources();

    // Converted to whole pixels for the current screen, e.g. 56dp at density 2.0 gives 112.
    target.navigationBarHeight = res.getDimensionPixelSize(R.dimen.navigation_bar_height);
    target.navigationAnimationDuration = res.getInteger(R.integer.navigation_animation_duration);
  }

  @Override
  @CallSuper
  public void unbind() {
    ClusterDetailFragment target = this.target;
    // Setting target to null right after this check turns any repeated unbind into this exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only view references are cleared; the two resource values set in the constructor stay on the
    // target.
    target.clusterBannerContainer = null;
    target.emptyClusterDetailContainer = null;
    target.photoLayoutContainer = null;
    target.navigationBar = null;
    target.shareWithContainer = null;
    target.bannerImage = null;
    target.clusterName = null;
    target.clusterInfo = null;
    target.uploadPhotosText = null;
    target.downArrow = null;
    target.fourthTab = null;
    target.firstTabIcon = null;
    target.secondTabIcon = null;
    target.thirdTabIcon = null;
    target.fourthTabIcon = null;
    target.firstTabSelector = null;
    target.secondTabSelector = null;
    target.thirdTabSelector = null;
    target.fourthTabSelector = null;
    target.uploadProgressBar = null;
    target.uploadProgressBarContainer = null;
    target.uploadProgressBarText = null;
    target.postContentButton = null;
    target.clusterDetailsContainer = null;

    // Removing the listeners means the views no longer reach the fragment through the anonymous
    // listener classes; these fields are non-null here because the constructor set each one or
    // threw.
    fourthTabClickView.setOnClickListener(null);
    fourthTabClickView = null;
    postContentButtonClickView.setOnClickListener(null);
    postContentButtonClickView = null;
    firstTabClickView.setOnClickListener(null);
    firstTabClickView = null;
    secondTabClickView.setOnClickListener(null);
    secondTabClickView = null;
    thirdTabClickView.setOnClickListener(null);
    thirdTabClickView = null;
    makePhotoBookButtonClickView.setOnClickListener(null);
    makePhotoBookButtonClickView = null;
  }
}
