/*
 * Feeds a list of clusters to a ListView, with an optional header row at position 0 that asks the
 * user to verify an email to reach unverified clusters. When the unverified map is non-empty,
 * `listIncrement` becomes 1 and every position after the header is shifted down by one to index
 * `clusters`; getItem gives null for the header. getView picks one of two row layouts by
 * getItemViewType and fills it through a ButterKnife-bound holder. The setters replace state and
 * call notifyDataSetChanged so the list redraws.
 */
package com.synetro.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.synetro.android.R;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.validators.ClusterValidator;
import com.synetro.android.utils.CrashLog;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ClusterAdapter extends BaseAdapter {
    public static final int UNVERIFIED_CELL = 0;
    public static final int CLUSTER_CELL = 1;

    private Context context;
    private boolean areUnverifiedClusters = false;
    private ArrayList<Cluster> clusters;
    private LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters;
    private String emailToVerify;
    /**
     * Either 0 or 1: the number of header rows before the clusters. For example, with three
     * clusters and a header, getCount is 4 and position 1 maps to clusters.get(0).
     */
    private int listIncrement = 0;
    private String selectedClusterId;
    private final Resources resources;
    /**
     * Read once from resources; on big tablets the selected cluster's row drops its gradient
     * overlay.
     */
    private boolean isBigTablet;

    public ClusterAdapter(Context context, ArrayList<Cluster> clusters, LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters) {
        CrashLog.log("ClusterAdapter ctor.  Clusters: %d, unverified: %d", clusters.size(), unverifiedClusters == null ? 0 : unverifiedClusters.size());
        resources = context.getResources();
        isBigTablet = resources.getBoolean(R.bool.isBigTablet);
        this.context = context;
        this.clusters = clusters;

        setUnverifiedClusters(unverifiedClusters);
    }

    /**
     * Replaces the list reference and redraws; the header state is left as it was.
     */
    public void setClusters(ArrayList<Cluster> clusters) {
        CrashLog.log("ClusterAdapter.setClusters size:%d", clusters.size());
        this.clusters = clusters;
        notifyDataSetChanged();
    }

    public void setSelectedClusterId(String clusterId) {
        CrashLog.log("ClusterAdapter.setSelectedClusterId id:%s", clusterId);
        this.selectedClusterId = clusterId;
        notifyDataSetChanged();
    }

    public void setUnverifiedClusters(LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters) {
        CrashLog.log("ClusterAdapter.setUnverifiedClusters size:%s", unverifiedClusters == null ? 0 : unverifiedClusters.size());
        this.unverifiedClusters = unverifiedClusters;
        // The map must not be null here, since its size is read; an empty map removes the header
        // row.
        areUnverifiedClusters = unverifiedClusters.size() > 0;
        listIncrement = areUnverifiedClusters ? 1 : 0;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return clusters.size() + listIncrement;
    }

    @Override
    public Cluster getItem(int position) {
        // The header offset is subtracted first; positions before the first cluster or past the
        // end give null instead of throwing.
        int realPosition = position - listIncrement;
        return clusters != null && realPosition >= 0 && realPosition < clusters.size() ? clusters.get(realPosition) : null;
    }

    @Override
    public long getItemId(int index) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, one for each cell constant, so the ListView only hands back a recycled row
        // of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int type;

        // Only position 0, and only while unverified clusters exist, is the header; every other
        // position is a cluster row.
        if (areUnverifiedClusters && position == 0) {
            type = UNVERIFIED_CELL;
        } else {
            type = CLUSTER_CELL;
        }

        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cellView;
        int viewType = getItemViewType(position);

        switch (viewType) {
            case UNVERIFIED_CELL: {
                CrashLog.log("ClusterAdapter.getView UNVERIFIED_CELL listInc:%d, areUnverified:%b", listIncrement, areUnverifiedClusters);
                cellView = getUnverifiedCellView(convertView, parent);
                break;
            }

            case CLUSTER_CELL: {
                CrashLog.log("ClusterAdapter.getView CLUSTER_CELL listInc:%d, areUnverified:%b", listIncrement, areUnverifiedClusters);
                cellView = getClusterCellView(position, convertView, parent);
                break;
            }

            // getItemViewType returns only the two constants, so this branch only supplies an
            // empty view as a fallback.
            default:
                cellView = new View(context);
                break;
        }

        return cellView;
    }

    /**
     * New rows are inflated against the parent without being attached to it; recycled ones reuse
     * the RowHolder stored as their tag.
     */
    private View getClusterCellView(int position, View convertView, ViewGroup parent) {
        View cellView;
        RowHolder holder;
        if (convertView == null) {
            cellView = LayoutInflater.from(context).inflate(R.layout.cluster_row_item, parent, false);
            holder = new RowHolder(cellView);
            cellView.setTag(holder);
        } else {
            cellView = convertView;
            holder = (RowHolder) convertView.getTag();
        }

        final Cluster cluster = getItem(position);
        if (cluster != null) {
            // The overlay is hidden only on a big tablet, for the row whose id equals the selected
            // id ignoring case; on other devices it is always shown.
            final boolean showOverlay = !isBigTablet || !cluster.getId().equalsIgnoreCase(selectedClusterId);
            ViewUtils.setVisibility(holder.radialGradientOverlay, showOverlay);

            // Without a banner photo id the image is cleared and a plain background color is set,
            // so a recycled row does not keep another cluster's banner.
            if (cluster.getBannerPhotoId() != null) {
                GlideApp.with(context).load(cluster.getBannerImages().getBanner()).into(holder.clusterBanner);
            } else
                {
                    holder.clusterBanner.setImageDrawable(null);
                ViewUtils.setBackground(holder.clusterBanner, resources.getDrawable(R.color.cluster_blue));
            }

            holder.clusterName.setText(cluster.getName());
            holder.clusterInfo.setText(resources.getString(R.string.cluster_row_info_string,
                    Integer.toString(cluster.getMembersCount()),
                    Integer.toString(cluster.getPhotosCount())));

            // The invited marker shows until the cluster has been visited. The activity count and
            // description are filled only when there are unread updates, and otherwise their
            // container is hidden.
            ViewUtils.setVisibility(holder.invitedView, !ClusterValidator.hasBeenVisited(cluster));

            ViewUtils.setVisibility(holder.activityContainer, ClusterValidator.hasUnreadUpdates(cluster));
            if (ClusterValidator.hasUnreadUpdates(cluster)) {
                holder.activityCount.setText(String.valueOf(cluster.getUnreadKinds().getTotalActivityCount()));
                holder.activityDescription.setText(cluster.getUnreadKinds().getActivityDescription());
            }

            // Hidden clusters still take a list slot, so positions stay aligned with `clusters`.
            // Their row is drawn invisible, and a recycled row shown again for a visible one.
            cellView.setVisibility(cluster.isVisible() ? View.VISIBLE : View.INVISIBLE);
        }
        return cellView;
    }

    private View getUnverifiedCellView(View convertView, ViewGroup parent) {
        View cellView;
        UnverifiedRowHolder holder;
        if (convertView == null) {
            cellView = LayoutInflater.from(context).inflate(R.layout.unverified_cluster_row_item, parent, false);
            holder = new UnverifiedRowHolder(cellView);
            cellView.setTag(holder);
        } else {
            cellView = convertView;
            holder = (UnverifiedRowHolder) convertView.getTag();
        }

        // Walking the keys to the end leaves `emailToVerify` on the last key in the
        // LinkedHashMap's insertion order; only that email and the first cluster in its list are
        // shown.
        Iterator<String> iterator = unverifiedClusters.keySet().iterator();
        while (iterator.hasNext()) {
            emailToVerify = iterator.next();
        }

        String clusterName = unverifiedClusters.get(emailToVerify).get(0).getName();
        String clusterImageURL = unverifiedClusters.get(emailToVerify).get(0).getBannerImages().getBanner();

        final int unverifiedCount = unverifiedClusters.get(emailToVerify).size();
        // Exactly one cluster uses the singular string. Any other count uses the formatted plural
        // with `unverifiedCount`.
        String clusterCount = unverifiedCount == 1 ? resources.getString(R.string.one_unverified_cluster)
                : resources.getString(R.string.x_unverified_clusters, unverifiedCount);

        String verifyEmailText = resources.getString(R.string.verify_to_access, emailToVerify, clusterName);

        GlideApp.with(context).load(clusterImageURL)
                .into(holder.unverifiedClusterBanner);
        holder.unverifiedClusterCount.setText(clusterCount);
        holder.verifyEmailDescription.setText(verifyEmailText);
        return cellView;
    }

    static class RowHolder {
        @BindView(R.id.radial_gradient_overlay)
        View radialGradientOverlay;
        @BindView(R.id.cluster_banner)
        ImageView clusterBanner;
        @BindView(com.synetro.android.tripcast.R.id.cluster_name)
        TextView clusterName;
        @BindView(R.id.invited_view)
        View invitedView;
        @BindView(R.id.activity_container)
        View activityContainer;
        @BindView(R.id.activity_count)
        TextView activityCount;
        @BindView(R.id.activity_description)
        TextView activityDescription;
        @BindView(R.id.cluster_info)
        TextView clusterInfo;

        public RowHolder(View view) {
            // Binding fills the annotated fields from `view`; the caller then stores the holder as
            // the row tag for reuse.
            ButterKnife.bind(this, view);
        }
    }

    static class UnverifiedRowHolder {
        @BindView(R.id.unverified_cluster_banner)
        ImageView unverifiedClusterBanner;
        @BindView(R.id.unverified_cluster_count_field)
        TextView unverifiedClusterCount;
        @BindView(R.id.verify_email_description)
        TextView verifyEmailDescription;

        public UnverifiedRowHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
