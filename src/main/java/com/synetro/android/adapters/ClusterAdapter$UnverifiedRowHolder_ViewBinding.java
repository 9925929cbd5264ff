/*
 * Looks up three required views in the row when constructed, each cast to its type, and keeps the
 * holder so unbind() can later null those fields. findRequiredViewAsType fails with an error
 * naming the field when an id is missing or has the wrong type.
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

/**
 * Binds UnverifiedRowHolder fields to views inside the verification header row.
 */
public class ClusterAdapter$UnverifiedRowHolder_ViewBinding implements Unbinder {
  private ClusterAdapter.UnverifiedRowHolder target;

  @UiThread
  public ClusterAdapter$UnverifiedRowHolder_ViewBinding(ClusterAdapter.UnverifiedRowHolder target, View source) {
    this.target = target;

    target.unverifiedClusterBanner = Utils.findRequiredViewAsType(source, R.id.unverified_cluster_banner, "field 'unverifiedClusterBanner'", ImageView.class);
    target.unverifiedClusterCount = Utils.findRequiredViewAsType(source, R.id.unverified_cluster_count_field, "field 'unverifiedClusterCount'", TextView.class);
    target.verifyEmailDescription = Utils.findRequiredViewAsType(source, R.id.verify_email_description, "field 'verifyEmailDescription'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ClusterAdapter.UnverifiedRowHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped first, so a second unbind() throws instead of passing silently.
    this.target = null;

    // Nulling the fields drops the holder's references to the row's views.
    target.unverifiedClusterBanner = null;
    target.unverifiedClusterCount = null;
    target.verifyEmailDescription = null;
  }
}
