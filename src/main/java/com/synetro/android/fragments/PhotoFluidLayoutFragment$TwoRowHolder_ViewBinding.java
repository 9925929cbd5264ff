/*
 * Connects a two-photo row holder to its row's views: for each photo an image, a flag marker, an
 * overlay text, a cell container and a video icon. The constructor looks each one up by id in the
 * row view and unbind clears them, after which a further unbind throws.
 */
package com.synetro.android.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synetro.android.R;

public class PhotoFluidLayoutFragment$TwoRowHolder_ViewBinding implements Unbinder {
  private PhotoFluidLayoutFragment.TwoRowHolder target;

  @UiThread
  public PhotoFluidLayoutFragment$TwoRowHolder_ViewBinding(PhotoFluidLayoutFragment.TwoRowHolder target,
      View source) {
    // Stored only so that unbind can find the holder to clear.
    this.target = target;

    // A missing id or a wrong view type stops construction with an exception naming the field.
    target.photo1 = Utils.findRequiredViewAsType(source, R.id.photo1, "field 'photo1'", ImageView.class);
    target.photo2 = Utils.findRequiredViewAsType(source, R.id.photo2, "field 'photo2'", ImageView.class);
    target.photoFlagged1 = Utils.findRequiredViewAsType(source, R.id.flagged_photo1, "field 'photoFlagged1'", ImageView.class);
    target.photoFlagged2 = Utils.findRequiredViewAsType(source, R.id.flagged_photo2, "field 'photoFlagged2'", ImageView.class);
    target.overlayText1 = Utils.findRequiredViewAsType(source, R.id.overlay_text1, "field 'overlayText1'", TextView.class);
    target.overlayText2 = Utils.findRequiredViewAsType(source, R.id.overlay_text2, "field 'overlayText2'", TextView.class);
    target.cellContainer1 = Utils.findRequiredViewAsType(source, R.id.cell_container1, "field 'cellContainer1'", RelativeLayout.class);
    target.cellContainer2 = Utils.findRequiredViewAsType(source, R.id.cell_container2, "field 'cellContainer2'", RelativeLayout.class);
    // Looked up without a type check, since the holder keeps these as plain views.
    target.videoIcon1 = Utils.findRequiredView(source, R.id.video_icon1, "field 'videoIcon1'");
    target.videoIcon2 = Utils.findRequiredView(source, R.id.video_icon2, "field 'videoIcon2'");
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotoFluidLayoutFragment.TwoRowHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is nulled before the fields so that a repeated call hits the check above.
    this.target = null;

    target.photo1 = null;
    target.photo2 = null;
    target.photoFlagged1 = null;
    target.photoFlagged2 = null;
    target.overlayText1 = null;
    target.overlayText2 = null;
    target.cellContainer1 = null;
    target.cellContainer2 = null;
    target.videoIcon1 = null;
    target.videoIcon2 = null;
  }
}
