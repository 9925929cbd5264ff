package com.synetro.android.activities;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;

import com.synetro.android.R;

/**
 * Binds the activity's resource values into its fields. It binds no views, so unbind() has
 * nothing to clear.
 */
public class ClustersActivity_ViewBinding implements Unbinder {

  @UiThread
  public ClustersActivity_ViewBinding(ClustersActivity target, View source) {
    Context context = source.getContext();
    Resources res = context.getResources();

    target.actionBarHeight = res.getDimensionPixelSize(R.dimen.action_bar_height);
    target.navigationAnimationDuration = res.getInteger(R.integer.navigation_animation_duration);
  }

  @Override
  @CallSuper
  public void unbind() {
  }
}
