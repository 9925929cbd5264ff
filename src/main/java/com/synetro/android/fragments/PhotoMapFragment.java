/*
 * Shows the posts of one cluster as photo markers on a Google map and opens the photo slider or
 * the video player when a marker is tapped. On activity creation it adds a child
 * PrimaryMapFragment; that child's map-ready callback stores the map in static fields and calls
 * fetchPhotos, which requests the cluster's posts and passes them to loadPhotosIntoMap. Each
 * located post gets a Glide thumbnail load whose MapMarkerTarget adds the item to the
 * ClusterManager once the bitmap arrives, and PhotoRenderer draws framed thumbnails and counted
 * cluster icons from those bitmaps. A RefreshClusterPhotosEvent on the default EventBus repeats
 * the fetch.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.activities.VideoPlayerActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusteredPhotoItem;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterPostsResponse;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PhotoMapFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onActivityCreated; the owner key is
     * also reused as an intent extra for the photo slider.
     */
    private static final String CLUSTER_ID = "cluster_id";
    private static final String CLUSTER_PHOTOS_COUNT = "cluster_photos_count";
    private static final String CLUSTER_OWNER_ID = "cluster_owner_id";

    private static final int DEFAULT_PHOTO_WIDTH = 200;

    /**
     * The map and its ready flag are static so the static PrimaryMapFragment can set them from its
     * callback; they are shared by every instance of this fragment.
     */
    protected static GoogleMap googleMap = null;

    private EventBus eventBus = EventBus.getDefault();
    private PhotoRenderer photoRenderer;

    private String clusterId;
    private int clusterPhotosCount;
    private String clusterOwnerId;

    /**
     * Emptied on each load and refilled one item at a time as thumbnails finish loading.
     */
    private ArrayList<ClusteredPhotoItem> clusteredPhotoItems = new ArrayList<>();
    private static boolean isMapReady = false;
    private static Resources resources;

    private ClusterManager<ClusteredPhotoItem> clusterManager;
    /**
     * Holds each located post's Glide target so the next load can cancel thumbnails still in
     * flight before it replaces the ClusterManager.
     */
    private Map<ClusterPost, MapMarkerTarget> targetMap = new HashMap<>();
    /**
     * Set by showNoLocationPhotosAlert and read when the options menu is rebuilt.
     */
    private boolean shouldDisplayNoLocationPostsMessage;
    /**
     * Null until onActivityCreated; toasts, intents, the ClusterManager and the renderer all use
     * it.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registration lasts until onDestroy, so a RefreshClusterPhotosEvent triggers a refetch
        // for as long as the fragment exists.
        eventBus.register(this);
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_map, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_photo_map, menu);

        // The about item becomes visible only after a load returned fewer posts than the expected
        // count.
        if(this.shouldDisplayNoLocationPostsMessage) {
            menu.findItem(R.id.action_about).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_about) {
                    Toast.makeText(context, "Some posts don't include location information so they won't appear on the map.", Toast.LENGTH_LONG).show();
        }
        // The toast is shown, but the item is still passed to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the fragment with its cluster id, the expected number of posts and the owner id
     * stored as arguments.
     */
    public static PhotoMapFragment newInstance(String clusterId, int clusterPhotosCount, String clusterOwnerId) {
        PhotoMapFragment photoMapFragment = new PhotoMapFragment();

        Bundle args = new Bundle();
        photoMapFragment.setArguments(args);

        args.putString(CLUSTER_ID, clusterId);
        args.putInt(CLUSTER_PHOTOS_COUNT, clusterPhotosCount);
        args.putString(CLUSTER_OWNER_ID, clusterOwnerId);

        return photoMapFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity thisActivity = getActivity();
        this.context = thisActivity;

        // Stored statically because PhotoRenderer decodes its marker backgrounds through these
        // resources.
        PhotoMapFragment.resources = getResources();

        Bundle args = getArguments();
        // Without arguments the id stays null and the count stays 0, and a count of 0 can never
        // trigger the no-location alert.
        if(args != null) {
            clusterId = args.getString(CLUSTER_ID);
            clusterPhotosCount = args.getInt(CLUSTER_PHOTOS_COUNT);
            clusterOwnerId = args.getString(CLUSTER_OWNER_ID);
        }

        // The posts are fetched once the map is ready (PrimaryMapFragment.onMapReady), so they
        // are never dropped or drawn on an earlier map.
        setupMap();

        // Runs after the map is already set up; a failed check only shows a toast and
        // returns false, which is ignored here.
        checkGooglePlayServices(thisActivity);
    }

    /**
     * Returns true only when Play Services reports SUCCESS; any other status shows a short toast
     * and returns false.
     */
    public static boolean checkGooglePlayServices(Activity activity) {
        int googlePlayServicesCheck = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        if(googlePlayServicesCheck != ConnectionResult.SUCCESS) {
            Toast.makeText(activity, "We cannot show the map until Google Play Services is updated on your device. Sorry!", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;

    }


    /**
     * Requests the cluster's posts for the map; on success the posts go onto the map first, and
     * then their number is checked against the expected count.
     */
    private void fetchPhotos() {
        new GetClusterPostsRequest(clusterId, GetClusterPostsRequest.SortAction.FAVORITES,
                null, 1000, GetClusterPostsRequest.RequestType.MAP_REQUEST).get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                ClusterPostsResponse typedResult = (ClusterPostsResponse) response.getDeserializedResult();
                loadPhotosIntoMap(typedResult.getPosts());
                showNoLocationPhotosAlert(typedResult.getPosts().size());
            }

            @Override
            public void onFailure(ApiResponse errorResponse) {

            }
        });
    }

    /**
     * Replaces the R.id.map container with a new PrimaryMapFragment through the child manager, so
     * that map fragment's getParentFragment is this fragment.
     */
    private void setupMap() {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment mapFragment = new PrimaryMapFragment();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.map, mapFragment).commit();
    }

    /**
     * Compares the number of returned posts with clusterPhotosCount: with a count of 10 and 8
     * posts returned, the flag is set and the menu is rebuilt so onCreateOptionsMenu shows the
     * about item.
     */
    private void showNoLocationPhotosAlert(int visiblePostsLength) {
        if(visiblePostsLength < clusterPhotosCount) {
            this.shouldDisplayNoLocationPostsMessage = true;

            Activity activity = (Activity)context;
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Rebuilds the markers from scratch: it clears the map, cancels old thumbnail loads, installs
     * a new ClusterManager and renderer, starts one thumbnail load per located post, wires the
     * click listeners and fits the camera to the posts.
     */
    private void loadPhotosIntoMap(ArrayList<ClusterPost> photos) {
        // With the map not ready or with a null or empty list, nothing is cleared, so any earlier
        // markers stay on the map.
        if(!isMapReady) return;

        if(photos == null || photos.size() == 0) return;

        // The markers and the thumbnails still loading of an earlier load are dropped, so each
        // post is drawn once.
        googleMap.clear();
        for (MapMarkerTarget oldTarget : targetMap.values()) Glide.with(this).clear(oldTarget);
        targetMap.clear();

        // A new manager per load; the MapMarkerTarget objects always add to the manager current
        // when their bitmap arrives.
        this.clusterManager = new ClusterManager<>(context, googleMap);
        photoRenderer = new PhotoRenderer(context, googleMap, clusterManager);

        clusterManager.setRenderer(photoRenderer);
        // The manager re-clusters on camera moves and dispatches marker taps to the item and
        // cluster listeners set below.
        googleMap.setOnCameraChangeListener(clusterManager);
        googleMap.setOnMarkerClickListener(clusterManager);

        // clear previous data
        clusteredPhotoItems.clear();

        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        // LatLngBounds.Builder.build throws when no point was included, so the camera fit is only
        // scheduled after at least one located post.
        boolean boundsIncluded = false;

        // Will store all IDs of the photos in the cluster for later use in PhotoSliderActivity
        final ArrayList<String> clusterPhotoIds = new ArrayList<>();

        // Ids are collected for every post, located or not, in response order: for posts A (no
        // location), B and C the list is [A, B, C] and tapping C gives photo index 2.
        for(ClusterPost post : photos) {
            /* cache the id of this photo */
            clusterPhotoIds.add(post.getId());

            if (post.getLocation() != null) {
                double latitude = post.getLocation().getLatitude();
                double longitude = post.getLocation().getLongitude();

                boundsBuilder.include(new LatLng(latitude, longitude));
                boundsIncluded = true;

                // A marker appears only once its thumbnail loads; a post whose thumbnail never
                // loads gets no marker.
                MapMarkerTarget mapTarget = new MapMarkerTarget(new ClusteredPhotoItem(post));
                this.targetMap.put(post, mapTarget);

                // Glide
                Glide.with(this)
                        .asBitmap()
                        .load(post.getImageUrls().getThumbnail())
                        .into(mapTarget);

            }
        }

        // This will be triggered when user clicks a marker on the map
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ClusteredPhotoItem>() {
            @Override
            public boolean onClusterItemClick(ClusteredPhotoItem clusteredPhotoItem) {
                ClusterPost post = clusteredPhotoItem.getClusterPost();
                onMapItemClicked(post, clusterPhotoIds);
                return true;
            }
        });

        // This will be triggered when user clicks a Cluster icon on map
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ClusteredPhotoItem>() {
            @Override
            public boolean onClusterClick(Cluster<ClusteredPhotoItem> cluster) {
                // Opens whichever item the cluster's iterator yields first, instead of zooming
                // into the cluster.
                ClusteredPhotoItem clusteredPhotoItem = cluster.getItems().iterator().next();
                ClusterPost post = clusteredPhotoItem.getClusterPost();
                onMapItemClicked(post, clusterPhotoIds);
                // Returning true marks the tap as handled by this listener.
                return true;
            }
        });

        if(boundsIncluded) {
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // Fits all included posts with 100 px of padding, once the map has finished
                    // loading.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100));
                }
            });
        }
    }

    /**
     * Called when user clicked on map marker or cluster icon.
     * Videos are opened in the video player; any other post starts the PhotoSlider Activity.
     * @param post The photo item clicked on the map.
     * @param clusterPhotoIds Keeps the IDs of the photos in the cluster to pass them to PhotoSlider Activity.
     */
    private void onMapItemClicked(ClusterPost post, ArrayList<String> clusterPhotoIds) {

        // Posts of kind "v" open the video player with the full-size video URL; every other kind
        // opens the photo slider at the tapped post's index.
        if (post == null) return;

        if(!post.getKind().equals(("v"))) {
            // Start the Photo Slider Activity
            String idClickedPhoto = post.getId();
            // indexOf gives -1 when the tapped post's id is not in the list.
            int photoIndex = clusterPhotoIds.indexOf(idClickedPhoto);
            // Only the tapped post is handed over whole; the slider gets the others by id alone.
            HashMap<String, ClusterPost> cachedPhotos = new HashMap<>();
            cachedPhotos.put(idClickedPhoto, post);

            Intent photoSliderIntent = new Intent(context, PhotoSliderActivity.class);
            // The extra names match the argument keys used by PhotoSliderFragment.
            photoSliderIntent.putExtra("cluster_id", clusterId);
            photoSliderIntent.putExtra("photo_index", photoIndex);
            photoSliderIntent.putExtra(CLUSTER_OWNER_ID, clusterOwnerId);
            photoSliderIntent.putExtra("cluster_photo_ids", clusterPhotoIds);
            photoSliderIntent.putExtra("cached_photos", cachedPhotos);
            startActivity(photoSliderIntent);
        } else {
            Intent i = new Intent(context, VideoPlayerActivity.class);
            i.putExtra("video_path", post.getVideoUrls().getFullsize());
            startActivity(i);
        }

    }

    /**
     * Posts the given FragmentName value on the default bus for any subscriber of that type.
     */
    private void attachFragment(ClustersActivity.FragmentName fragment) {
        eventBus.post(fragment);
    }


    @Subscribe
    public void onEvent(RefreshClusterPhotosEvent refreshClusterEvent) {
        // A refresh that arrives before the map is ready still fetches, but loadPhotosIntoMap then
        // ignores the posts.
        fetchPhotos();
    }

    /**
     * Static nested map fragment that must be added as a child of PhotoMapFragment, because its
     * callback casts getParentFragment to that type.
     */
    public static class PrimaryMapFragment extends SupportMapFragment {
        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // The static map and ready flag are set before fetchPhotos runs, so the
                    // loadPhotosIntoMap check passes.
                    PhotoMapFragment.googleMap = map;
                    PhotoMapFragment.isMapReady = true;
                    PhotoMapFragment.googleMap.getUiSettings().setZoomControlsEnabled(false);
                    ((PhotoMapFragment) getParentFragment()).fetchPhotos();
                }
            });
        }
    }

    /**
     * Cluster renderer that replaces the default marker icons with the posts' thumbnails drawn
     * over drawable backgrounds.
     */
    private class PhotoRenderer extends DefaultClusterRenderer<ClusteredPhotoItem> {

        public PhotoRenderer(Context context, GoogleMap map, ClusterManager<ClusteredPhotoItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(ClusteredPhotoItem item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);

            // Items without a bitmap, or of kind "l", keep the default marker from super.
            if (item.getMarkerBitmap() != null && !item.getClusterPost().getKind().equals("l")) {
                // non-clustered photo -
                Bitmap tempBitmap = Bitmap.createBitmap(item.getMarkerBitmap());
                int markerHeight = tempBitmap.getHeight();
                int markerWidth = tempBitmap.getWidth();

                // NOTE - generate an arbitrary bitmap by decoding resources
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Canvas needs a mutable bitmap, so the background is decoded as mutable.
                options.inMutable = true;
                options.outHeight = markerHeight;
                options.outWidth = markerWidth;
                Bitmap bitmap = BitmapFactory.decodeResource(
                        resources,
                        R.drawable.non_clustered_photo_background,
                        options
                );

                // create a canvas allowing us to draw the resource onto our bitmap
                Canvas canvas = new Canvas(bitmap);
                int canvasWidth = bitmap.getWidth();
                int canvasHeight = bitmap.getHeight();
                int top = 0;
                int left = 0;

                // Crops the centre square of the thumbnail: a 300x200 image gives left 50 and the
                // rect (50, 0, 250, 200); a 200x300 image gives top 50 and the rect (0, 50, 200,
                // 250).
                if(markerWidth > markerHeight) {
                    left = (markerWidth - markerHeight) / 2;
                    markerWidth = markerWidth - left;
                } else if (markerHeight > markerWidth) {
                    top = (markerHeight - markerWidth) / 2;
                    markerHeight = markerHeight - top;
                }

                Rect src = new Rect(left, top, markerWidth, markerHeight);
                // The photo is inset 5 px at the left and top and 10 px at the right and bottom of
                // the background.
                Rect dst = new Rect(5, 5, canvasWidth - 10, canvasHeight - 10);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                canvas.drawBitmap(tempBitmap, src, dst, p);

                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            }
        }

        @Override
        public void onClustersChanged(Set<? extends Cluster<ClusteredPhotoItem>> clusters) {
            super.onClustersChanged(clusters);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<ClusteredPhotoItem> cluster, MarkerOptions markerOptions) {
            /*
             * For the cluster marker:
             *  - decode the clustered background bitmap
             *  - draw the first item's photo with padding into the bitmap
             *  - draw the number of items centered on top
             */
            super.onBeforeClusterRendered(cluster, markerOptions);
            if(cluster != null && cluster.getItems() != null) {
                // The number of items in the cluster, drawn as the label.
                String size = String.valueOf(cluster.getItems().size());

                ClusteredPhotoItem clusteredPhotoItem = cluster.getItems().iterator().next();
                if(clusteredPhotoItem != null && clusteredPhotoItem.getMarkerBitmap() != null
                        && !clusteredPhotoItem.getClusterPost().getKind().equals("l")) {

                    // The first item's whole thumbnail is scaled into the frame without any square
                    // crop; without a usable bitmap the default cluster icon stays.
                    Bitmap tempBitmap = Bitmap.createBitmap(clusteredPhotoItem.getMarkerBitmap());
                    int markerHeight = tempBitmap.getHeight();
                    int markerWidth = tempBitmap.getWidth();

                    // NOTE - generate an arbitrary bitmap by decoding resources
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    options.outHeight = markerHeight;
                    options.outWidth = markerWidth;
                    Bitmap bitmap = BitmapFactory.decodeResource(
                            resources,
                            R.drawable.clustered_photo_background,
                            options
                    );

                    // create a canvas allowing us to draw the resource onto our bitmap
                    Canvas canvas = new Canvas(bitmap);
                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                    int canvasWidth = bitmap.getWidth();
                    int canvasHeight = bitmap.getHeight();

                    // rect to copy from
                    Rect src = new Rect();
                    src.set(0, 0, markerWidth, markerHeight);

                    // rect to copy to, inset by 25px on each side
                    Rect dst = new Rect();
                    // The inset of 25 px is the same on all four sides.
                    dst.set(25,25, canvasWidth - 25, canvasHeight - 25);
                    canvas.drawBitmap(tempBitmap, src, dst, p);

                    // set initial values for font color and size
                    p.setColor(Color.WHITE);
                    p.setTextSize(60.f);

                    // set shadow for the text
                    p.setShadowLayer(1f, 0f, 1f, Color.BLACK);

                    // Center the text in the bitmap.
                    Rect bounds = new Rect();
                    p.getTextBounds(size, 0, size.length(), bounds);

                    // y is the text baseline, so adding the text height centres the glyphs: for a
                    // 200x200 background and text bounds 40x44, x is 80 and y is 122.
                    int x = (canvasWidth - bounds.width()) / 2;
                    int y = (canvasHeight + bounds.height()) / 2;

                    // draw text on top of canvas at appropriate position
                    canvas.drawText(size, x, y, p);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                }
            }
        }
    }

    /**
     * Glide target for one post's thumbnail; when the bitmap arrives it puts the item on the map.
     */
    class MapMarkerTarget extends SimpleTarget<Bitmap> {

        private ClusteredPhotoItem photoItem;

        public MapMarkerTarget(ClusteredPhotoItem photoItem) {
            this.photoItem = photoItem;
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            // The renderer reads this bitmap when it builds the item or cluster icon.
            this.photoItem.setMarkerBitmap(resource);

            PhotoMapFragment.this.clusteredPhotoItems.add(this.photoItem);

            // Uses the ClusterManager of this target's load: a later load clears the earlier
            // load's targets before it builds its own manager.
            PhotoMapFragment.this.clusterManager.addItem(this.photoItem);
            // Re-clusters after each thumbnail, so markers appear one at a time in the order their
            // loads finish.
            PhotoMapFragment.this.clusterManager.cluster();
        }
    }

}
