/*
 * Connects ClustersFragment's view fields to views found by id in the inflated layout and sends
 * list item clicks to onClustersListItemClicked. The constructor runs after inflation; a required
 * id that is missing or has the wrong type makes the lookup fail, and the description string names
 * the field in that error. unbind reverses the work: it sets every field to null and removes the
 * click listener. It can be called only once, since a second call finds target null and throws.
 */
package com.synetro.android.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synetro.android.R;

public class ClustersFragment_ViewBinding implements Unbinder {
  private ClustersFragment target;

  /**
   * Kept so unbind can remove the item click listener from the same list view.
   */
  private View view2131296370;

  @UiThread
  public ClustersFragment_ViewBinding(final ClustersFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.clusters_list, "field 'clustersList' and method 'onClustersListItemClicked'");
    target.clustersList = Utils.castView(view, R.id.clusters_list, "field 'clustersList'", ListView.class);
    // The click listener passes all four arguments through unchanged, so the fragment subtracts
    // header rows itself.
    view2131296370 = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onClustersListItemClicked(p0, p1, p2, p3);
      }
    });
    target.createNewSpaceContainer = Utils.findRequiredView(source, R.id.create_new_space_container, "field 'createNewSpaceContainer'");
    target.loadingSpinner = Utils.findRequiredViewAsType(source, com.synetro.android.tripcast.R.id.loading_spinner, "field 'loadingSpinner'", ProgressBar.class);
    target.emptyClustersContainer = Utils.findRequiredViewAsType(source, R.id.empty_clusters_container, "field 'emptyClustersContainer'", RelativeLayout.class);
    target.createNewSpaceButton = Utils.findRequiredView(source, R.id.create_new_space, "field 'createNewSpaceButton'");
    target.navigationBar = Utils.findRequiredView(source, R.id.navigation_bar, "field 'navigationBar'");
    target.fourthTab = Utils.findRequiredView(source, R.id.fourth_tab, "field 'fourthTab'");
    target.firstTabIcon = Utils.findRequiredViewAsType(source, R.id.first_tab_icon, "field 'firstTabIcon'", ImageView.class);
    target.secondTabIcon = Utils.findRequiredViewAsType(source, R.id.second_tab_icon, "field 'secondTabIcon'", ImageView.class);
    target.thirdTabIcon = Utils.findRequiredViewAsType(source, R.id.third_tab_icon, "field 'thirdTabIcon'", ImageView.class);
    target.fourthTabIcon = Utils.findRequiredViewAsType(source, R.id.fourth_tab_icon, "field 'fourthTabIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ClustersFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call throw instead of running twice.
    this.target = null;

    target.clustersList = null;
    target.createNewSpaceContainer = null;
    target.loadingSpinner = null;
    target.emptyClustersContainer = null;
    target.createNewSpaceButton = null;
    target.navigationBar = null;
    target.fourthTab = null;
    target.firstTabIcon = null;
    target.secondTabIcon = null;
    target.thirdTabIcon = null;
    target.fourthTabIcon = null;

    ((AdapterView<?>) view2131296370).setOnItemClickListener(null);
    view2131296370 = null;
  }
}
