/*
 * Event naming, by a ClustersActivity.FragmentName value, which fragment should be taken off
 * screen; the name can be replaced through its setter.
 */
package com.synetro.android.events;

import com.synetro.android.activities.ClustersActivity;

public class RemoveFragmentEvent {

    ClustersActivity.FragmentName fragmentName;

    public RemoveFragmentEvent(ClustersActivity.FragmentName fragmentName){
        this.fragmentName = fragmentName;
    }

    public ClustersActivity.FragmentName getFragmentName() {
        return fragmentName;
    }

    public void setFragmentName(ClustersActivity.FragmentName fragmentName) {
        this.fragmentName = fragmentName;
    }
}
