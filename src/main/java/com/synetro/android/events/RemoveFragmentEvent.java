package com.synetro.android.events;

import com.synetro.android.activities.ClustersActivity;

/**
 * Names the ClustersActivity fragment a subscriber should take off screen.
 */
public class RemoveFragmentEvent {

    ClustersActivity.FragmentName fragment_name;

    public RemoveFragmentEvent(ClustersActivity.FragmentName fragment_name){
        this.fragment_name = fragment_name;
    }

    public ClustersActivity.FragmentName getFragment_name() {
        return fragment_name;
    }

    public void setFragment_name(ClustersActivity.FragmentName fragment_name) {
        this.fragment_name = fragment_name;
    }
}
