/*
 * Connects a holder for rows of three or more photos to the views of its inflated row. The row has
 * three fixed photo cells, each with an image, a flag marker, an overlay text, a container and a
 * video icon, plus the container that takes further cells. The constructor fills the holder's
 * fields from the row's root view, and unbind empties them again, once only.
 */
package com.synetro.android.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synetro.android.R;

public class PhotoFluidLayoutFragment$ThreeRowHolder_ViewBinding implements Unbinder {
  private PhotoFluidLayoutFragment.ThreeRowHolder target;

  @UiThread
  public PhotoFluidLayoutFragment$ThreeRowHolder_ViewBinding(PhotoFluidLayoutFragment.ThreeRowHolder target,
      View source) {
    // Kept so that unbind can later null the same fields the constructor fills below.
    this.target = target;

    // Every lookup is by id inside source only. A missing id or a view of another type ends in an
    // exception that names the field, so a layout change must keep these ids and types.
    target.additionalPhotosContainer = Utils.findRequiredViewAsType(source, R.id.additional_photos_container, "field 'additionalPhotosContainer'", LinearLayout.class);
    target.photo1 = Utils.findRequiredViewAsType(source, R.id.photo1, "field 'photo1'", ImageView.class);
    target.photo2 = Utils.findRequiredViewAsType(source, R.id.photo2, "field 'photo2'", ImageView.class);
    target.photo3 = Utils.findRequiredViewAsType(source, R.id.photo3, "field 'photo3'", ImageView.class);
    target.photoFlagged1 = Utils.findRequiredViewAsType(source, R.id.flagged_photo1, "field 'photoFlagged1'", ImageView.class);
    target.photoFlagged2 = Utils.findRequiredViewAsType(source, R.id.flagged_photo2, "field 'photoFlagged2'", ImageView.class);
    target.photoFlagged3 = Utils.findRequiredViewAsType(source, R.id.flagged_photo3, "field 'photoFlagged3'", ImageView.class);
    target.overlayText1 = Utils.findRequiredViewAsType(source, R.id.overlay_text1, "field 'overlayText1'", TextView.class);
    target.overlayText2 = Utils.findRequiredViewAsType(source, R.id.overlay_text2, "field 'overlayText2'", TextView.class);
    target.overlayText3 = Utils.findRequiredViewAsType(source, R.id.overlay_text3, "field 'overlayText3'", TextView.class);
    target.cellContainer1 = Utils.findRequiredViewAsType(source, R.id.cell_container1, "field 'cellContainer1'", RelativeLayout.class);
    target.cellContainer2 = Utils.findRequiredViewAsType(source, R.id.cell_container2, "field 'cellContainer2'", RelativeLayout.class);
    target.cellContainer3 = Utils.findRequiredViewAsType(source, R.id.cell_container3, "field 'cellContainer3'", RelativeLayout.class);
    // The video icons are read as plain views, so their type in the layout is not checked.
    target.videoIcon1 = Utils.findRequiredView(source, R.id.video_icon1, "field 'videoIcon1'");
    target.videoIcon2 = Utils.findRequiredView(source, R.id.video_icon2, "field 'videoIcon2'");
    target.videoIcon3 = Utils.findRequiredView(source, R.id.video_icon3, "field 'videoIcon3'");
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotoFluidLayoutFragment.ThreeRowHolder target = this.target;
    // Clearing this.target before the fields makes a second unbind throw instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.additionalPhotosContainer = null;
    target.photo1 = null;
    target.photo2 = null;
    target.photo3 = null;
    target.photoFlagged1 = null;
    target.photoFlagged2 = null;
    target.photoFlagged3 = null;
    target.overlayText1 = null;
    target.overlayText2 = null;
    target.overlayText3 = null;
    target.cellContainer1 = null;
    target.cellContainer2 = null;
    target.cellContainer3 = null;
    target.videoIcon1 = null;
    target.videoIcon2 = null;
    target.videoIcon3 = null;
  }
}
