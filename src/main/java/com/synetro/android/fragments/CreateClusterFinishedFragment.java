/*
 * Shows the final "finishing" step of space creation as a darkened tablet screen with the options
 * menu emptied, and makes its root view swallow taps so nothing behind it reacts.
 */
package com.synetro.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.synetro.android.R;

public class CreateClusterFinishedFragment extends TabletFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setOnClickListener makes a view clickable even when the listener is null, so taps on the
        // root are consumed here instead of reaching views stacked behind this fragment.
        getView().setOnClickListener(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionbarTitleResource = R.string.finishing;
        hasDarkened = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before the base class runs, so items left by the activity or earlier
        // fragments don't stay on this screen; only what the base class adds remains.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected View getSubView() {
        return LayoutInflater.from(context).inflate(R.layout.fragment_create_cluster_finished, null);
    }

    @Override
    protected void setupTabletUI() {
        super.setupTabletUI();
    }
}
