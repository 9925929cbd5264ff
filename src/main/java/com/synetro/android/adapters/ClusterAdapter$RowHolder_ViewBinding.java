/*
 * Connects each view field of a ClusterAdapter.RowHolder to its view in a row layout, and later
 * clears them again. The constructor looks up each id in `source` and stores the view on `target`;
 * unbind sets every field back to null and drops the target.
 */
package com.synetro.android.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synetro.android.R;

public class ClusterAdapter$RowHolder_ViewBinding implements Unbinder {
  private ClusterAdapter.RowHolder target;

  @UiThread
  public ClusterAdapter$RowHolder_ViewBinding(ClusterAdapter.RowHolder target, View source) {
    this.target = target;

    // Each lookup is required: a missing id fails with an error naming the field, and the typed
    // variants also check the view's class.
    target.radialGradientOverlay = Utils.findRequiredView(source, R.id.radial_gradient_overlay, "field 'radialGradientOverlay'");
    target.clusterBanner = Utils.findRequiredViewAsType(source, R.id.cluster_banner, "field 'clusterBanner'", ImageView.class);
    target.clusterName = Utils.findRequiredViewAsType(source, com.synetro.android.tripcast.R.id.cluster_name, "field 'clusterName'", TextView.class);
    target.invitedView = Utils.findRequiredView(source, R.id.invited_view, "field 'invitedView'");
    target.activityContainer = Utils.findRequiredView(source, R.id.activity_container, "field 'activityContainer'");
    target.activityCount = Utils.findRequiredViewAsType(source, R.id.activity_count, "field 'activityCount'", TextView.class);
    target.activityDescription = Utils.findRequiredViewAsType(source, R.id.activity_description, "field 'activityDescription'", TextView.class);
    target.clusterInfo = Utils.findRequiredViewAsType(source, R.id.cluster_info, "field 'clusterInfo'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ClusterAdapter.RowHolder target = this.target;
    // A second unbind finds `target` already null and throws, so each binding is cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.radialGradientOverlay = null;
    target.clusterBanner = null;
    target.clusterName = null;
    target.invitedView = null;
    target.activityContainer = null;
    target.activityCount = null;
    target.activityDescription = null;
    target.clusterInfo = null;
  }
}
