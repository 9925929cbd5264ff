/*
 * Connects a PostNoteFragment's three view fields to views in its layout, then clears them again.
 * The constructor looks each one up by id and assigns it, and unbind sets the fields back to null.
 */
package com.synetro.android.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synetro.android.R;

/**
 * Binds the note field, its container and the overlay container of a PostNoteFragment.
 */
public class PostNoteFragment_ViewBinding implements Unbinder {
  private PostNoteFragment target;

  @UiThread
  public PostNoteFragment_ViewBinding(PostNoteFragment target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field when its id is absent from source or, for
    // the typed lookups, when the view is not of the expected class.
    target.noteField = Utils.findRequiredViewAsType(source, R.id.note_field, "field 'noteField'", EditText.class);
    target.noteContainer = Utils.findRequiredView(source, R.id.note_container, "field 'noteContainer'");
    target.overlayContainer = Utils.findRequiredViewAsType(source, R.id.overlay_container, "field 'overlayContainer'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PostNoteFragment target = this.target;
    // Nulling target first makes a second unbind fail here instead of silently clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.noteField = null;
    target.noteContainer = null;
    target.overlayContainer = null;
  }
}
