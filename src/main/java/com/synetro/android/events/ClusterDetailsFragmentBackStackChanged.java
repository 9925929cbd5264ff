package com.synetro.android.events;

/**
 * The number of screens stacked in the cluster detail changed.
 */
public class ClusterDetailsFragmentBackStackChanged {

    private int previousCount;
    private int currentCount;

    public ClusterDetailsFragmentBackStackChanged(int previousCount, int currentCount) {
        this.previousCount = previousCount;
        this.currentCount = currentCount;
    }
}
