package com.synetro.android.application;

import com.synetro.android.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Settings fixed for this build of the app.
 */
public class ApplicationConstants {

    /**
     * The flavor of this build (BuildConfig.FLAVOR).
     */
    public static final ClusterApplication.PRODUCT_FLAVOR PRODUCT_FLAVOR = ClusterApplication.PRODUCT_FLAVOR.TRIPCAST;

    /**
     * The tabs of a cluster, first to last. The tab bar has room for three or four.
     */
    public static final ClusterApplication.TAB_FRAGMENTS[] TabFragmentSet = {
            ClusterApplication.TAB_FRAGMENTS.FEED_FRAGMENT,
            ClusterApplication.TAB_FRAGMENTS.GRID_FRAGMENT,
            ClusterApplication.TAB_FRAGMENTS.MAP_FRAGMENT,
            ClusterApplication.TAB_FRAGMENTS.ACTIVITY_FRAGMENT
    };

    /**
     * The icon of each kind of tab.
     */
    public static final Map<ClusterApplication.TAB_FRAGMENTS, Integer> TabIcons =
            new EnumMap<ClusterApplication.TAB_FRAGMENTS, Integer>(ClusterApplication.TAB_FRAGMENTS.class);

    static {
        TabIcons.put(ClusterApplication.TAB_FRAGMENTS.FEED_FRAGMENT, R.drawable.ic_tab_feed);
        TabIcons.put(ClusterApplication.TAB_FRAGMENTS.GRID_FRAGMENT, R.drawable.ic_tab_grid);
        TabIcons.put(ClusterApplication.TAB_FRAGMENTS.MAP_FRAGMENT, R.drawable.ic_tab_map);
        TabIcons.put(ClusterApplication.TAB_FRAGMENTS.ACTIVITY_FRAGMENT, R.drawable.ic_tab_activity);
        TabIcons.put(ClusterApplication.TAB_FRAGMENTS.MEMBERS_FRAGMENT, R.drawable.ic_tab_members);
    }
}
