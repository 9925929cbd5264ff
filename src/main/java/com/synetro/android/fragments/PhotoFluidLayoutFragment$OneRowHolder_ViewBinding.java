/*
 * Binds the four views of a one-photo row holder. The constructor looks each one up by id inside
 * the row's root view and stores it in the holder's fields, and unbind clears those fields again.
 * The binding keeps the holder it filled, so unbind can run only once.
 */
package com.synetro.android.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synetro.android.R;

public class PhotoFluidLayoutFragment$OneRowHolder_ViewBinding implements Unbinder {
  private PhotoFluidLayoutFragment.OneRowHolder target;

  @UiThread
  public PhotoFluidLayoutFragment$OneRowHolder_ViewBinding(PhotoFluidLayoutFragment.OneRowHolder target,
      View source) {
    this.target = target;

    // Each lookup fails with an error naming the field when the id is absent from source or the
    // view has another type.
    target.photo1 = Utils.findRequiredViewAsType(source, R.id.photo1, "field 'photo1'", ImageView.class);
    target.photoFlagged1 = Utils.findRequiredViewAsType(source, R.id.flagged_photo1, "field 'photoFlagged1'", ImageView.class);
    target.overlayText = Utils.findRequiredViewAsType(source, R.id.overlay_text, "field 'overlayText'", TextView.class);
    target.videoIcon = Utils.findRequiredView(source, R.id.video_icon, "field 'videoIcon'");
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotoFluidLayoutFragment.OneRowHolder target = this.target;
    // A second call finds the target already nulled by the first and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.photo1 = null;
    target.photoFlagged1 = null;
    target.overlayText = null;
    target.videoIcon = null;
  }
}
