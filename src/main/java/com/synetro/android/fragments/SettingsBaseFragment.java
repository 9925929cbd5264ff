/*
 * Settings screens start from this base fragment: it empties the options menu and lets subclasses
 * call showDoneCancel to put up Done and Cancel buttons. On big tablets the buttons go into
 * dialogActionbarContainer; elsewhere they become the custom view of the support action bar. A
 * click on either button calls the matching hook, which subclasses override, and takes the buttons
 * away again.
 */
package com.synetro.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synetro.android.R;

public class SettingsBaseFragment extends TabletFragment {
    public ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar is fetched once here, so showDoneCancel and the resets must only run
        // after onCreate.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // super is not called, so settings screens show no menu items.
        menu.clear();
    }

    @SuppressLint("NewApi")
    private void resetActionBar() {
        // The one-argument form replaces every flag, so SHOW_CUSTOM is dropped and the Done/Cancel
        // view stops showing, while the up arrow and title return.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    }

    private void showDoneCancelActionbar() {
        LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customActionbarView = inflater.inflate(R.layout.actionbar_custom_done_cancel, null);
        customActionbarView.findViewById(R.id.actionbar_done).setOnClickListener(view -> {
            onActionBarDoneClicked();
            resetActionBar();
        });
        customActionbarView.findViewById(R.id.actionbar_cancel).setOnClickListener(view -> {
            onActionBarCancelClicked();
            resetActionBar();
        });

        //Show the custom action bar view and hide the normal Home icon.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        // MATCH_PARENT in both directions makes the buttons fill the whole bar.
        actionBar.setCustomView(customActionbarView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showDoneCancelDialogActionbar() {
        // attachToRoot is false so the view can be added below and later removed by reference in
        // resetDialogActionBar.
        final View customDialogActionbarView = LayoutInflater.from(context).inflate(R.layout.actionbar_custom_done_cancel, dialogActionbarContainer, false);
        customDialogActionbarView.findViewById(R.id.actionbar_done).setOnClickListener(view -> {
            // Here the buttons are removed before the hook runs, whereas the phone bar calls the
            // hook first and resets after.
            resetDialogActionBar(customDialogActionbarView);
            onActionBarDoneClicked();
        });
        customDialogActionbarView.findViewById(R.id.actionbar_cancel).setOnClickListener(view -> {
            resetDialogActionBar(customDialogActionbarView);
            onActionBarCancelClicked();
        });

        // The title is hidden while the buttons show and made visible again by
        // resetDialogActionBar.
        dialogActionbarContainer.findViewById(R.id.dialog_actionbar_title).setVisibility(View.GONE);
        dialogActionbarContainer.addView(customDialogActionbarView);
    }

    private void resetDialogActionBar(View customDialogActionbarView) {
        dialogActionbarContainer.removeView(customDialogActionbarView);
        dialogActionbarContainer.findViewById(R.id.dialog_actionbar_title).setVisibility(View.VISIBLE);
    }

    @SuppressLint("NewApi")
    protected void showDoneCancel() {
        if (resources.getBoolean(R.bool.isBigTablet)) {
            showDoneCancelDialogActionbar();
        } else {
            showDoneCancelActionbar();
        }
    }

    /**
     * Both hooks do nothing by default.
     */
    protected void onActionBarCancelClicked() {
    }

    protected void onActionBarDoneClicked() {
    }
}
