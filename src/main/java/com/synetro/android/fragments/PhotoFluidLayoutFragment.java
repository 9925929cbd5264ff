/*
 * Shows a cluster's posts as a justified photo grid in a ListView and fetches them page by page
 * from the server. getClusterPhotos loads 30 posts at a time into clusterPosts. GroupPhotosTask
 * then packs them, off the main thread, into PhotoRowFluid rows whose shared height is stretched
 * to fill the screen width, and copies them into displayList, which PhotosAdapter draws with one-,
 * two- or three-plus-photo row layouts. Scrolling to the end asks for the page after the last
 * known post id, and a sort chosen in the dialog arrives through the event bus and restarts
 * loading from the first page. Whenever scrolling stops or the list is redrawn, a short timer
 * reports the visible posts as viewed.
 */
package com.synetro.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.MarkPhotosViewedRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.ListDialog;
import com.synetro.android.events.ActionSelectedEvent;
import com.synetro.android.events.AttachFeedLayoutEvent;
import com.synetro.android.events.ChangeNavigationVisibilityEvent;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.events.StubEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.PhotoRowFluid;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.Prefs;
import com.synetro.android.utils.RelativeTimeCalculator;
import com.synetro.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Relies on the fragment callbacks running in order: onCreate sets the static resources and the
 * row height, onCreateView inflates the layout, onActivityCreated finds the views and builds the
 * adapter, and onResume starts the first fetch.
 */
public class PhotoFluidLayoutFragment extends Fragment {

    /**
     * Values stored in currentOrientation and lastOrientation.
     */
    public static final int PORTRAIT = 1;
    public static final int LANDSCAPE = 2;

    /**
     * Argument keys written by newInstance and read in onActivityCreated. CLUSTER_ID is also the
     * extra key for the cluster id handed to PhotoSliderActivity.
     */
    public static final String CLUSTER_ID = "cluster_id";
    public static final String CLUSTER_OWNER_ID = "cluster_owner_id";
    public static final String CLUSTER_MEMBERS = "cluster_members";
    public static final String CLUSTER_SCROLL_STATE = "cluster_scroll_state";

    protected Context context;

    protected String clusterId;
    protected String clusterOwnerId;
    protected ArrayList<ClusterMember> clusterMembers;

    protected ArrayList<ClusterMember> invitedMembers;
    /**
     * Read in initialize from the application preferences, with an empty string when no id has
     * been stored.
     */
    protected String currentUserId;
    protected int currentOrientation;
    protected int lastOrientation;
    protected boolean isFreshStart;

    /**
     * Static, so every instance and the nested adapter and task share one value. onCreate and
     * initialize set it, and PhotosAdapter's constructor reads it, so it must be set before any
     * adapter is built.
     */
    protected static Resources resources;

    /**
     * Target row height in pixels before a row is stretched to the full width. onCreate raises it
     * to 340 on tablets and on DENSITY_XXHIGH screens.
     */
    private int idealRowHeight = 200;

    /**
     * Ids of clusterPosts in list order, rebuilt by groupSortedSectionsForDisplay. Its last entry
     * is the start id for the next page, and its order gives the photo index passed to the slider.
     */
    protected ArrayList<String> clusterPhotoIds;
    protected ArrayList<ClusterPost> clusterPosts;
    /**
     * Users gathered from every page loaded so far. Posts are decorated from this map while they
     * are grouped.
     */
    protected LinkedHashMap<String, ClusterUser> clusterUsers;
    /**
     * The rows on screen. The adapter holds this same list object, so GroupPhotosTask refills it
     * in place instead of replacing it. A null entry is drawn as a header row.
     */
    private ArrayList<PhotoRowFluid> displayList;

    private PhotosAdapter photosAdapter;
    /**
     * True while a page request is out; getClusterPhotos returns at once while it is set.
     */
    private boolean isLoading = false;
    /**
     * Set when a page comes back empty, which stops loadMorePhotos; any non-empty page clears it
     * again.
     */
    private boolean noMorePhotos;

    protected ListView listView;
    protected View loadingSpinner, loadingMorePosts;
    // Event bus instance
    protected EventBus eventBus = EventBus.getDefault();

    /**
     * Current sort, read from prefs in initialize and saved back when a new one is chosen. Where
     * it is null, it is treated as UPLOAD_TIME.
     */
    protected GetClusterPostsRequest.SortAction sortAction;
    /**
     * Holds at most one pending PostVisitTask; see startMarkViewedTimer.
     */
    private Timer markViewedTimer;
    private Prefs prefs;

    protected boolean loadingMore = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        // Taken from a boolean resource rather than measured from the display. resources was
        // already set in onCreate, which runs before this.
        currentOrientation = (resources.getBoolean(R.bool.isLandscape) ? LANDSCAPE : PORTRAIT);
        // Must exist before initialize, which reads the saved sort mode from it.
        prefs = new Prefs(getContext());

        Bundle args = getArguments();
        // newInstance fills these arguments.
        if (args != null) {
            clusterId = args.getString(CLUSTER_ID);

            clusterOwnerId = args.getString(CLUSTER_OWNER_ID);
            clusterMembers = (ArrayList<ClusterMember>) (args.getSerializable(CLUSTER_MEMBERS));
        }

        // Needs context, set above, because it inflates a view with it.
        setupActionbarTitle();

        // Makes the next onResume take the first-start branch; onResume then clears it.
        isFreshStart = true;
        // initialize needs getView(), which is present here because onCreateView has already
        // returned. setupListeners must come after it because it uses the listView that initialize
        // assigns.
        initialize();
        setupListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; the @Subscribe methods of this class receive
        // events between the two calls.
        eventBus.register(this);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        resources = getResources();

        // Tablets and DENSITY_XXHIGH screens get taller target rows, 340 instead of 200 pixels.
        if (resources.getBoolean(R.bool.isBigTablet) || resources.getBoolean(R.bool.isSmallTablet) || resources.getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XXHIGH ) {
            idealRowHeight = 340;
        } else {
            idealRowHeight = 200;
        }
    }

    private void initialize() {

        resources = getResources();

        clusterPhotoIds = new ArrayList<String>();
        clusterUsers = new LinkedHashMap<String, ClusterUser>();
        clusterPosts = new ArrayList<ClusterPost>();
        clusterMembers = new ArrayList<ClusterMember>();
        invitedMembers = new ArrayList<ClusterMember>();

        currentUserId = ClusterApplication.getInstance().getApplicationPreferences().getString("cluster_user_id", "");

        View v = getView();

        sortAction = prefs.getSortMode();

        // When rows and an adapter already exist, both are kept, so a repeat call goes on showing
        // the last grid. Otherwise a new empty list and an adapter sharing that list are made.
        if (displayList == null || displayList.isEmpty() || photosAdapter == null) {
            displayList = new ArrayList<PhotoRowFluid>();
            photosAdapter = new PhotosAdapter(context, displayList);
            photosAdapter.setSortAction(sortAction);
        }

        listView = (ListView) v.findViewById(R.id.photos_list);
        loadingSpinner = v.findViewById(com.synetro.android.tripcast.R.id.loading_spinner);
        loadingMorePosts = v.findViewById(R.id.loading_more_posts);

        listView.setBackgroundColor(resources.getColor(R.color.White));

        // ListView keeps its header views, so the padding row is added only when none is there
        // yet; without this check every call would add one more header.
        if (listView.getHeaderViewsCount() == 0) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View paddingHeader = inflater.inflate(R.layout.navigation_bar_padding_row_item, listView, false);
            listView.addHeaderView(paddingHeader);
        }
        // With the header in place, ListView positions run one ahead of adapter positions and
        // displayList indexes. The sort handler and PostVisitTask both rely on that offset of one.
        listView.setAdapter(photosAdapter);
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Width in pixels that the rows may fill. On big tablets the fragment gets only the detail
     * pane, whose share is the detail weight over the sum of both weights. With a 1600-pixel
     * screen, list weight 1 and detail weight 2, 1600 * 2 / 3 gives 1066 in integer math, and the
     * layout padding is then taken off.
     */
    private int calculateScreenWidth() {
        int availableWidth = Utils.getScreenWidth(context);
        int padding = resources.getDimensionPixelSize(R.dimen.photo_layout_padding);
        if (resources.getBoolean(R.bool.isBigTablet)) {

            int clustersListWidthWeight = resources.getInteger(R.integer.clusters_list_weight);
            int clustersDetailWidthWeight = resources.getInteger(R.integer.cluster_detail_weight);
            // Multiplying before dividing keeps integer division from rounding the fraction 2 / 3
            // down to 0.
            availableWidth = availableWidth * clustersDetailWidthWeight / (clustersDetailWidthWeight + clustersListWidthWeight);

        }

        return availableWidth - padding;
    }

    /**
     * Only posts the wanted state on the bus. The fragment keeps no visibility state of its own,
     * so the same value can be posted many times in a row.
     */
    private void hideNavigation(boolean hide) {
        eventBus.post(new ChangeNavigationVisibilityEvent(hide));
    }

    /**
     * Only one pending mark-viewed run at a time, delayed 750 ms: a new start replaces the pending
     * or finished one. The Timer's own thread hands the task to the main thread.
     */
    private void startMarkViewedTimer() {
        cancelMarkViewedTimer();
        markViewedTimer = new Timer();
        markViewedTimer.schedule(new PostVisitTask(), 750);
    }

    /**
     * Cancelling also drops a task that has not yet run, so a touch scroll within the 750 ms
     * reports nothing.
     */
    private void cancelMarkViewedTimer() {
        if (markViewedTimer != null) {
            markViewedTimer.cancel();
            markViewedTimer = null;
        }
    }

    protected void setupListeners() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Last first-visible position seen by this listener, used to tell the scroll
            // direction.
            int firstVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Reporting waits until scrolling has stopped, and a new touch scroll cancels a
                // pending report. The fling state leaves the timer as it is.
                if (scrollState == SCROLL_STATE_IDLE) {
                    startMarkViewedTimer();
                }
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    cancelMarkViewedTimer();
                }
            }

            @Override
            public void onScroll(AbsListView view, int scrollFirstItem, int visibleItemCount, int totalItemCount) {
                if(scrollFirstItem > firstVisibleItem ) {
                    // Scrolling Down
                    hideNavigation(true);
                } else if(scrollFirstItem < firstVisibleItem ){
                    // Scrolling Up
                    hideNavigation(false);
                }
                this.firstVisibleItem = scrollFirstItem;

                int lastInScreen = this.firstVisibleItem + visibleItemCount;

                // totalItemCount counts the padding header too, so an empty grid still has one
                // item; the > 1 test keeps that case from asking for more. The second test is true
                // whenever the last item is on screen.
                if( (totalItemCount > 1) && (lastInScreen == totalItemCount) ){
                    // onScroll fires many times while the end is in view; the isLoading check in
                    // getClusterPhotos keeps that to one request at a time.
                    loadMorePhotos();
                }

            }
        });
    }

    private void loadMorePhotos() {
        // There is nothing to page from until a first page has been grouped, because
        // clusterPhotoIds stays empty until groupSortedSectionsForDisplay runs.
        if (clusterPhotoIds==null || clusterPhotoIds.size() == 0) {
            return;
        }
        if (this.noMorePhotos) {
            return;
        }
        showBottomLoading();

        // The bottom spinner is shown even when getClusterPhotos then returns early because a
        // request is already out; onPostExecute or notifyList hide it again.
        getClusterPhotos(clusterPhotoIds.get(clusterPhotoIds.size() - 1));
    }

    /**
     * Runs on GroupPhotosTask's background thread. It rebuilds clusterPhotoIds in post order,
     * decorates every post with user data from clusterUsers and the app's user, and returns all
     * posts as a single section. Row packing works per section, so any further sections would each
     * start their rows afresh.
     */
    protected ArrayList<ArrayList<ClusterPost>> groupSortedSectionsForDisplay() {
        clusterPhotoIds.clear();
        // initialize User Map
        for (ClusterPost post : clusterPosts) {
            ClusterApplication app_instance = ClusterApplication.getInstance();
            post.decorateWithUserMap(app_instance.getUser(), clusterUsers);
            clusterPhotoIds.add(post.getId());
        }
        ArrayList<ArrayList<ClusterPost>> displayPhotosSections = new ArrayList<ArrayList<ClusterPost>>();

        displayPhotosSections.add( clusterPosts );


        return displayPhotosSections;
    }

    /**
     * Joins the name and the relative time with a spaced em dash (U+2014). The time part is
     * whatever text RelativeTimeCalculator makes of the timestamp.
     */
    protected String buildUploadTimeHeader(String userName, long time) {
        String timeRelative = RelativeTimeCalculator.calculateRelativeTime(time);
        return userName + " \u2014 " + timeRelative;
    }

    protected void showSortDialog() {
        // LinkedHashMap keeps the options in insertion order. The label text is the key, so two
        // options with the same string would collapse into one.
        Map<String, GetClusterPostsRequest.SortAction> dialogItems = new LinkedHashMap<String, GetClusterPostsRequest.SortAction>();
        dialogItems.put(resources.getString(R.string.upload_time), GetClusterPostsRequest.SortAction.UPLOAD_TIME);
        dialogItems.put(resources.getString(R.string.photographer), GetClusterPostsRequest.SortAction.PHOTOGRAPHER);
        dialogItems.put(resources.getString(R.string.time_taken), GetClusterPostsRequest.SortAction.TIME_TAKEN);
        dialogItems.put(resources.getString(R.string.favorites), GetClusterPostsRequest.SortAction.FAVORITES);
        dialogItems.put(resources.getString(R.string.cancel), GetClusterPostsRequest.SortAction.CANCEL);

        // The title names the current sort; for CANCEL or any other value it stays null.
        String title = null;
        switch (sortAction) {
            case UPLOAD_TIME:
                title = resources.getString(R.string.upload_time);
                break;
            case PHOTOGRAPHER:
                title = resources.getString(R.string.photographer);
                break;
            case TIME_TAKEN:
                title = resources.getString(R.string.time_taken);
                break;
            case FAVORITES:
                title = resources.getString(R.string.favorites);
                break;
            default:
                title = null;
                break;
        }
        FragmentManager fm = getFragmentManager();
        // The raw Map cast lets the SortAction-valued map pass whatever map type ListDialog
        // declares.
        ListDialog dialog = ListDialog.newInstance((Map) dialogItems, title);
        dialog.show(fm, "ListDialog");
    }

    /**
     * Acts only on a SortAction other than CANCEL; other enums carried by the same event type are
     * ignored.
     */
    @Subscribe
    public void onEvent(ActionSelectedEvent event) {
        final Enum genericAction = event.getGenericAction();
        if ((genericAction instanceof GetClusterPostsRequest.SortAction) && genericAction != GetClusterPostsRequest.SortAction.CANCEL) {

            //Go To the first Position
            sortAction = (GetClusterPostsRequest.SortAction) genericAction;
            prefs.setSortMode(sortAction);

            // ListView keeps references of headerviews we need to make sure it stays 1
            // and we refresh the adapter by clearing the elements
            listView.setSelection(1);
            clusterPhotoIds.clear();
            // displayList is the adapter's own list, so clearing it and notifying blanks the grid
            // at once, before the new first page arrives.
            displayList.clear();
            photosAdapter.notifyDataSetChanged();
            clusterUsers.clear();
            clusterPosts.clear();
            // A request still in flight for the earlier sort is dropped when it answers.
            isLoading = false;
            getFreshClusterPhotos();
        }
    }

    /**
     * Installs a freshly inflated custom view in the action bar every time the activity is created
     * and gives it a fixed title. The cast requires an AppCompatActivity host with a support
     * action bar.
     */
    private void setupActionbarTitle() {
        LayoutInflater inflater = LayoutInflater.from(context);
        //Change the actionbar title
        View actionBarTitleView = inflater.inflate(R.layout.actionbar_cluster_detail, null);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(actionBarTitleView);
        TextView actionBarTitle = (TextView) actionBarTitleView.findViewById(R.id.actionbar_title);

        actionBarTitle.setText("Photos & Videos");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's own items in the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_photo_grid, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();
        // Sort opens the dialog; every item, sort included, is then handed on to the superclass.
        if (id == R.id.action_sort) {
            showSortDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_fluid_layout, container, false);
    }

    public static PhotoFluidLayoutFragment newInstance(String clusterId,
                                                       String clusterOwnerId, ArrayList<ClusterMember> clusterMembers) {
        PhotoFluidLayoutFragment fragment = new PhotoFluidLayoutFragment();
        Bundle args = new Bundle();
        // setArguments keeps this same Bundle object, so the values put into it afterwards still
        // reach the fragment.
        fragment.setArguments(args);
        args.putString(CLUSTER_ID, clusterId);

        args.putString(CLUSTER_OWNER_ID, clusterOwnerId);
        args.putSerializable(CLUSTER_MEMBERS, clusterMembers);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from posts already held, for example on return from another screen, before the
        // fetch below can replace them.
        if (null != clusterPosts) setupList();
        // Both branches request the first page; isFreshStart only chooses which method makes the
        // call.
        if (isFreshStart) {
            getFreshClusterPhotos();
            isFreshStart=false;
        } else {
            refreshClusterPhotos();
        }
    }

    public void getFreshClusterPhotos() {
        getClusterPhotos(null);
    }

    public void refreshClusterPhotos() {
        getClusterPhotos(null);
    }

    /**
     * A null startId asks for the first page; otherwise it asks for the page after that post.
     * While a request is in flight, further calls return without fetching and are not queued,
     * except for a new sort's first page; an answer for an earlier sort is then dropped.
     */
    protected void getClusterPhotos(String startId) {
        if (isLoading) {
            return;
        }
        isLoading = true;

        // A sort that was never set falls back to upload time, the same default the adapter uses.
        if (sortAction == null) sortAction = GetClusterPostsRequest.SortAction.UPLOAD_TIME;
        // Captured so that each callback can tell whether the sort changed while the request was
        // out.
        final GetClusterPostsRequest.SortAction requestedSort = sortAction;

        // Asks for 30 posts per page.
        GetClusterPostsRequest req = new GetClusterPostsRequest(clusterId, sortAction, startId, 30, GetClusterPostsRequest.RequestType.GRID_REQUEST);
        req.get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                // A stale answer is dropped, and isLoading is left as the newer request set it.
                if (requestedSort != sortAction) return;
                isLoading = false;
                ClusterPostsResponse clusterPostsResponse = (ClusterPostsResponse) apiResponse.getDeserializedResult();

                // Users are merged even when the page holds no posts.
                clusterUsers.putAll(clusterPostsResponse.getUsers());
                if (clusterPostsResponse.getPosts().size() > 0) {
                    noMorePhotos = false;
                    // A first-page answer replaces the held posts; a later page is appended after
                    // them.
                    if (startId == null) {
                        clusterPosts.clear();
                    }
                    // Emptied here and refilled from clusterPosts by
                    // groupSortedSectionsForDisplay, so until grouping has run, loadMorePhotos
                    // finds no start id and returns.
                    clusterPhotoIds.clear();
                    clusterPosts.addAll(clusterPostsResponse.getPosts());
                } else {
                    // An empty page still goes on to setupList below, which hides the spinners.
                    noMorePhotos = true;
                }
                setupList();
            }

            @Override
            public void onFailure(ApiResponse apiResponse) {
                // A failure for a stale sort leaves the newer request's isLoading alone. Nothing
                // is retried, so the next fetch waits for another scroll, resume or event.
                if (requestedSort == sortAction) isLoading = false;
            }
        });
    }

    protected void showBottomLoading() {
        loadingMorePosts.setVisibility(View.VISIBLE);
    }

    /**
     * With posts, the rows are rebuilt in the background; with none, notifyList only hides the
     * spinners and shows the list.
     */
    private void setupList() {
        if (null != clusterPosts && clusterPosts.size() > 0) {
            GroupPhotosTask task = new GroupPhotosTask();
            task.execute();
        } else {
            notifyList();
        }
    }

    /**
     * Called on the main thread after the rows change. It points the adapter at displayList,
     * applies the current sort to the header rows, records the orientation the rows were built
     * for, and restarts the mark-viewed timer so the rows now on screen are reported.
     */
    private void notifyList() {
        loadingSpinner.setVisibility(LinearLayout.GONE);
        loadingMorePosts.setVisibility(LinearLayout.GONE);
        listView.setVisibility(LinearLayout.VISIBLE);
        photosAdapter.setPhotosDisplayList(displayList);
        photosAdapter.notifyDataSetChanged();
        photosAdapter.setSortAction(sortAction);
        photosAdapter.notifyDataSetChanged();
        loadingMore=false;
        lastOrientation = currentOrientation;
        startMarkViewedTimer();
    }

    /**
     * Returns true when the new rows should replace the shown ones. An empty shown list is always
     * replaced, and an empty new list never replaces anything. Otherwise the lists differ on a
     * change in row count, in which rows are null headers, in photos per row, or, per photo, in
     * thumbnail URL, comment count, favorite count or flag. For example, identical rows except one
     * photo's favorites going from 3 to 4 give true, and fully identical rows give false.
     */
    private boolean compareOldNewDisplayList(ArrayList<PhotoRowFluid> newDisplayList) {

        if (displayList==null || displayList.size()==0 ) return true;
        if (null == newDisplayList || newDisplayList.size()==0) return false;

        int newSize = newDisplayList.size();
        // The display list is different, return true
        if (newSize != displayList.size()) return true;

        for (int i = 0 ; i < newSize; i++) {
            // The PhotoRowFluid is different return true
            if( (newDisplayList.get(i) == null) != (displayList.get(i) == null) )
                return true;
            // Two null rows are both headers and count as equal.
            if (newDisplayList.get(i) == null) continue;

            ArrayList<ClusterPost> newRow = newDisplayList.get(i).getPhotos();
            ArrayList<ClusterPost> shownRow = displayList.get(i).getPhotos();

            if ( (newRow == null) != (shownRow == null) )
                return true;

            if (newRow == null) continue;

            int newRowSize = newRow.size();
            // If the row size has changed we are dealing with a different row
            if (newRowSize != shownRow.size())
                return true;


            for (int j = 0; j < newRowSize ; j++) {

                ClusterPost newPhotoPost = newRow.get(j);
                ClusterPost shownPhotoPost = shownRow.get(j);

                if ( (newPhotoPost == null) != (shownPhotoPost == null) )
                    return true;

                if (newPhotoPost == null) continue;

                // A missing URL set on either side counts as a change instead of being compared.
                if (newPhotoPost.getImageUrls() == null || shownPhotoPost.getImageUrls() == null)
                    return true;
                if (newPhotoPost.getImageUrls() != null && !newPhotoPost.getImageUrls().getThumbnail()
                        .equals(shownPhotoPost.getImageUrls().getThumbnail()))
                    return true; // url changed
                // If comments changed return true
                if (newPhotoPost.getCommentsCount() != shownPhotoPost.getCommentsCount())
                    return true;
                // If favorites changed return true
                if (newPhotoPost.getFavoritesCount() != shownPhotoPost.getFavoritesCount())
                    return true;
                // If flagged changed return true
                if (newPhotoPost.hasBeenFlagged() != shownPhotoPost.hasBeenFlagged())
                    return true;
            }
        }
        return false;
    }


    private void attachFeedLayout() {
        eventBus.post(new AttachFeedLayoutEvent());
    }

    private void attachFragment( ClustersActivity.FragmentName fragment ) {
        eventBus.post(fragment);
    }

    /**
     * doInBackground packs the posts into rows off the main thread, and onPostExecute applies them
     * on the main thread. A null result means the new rows match the shown ones.
     */
    public class GroupPhotosTask extends AsyncTask<Void, Void, ArrayList<PhotoRowFluid>> {

        @Override
        protected ArrayList<PhotoRowFluid> doInBackground(Void... params) {

            ArrayList<ArrayList<ClusterPost>> displayPhotosSections;

            displayPhotosSections = groupSortedSectionsForDisplay();

            // Every width here is in pixels, like idealRowHeight.
            int availableWidth = calculateScreenWidth();
            int cellPadding = resources.getDimensionPixelSize(R.dimen.photo_cell_padding);

            ArrayList<PhotoRowFluid> displayList = new ArrayList<PhotoRowFluid>();

            for (ArrayList<ClusterPost> clusterPostsSection : displayPhotosSections) {

                // rowWidth sums the widths of the photos in the open row at idealRowHeight.
                // photoIndex counts the photos in that row, and photosInSectionIndex counts all
                // photos seen so far in the section.
                double rowWidth = 0;
                int photoIndex = 0;
                int photosInSectionIndex = 0;
                ArrayList<ClusterPost> photosInRow = new ArrayList<ClusterPost>();

                for (ClusterPost photo : clusterPostsSection) {
                    photosInSectionIndex++;
                    photoIndex++;
                    // A photo's width at the ideal height, for example 200 * 1.5 = 300 pixels.
                    double photoWidth = idealRowHeight * photo.getAspectRatio();
                    rowWidth += photoWidth;

                    // Each photo after the first in the row takes one cellPadding off the room
                    // left. Trace with width 1000, padding 10, height 200 and aspect ratios 1.5,
                    // 1.5, 1.5, 1.0: 300 < 1000, 600 < 990 and 900 < 980 fit, but 1100 is not
                    // below 970, so the fourth photo goes to the else branch.
                    if (rowWidth < (availableWidth - ((photoIndex - 1) * cellPadding))) {
                        photosInRow.add(photo);
                        // The last photo of the section closes the row with a stretched height
                        if (photoIndex == clusterPostsSection.size() || photosInSectionIndex == clusterPostsSection.size()) {
                            // A last row may be far short of the width: two photos of aspect 1.5
                            // sum to 600, so the row becomes 200 * (1000 / 600) = 333 pixels high.
                            double expandedRowHeightApproximation = idealRowHeight *
                                    (availableWidth / rowWidth);
                            PhotoRowFluid row = new PhotoRowFluid(photosInRow, (int) Math.floor(expandedRowHeightApproximation));

                            displayList.add(row);
                            photosInRow = new ArrayList<ClusterPost>();
                            photoIndex = 0;
                            rowWidth = 0;
                        }
                    } else {

                        if (0 == photosInRow.size()) {
                            // A single photo overflows the row, so it gets a row of its own
                            double expandedRowHeightApproximation = idealRowHeight *
                                    (availableWidth / rowWidth);
                            photosInRow.add(photo);

                            // A panorama of aspect 6 gives 1200 against 1000, so its row is 200 *
                            // 1000 / 1200 = 166 pixels high, lower than the ideal.
                            PhotoRowFluid row = new PhotoRowFluid(photosInRow, (int) Math.floor(expandedRowHeightApproximation));
                            displayList.add(row);
                            photosInRow = new ArrayList<ClusterPost>();
                            rowWidth = 0;

                        } else {
                            // Continuing the trace: 1100 - 200 = 900, so the three-photo row gets
                            // floor(200 * 1000 / 900) = 222 pixels.
                            rowWidth -= photoWidth;
                            // Close the current row without this photo, scaling its height so the
                            // photos fill the available width
                            double expandedRowHeightApproximation = idealRowHeight *
                                    (availableWidth / rowWidth);

                            PhotoRowFluid row = new PhotoRowFluid(photosInRow, (int) Math.floor(expandedRowHeightApproximation));
                            displayList.add(row);
                            photosInRow = new ArrayList<ClusterPost>();
                            // The overflowing photo opens the next row with its own width, 200 in
                            // the trace.
                            rowWidth = photoWidth;
                            photosInRow.add(photo);
                            photoIndex = 0;
                            // In case this is the last row, we should not forget to put it out for display
                            if (photoIndex == clusterPostsSection.size() || photosInSectionIndex == clusterPostsSection.size()) {
                                // In the trace the fourth photo is also the section's last, so it
                                // closes a one-photo row at 200 * 1000 / 200 = 1000 pixels high.
                                expandedRowHeightApproximation = idealRowHeight *
                                        (availableWidth / rowWidth);
                                PhotoRowFluid lastRow = new PhotoRowFluid(photosInRow, (int) Math.floor(expandedRowHeightApproximation));
                                displayList.add(lastRow);
                                photosInRow = new ArrayList<ClusterPost>();
                                photoIndex = 0;
                                rowWidth = 0;
                            }

                        }
                    }
                }

            }

            // Returning null tells onPostExecute to leave the shown rows untouched.
            if (compareOldNewDisplayList(displayList))
                return displayList;
            else
                return null;
        }

        @Override
        protected void onPostExecute(ArrayList<PhotoRowFluid> result) {
            super.onPostExecute(result);
            // The bottom spinner is hidden even when nothing changed.
            loadingMorePosts.setVisibility(View.GONE);
            if (result!=null) {
                // Filled in place because the adapter and PhotoViewOnClickListener read this same
                // list object.
                displayList.clear();
                displayList.addAll(result);
                photosAdapter.notifyDataSetChanged();
                notifyList();
            }
        }
    }

    /**
     * position is an adapter position, which equals the displayList index, and index is the
     * photo's place within that row.
     */
    public class PhotoViewOnClickListener implements View.OnClickListener {
        private int position;
        private int index;

        public PhotoViewOnClickListener() {
        }

        public PhotoViewOnClickListener(int position, int index) {
            this.position = position;
            this.index = index;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // The row is read at click time from displayList, so a listener must be renewed
            // whenever its view is rebound; getView does that on every bind.
            if (null != displayList && displayList.size() > 0) {

                ClusterPost photoPost = displayList.get(position).getPhotos().get(index);
                String photoID = photoPost.getId();
                // -1 when the id is not in clusterPhotoIds.
                int indexOfPhoto = clusterPhotoIds.indexOf(photoID);

                // Pass the clicked post along as already cached
                HashMap<String, ClusterPost> cachedPhotoHashMap = new HashMap<String, ClusterPost>();
                cachedPhotoHashMap.put(photoID, photoPost);

                // Start PhotoSliderActivity from here
                Intent intent = new Intent(context, PhotoSliderActivity.class);
                intent.putExtra(CLUSTER_ID, clusterId);
                intent.putExtra("photo_index", indexOfPhoto);
                intent.putExtra("cluster_owner_id", clusterOwnerId);
                // The full ordered id list travels along with the index into it.
                intent.putExtra("cluster_photo_ids", clusterPhotoIds);
                intent.putExtra("cached_photos", cachedPhotoHashMap);
                startActivity(intent);
            }
        }

    }

    /**
     * Maps each row of displayList to a list item. Rows of one, two and three or more photos and
     * null header rows each have their own layout and holder, so ListView recycles convertView
     * only among rows of the same type, which is what keeps the getTag casts in getView valid.
     */
    public class PhotosAdapter extends BaseAdapter {
        private static final int ONE_ROW_TYPE = 0;
        private static final int TWO_ROW_TYPE = 1;
        private static final int THREE_ROW_TYPE = 2;
        private static final int HEADER_ROW_TYPE = 3;

        private ArrayList<PhotoRowFluid> photosDisplayList;
        private Context context;
        private int GreyColor;
        private int TransparentColor;

        private GetClusterPostsRequest.SortAction sortAction;

        public PhotosAdapter(Context context, ArrayList<PhotoRowFluid> photosList) {
            this.context = context;
            this.photosDisplayList = photosList;
            this.GreyColor = resources.getColor(R.color.c_gray);
            this.TransparentColor = resources.getColor(android.R.color.transparent);
            // sortAction is always null at this point in a new adapter, so every adapter starts at
            // UPLOAD_TIME.
            if (this.sortAction == null) {
               this.sortAction = GetClusterPostsRequest.SortAction.UPLOAD_TIME;
            }
        }

        public void setPhotosDisplayList(ArrayList<PhotoRowFluid> photosList) {
            this.photosDisplayList = photosList;
        }
        /**
         * null falls back to UPLOAD_TIME, so this setter never leaves sortAction null.
         */
        public void setSortAction(GetClusterPostsRequest.SortAction sortAction) {
            if (sortAction != null)
                this.sortAction = sortAction;
            else
                this.sortAction = GetClusterPostsRequest.SortAction.UPLOAD_TIME;
        }

        @Override
        public int getCount() {
            return (photosDisplayList != null) ? photosDisplayList.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public ArrayList<ClusterPost> getItem(int position) {
            // Positions past the end and null rows give null, which getItemViewType turns into a
            // header.
            if (position >= photosDisplayList.size()) return null;
            if (photosDisplayList.get(position) == null) return null;
            return photosDisplayList.get(position).getPhotos();
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of types getItemViewType can return, here four.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            if (getItem(position) != null) {
                int numberOfPhotosInCurrentRow = getItem(position).size();
                // Rows of four or more photos fall under the three-photo type, whose branch adds
                // the extra cells.
                switch (numberOfPhotosInCurrentRow) {
                    case 1:
                        return ONE_ROW_TYPE;
                    case 2:
                        return TWO_ROW_TYPE;
                    default:
                        return THREE_ROW_TYPE;
                }
            } else {
                return HEADER_ROW_TYPE;
            }
        }

        @SuppressLint("CutPasteId")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // rowView starts as the recycled view and is replaced only when a new one is inflated.
            View rowView = convertView;
            int type = getItemViewType(position);

            switch (type) {
                case ONE_ROW_TYPE:
                    final OneRowHolder oneRowHolder;
                    int oneRowHeight;
                    if (null == convertView) {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        rowView = inflater.inflate(R.layout.cluster_detail_one_item, null);

                        oneRowHolder = new OneRowHolder(rowView);
                        rowView.setTag(oneRowHolder);
                    } else {
                        oneRowHolder = (OneRowHolder) convertView.getTag();
                    }

                    // Calculate Heights and widths
                    oneRowHeight = photosDisplayList.get(position).getRowHeight();
                    // The row height is the stretched height from GroupPhotosTask; the width
                    // follows from it and the aspect ratio, e.g. 222 * 1.5 = 333 pixels.
                    int calcWidthRow1P1 = (int) (oneRowHeight * getItem(position).get(0).getAspectRatio());

                    // Set Heights and widths
                    LayoutParams layoutParams1 = oneRowHolder.photo1.getLayoutParams();
                    layoutParams1.height = oneRowHeight;
                    layoutParams1.width = calcWidthRow1P1;
                    oneRowHolder.photo1.setLayoutParams(layoutParams1);

                    // Load the image
                    // Glide
                    String imageUrl = getItem(position).get(0).getImageUrls().getMedium() == null ?
                            getItem(position).get(0).getImageUrls().getThumbnail() :
                            getItem(position).get(0).getImageUrls().getMedium();
                    // The medium image is used when it exists, the thumbnail otherwise; override
                    // asks Glide for exactly the computed size.
                    GlideApp.with(context).load(imageUrl)
                            .override(calcWidthRow1P1, oneRowHeight).into(oneRowHolder.photo1);

                    oneRowHolder.overlayText.setVisibility(TextView.GONE);

                    // For flagged icons
                    if (getItem(position).get(0).hasBeenFlagged()) {
                        // The flag marker takes the photo's layout params so that it covers the
                        // same area.
                        oneRowHolder.photoFlagged1.setLayoutParams(oneRowHolder.photo1.getLayoutParams());
                        oneRowHolder.photoFlagged1.setVisibility(View.VISIBLE);
                    } else {
                        oneRowHolder.photoFlagged1.setVisibility(View.GONE);
                    }

                    // A new listener on every bind, since a recycled view would otherwise open the
                    // photo it showed before.
                    oneRowHolder.photo1.setOnClickListener(new PhotoViewOnClickListener(position, 0));

                    if (getItem(position).get(0).isVideo())
                        oneRowHolder.videoIcon.setVisibility(View.VISIBLE);
                    else
                        oneRowHolder.videoIcon.setVisibility(View.GONE);


                    break;
                case TWO_ROW_TYPE:

                    final TwoRowHolder twoRowHolder;
                    int twoRowHeight;
                    if (null == convertView) {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        rowView = inflater.inflate(R.layout.cluster_detail_two_item, null);

                        twoRowHolder = new TwoRowHolder(rowView);
                        rowView.setTag(twoRowHolder);
                    } else {
                        twoRowHolder = (TwoRowHolder) convertView.getTag();
                    }


                    twoRowHeight = photosDisplayList.get(position).getRowHeight();

                    int calcWidthRow2P1 = (int) (twoRowHeight * getItem(position).get(0).getAspectRatio());

                    LayoutParams layoutParams2 = twoRowHolder.photo1.getLayoutParams();
                    layoutParams2.height = twoRowHeight;
                    layoutParams2.width = calcWidthRow2P1;

                    twoRowHolder.photo1.setLayoutParams(layoutParams2);

                    int calcWidthRow2P2 = (int) (twoRowHeight * getItem(position).get(1).getAspectRatio());

                    LayoutParams layoutParams3 = twoRowHolder.photo2.getLayoutParams();
                    layoutParams3.height = twoRowHeight;
                    layoutParams3.width = calcWidthRow2P2;

                    twoRowHolder.photo2.setLayoutParams(layoutParams3);

                    // Load the image
                    // Glide
                    GlideApp.with(context).load(getItem(position).get(0).getImageUrls().getThumbnail())
                            .override(calcWidthRow2P1, twoRowHeight).into(twoRowHolder.photo1);
                    // Two-photo rows always load thumbnails, unlike the one-photo row.
                    GlideApp.with(context).load(getItem(position).get(1).getImageUrls().getThumbnail())
                            .override(calcWidthRow2P2, twoRowHeight).into(twoRowHolder.photo2);

                    twoRowHolder.overlayText1.setVisibility(TextView.GONE);
                    twoRowHolder.overlayText2.setVisibility(TextView.GONE);

                    if (getItem(position).get(0).hasBeenFlagged()) {
                        twoRowHolder.photoFlagged1.setLayoutParams(twoRowHolder.photo1.getLayoutParams());
                        twoRowHolder.photoFlagged1.setVisibility(View.VISIBLE);
                    } else {
                        twoRowHolder.photoFlagged1.setVisibility(View.GONE);
                    }

                    if (getItem(position).get(1).hasBeenFlagged()) {
                        twoRowHolder.photoFlagged2.setLayoutParams(twoRowHolder.photo2.getLayoutParams());
                        twoRowHolder.photoFlagged2.setVisibility(View.VISIBLE);
                    } else {
                        twoRowHolder.photoFlagged2.setVisibility(View.GONE);
                    }

                    twoRowHolder.photo1.setOnClickListener(new PhotoViewOnClickListener(position, 0));
                    twoRowHolder.photo2.setOnClickListener(new PhotoViewOnClickListener(position, 1));

                    // For videos
                    if (getItem(position).get(0).isVideo())
                        twoRowHolder.videoIcon1.setVisibility(View.VISIBLE);
                    else
                        twoRowHolder.videoIcon1.setVisibility(View.GONE);
                    if (getItem(position).get(1).isVideo())
                        twoRowHolder.videoIcon2.setVisibility(View.VISIBLE);
                    else
                        twoRowHolder.videoIcon2.setVisibility(View.GONE);


                    // The containers get the same size as their photos, so each cell is exactly as
                    // wide as its image.
                    LayoutParams cellContainer1Params = twoRowHolder.cellContainer1.getLayoutParams();
                    LayoutParams cellContainer2Params = twoRowHolder.cellContainer2.getLayoutParams();

                    cellContainer1Params.height = twoRowHeight;
                    cellContainer1Params.width = calcWidthRow2P1;
                    cellContainer2Params.height = twoRowHeight;
                    cellContainer2Params.width = calcWidthRow2P2;

                    twoRowHolder.cellContainer1.setLayoutParams(cellContainer1Params);
                    twoRowHolder.cellContainer2.setLayoutParams(cellContainer2Params);

                    break;
                case THREE_ROW_TYPE:
                    // Rows of three or more photos
                    final ThreeRowHolder threeRowHolder;
                    int threeItemRowHeight;
                    if (null == convertView) {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        rowView = inflater.inflate(R.layout.cluster_detail_three_item, null);

                        threeRowHolder = new ThreeRowHolder(rowView);
                        rowView.setTag(threeRowHolder);
                    } else {
                        threeRowHolder = (ThreeRowHolder) convertView.getTag();
                    }
                    // Remove all previous children photo cells
                    threeRowHolder.additionalPhotosContainer.removeAllViews();
                    // One height for the whole row, shared by the fixed cells and by every extra
                    // cell added below.
                    threeItemRowHeight = photosDisplayList.get(position).getRowHeight();

                    int width1row3 = (int) Math.floor(threeItemRowHeight * getItem(position).get(0).getAspectRatio());

                    LayoutParams layoutParams4 = threeRowHolder.photo1.getLayoutParams();
                    layoutParams4.height = threeItemRowHeight;
                    layoutParams4.width = width1row3;

                    threeRowHolder.photo1.setLayoutParams(layoutParams4);

                    int width2row3 = (int) Math.floor(threeItemRowHeight * getItem(position).get(1).getAspectRatio());

                    LayoutParams layoutParams5 = threeRowHolder.photo2.getLayoutParams();
                    layoutParams5.height = threeItemRowHeight;
                    layoutParams5.width = width2row3;

                    threeRowHolder.photo2.setLayoutParams(layoutParams5);

                    int width3row3 = (int) Math.floor(threeItemRowHeight * getItem(position).get(2).getAspectRatio());

                    LayoutParams layoutParams6 = threeRowHolder.photo3.getLayoutParams();
                    layoutParams6.height = threeItemRowHeight;
                    layoutParams6.width = width3row3;

                    threeRowHolder.photo3.setLayoutParams(layoutParams6);

                    // Cells for the fourth photo onward are inflated fresh on every bind and
                    // appended to additionalPhotosContainer; the removeAllViews above keeps a
                    // recycled row from holding the previous row's extra cells.
                    int totalItemsInPosition = getItem(position).size();
                    if (null != getItem(position)) {
                        if (totalItemsInPosition > 3) {
                            for (int i = 3; i < totalItemsInPosition; i++) {
                                LayoutInflater inflater = LayoutInflater.from(context);
                                View cellLayout = inflater.inflate(R.layout.single_photo_cell, null);

                                //Inflate the views from single_photo_cell layout
                                RelativeLayout cellContainer = (RelativeLayout) cellLayout.findViewById(R.id.cell_container);
                                ImageView photo = (ImageView) cellLayout.findViewById(R.id.photo);
                                ImageView photoFlagged = (ImageView) cellLayout.findViewById(R.id.flagged_photo);
                                TextView overlayText = (TextView) cellLayout.findViewById(R.id.overlay_text);
                                View videoIcon = cellLayout.findViewById(R.id.video_icon);


                                int photoWidth = (int) Math.floor(threeItemRowHeight * getItem(position).get(i).getAspectRatio());
                                LayoutParams photoLayoutParams = photo.getLayoutParams();
                                photoLayoutParams.height = threeItemRowHeight;
                                photoLayoutParams.width = photoWidth;
                                photo.setLayoutParams(photoLayoutParams);

                                GlideApp.with(context).load(getItem(position).get(i).getImageUrls().getThumbnail())
                                        .override(photoWidth, threeItemRowHeight).into(photo);

                                overlayText.setVisibility(TextView.GONE);
                                // Same grey background that photo2 and photo3 get below.
                                photo.setBackgroundColor(GreyColor);

                                // For flagged icons
                                if (getItem(position).get(i).hasBeenFlagged()) {
                                    photoFlagged.setLayoutParams(photo.getLayoutParams());
                                    photoFlagged.setVisibility(View.VISIBLE);
                                } else {
                                    photoFlagged.setVisibility(View.GONE);
                                }

                                photo.setOnClickListener(new PhotoViewOnClickListener(position, i));

                                // For videos
                                if (getItem(position).get(i).isVideo())
                                    videoIcon.setVisibility(View.VISIBLE);
                                else
                                    videoIcon.setVisibility(View.GONE);

                                LayoutParams cellLayoutParams = cellContainer.getLayoutParams();
                                // When the cell container has no layout params, the cell keeps the
                                // size given in its layout.
                                if (null != cellLayoutParams) {
                                    cellLayoutParams.height = threeItemRowHeight;
                                    cellLayoutParams.width = photoWidth;

                                    cellContainer.setLayoutParams(cellLayoutParams);
                                }

                                threeRowHolder.additionalPhotosContainer.addView(cellLayout);
                            }
                        }
                    }
                    GlideApp.with(context).load(getItem(position).get(0).getImageUrls().getThumbnail())
                            .override(width1row3, threeItemRowHeight).into(threeRowHolder.photo1);
                    threeRowHolder.overlayText1.setVisibility(TextView.GONE);

                    threeRowHolder.photo2.setBackgroundColor(GreyColor);
                    threeRowHolder.photo3.setBackgroundColor(GreyColor);

                    if (getItem(position).get(0).hasBeenFlagged()) {
                        threeRowHolder.photoFlagged1.setLayoutParams(threeRowHolder.photo1.getLayoutParams());
                        threeRowHolder.photoFlagged1.setVisibility(View.VISIBLE);
                    } else {
                        threeRowHolder.photoFlagged1.setVisibility(View.GONE);
                    }

                    threeRowHolder.photo1.setOnClickListener(new PhotoViewOnClickListener(position, 0));

                    // For videos
                    if (getItem(position).get(0).isVideo())
                        threeRowHolder.videoIcon1.setVisibility(View.VISIBLE);
                    else
                        threeRowHolder.videoIcon1.setVisibility(View.GONE);

                    // A post with a null id in the second or third place is an empty slot. Its
                    // image, background, flag, video icon and click handler are all cleared, so
                    // nothing from a recycled row shows through.
                    if (getItem(position).get(1).getId() != null) {
                        GlideApp.with(context).load(getItem(position).get(1).getImageUrls().getThumbnail())
                                .override(width2row3, threeItemRowHeight).into(threeRowHolder.photo2);
                        threeRowHolder.overlayText2.setVisibility(TextView.GONE);
                        if (getItem(position).get(1).hasBeenFlagged()) {
                            threeRowHolder.photoFlagged2.setLayoutParams(threeRowHolder.photo2.getLayoutParams());
                            threeRowHolder.photoFlagged2.setVisibility(View.VISIBLE);
                        } else {
                            threeRowHolder.photoFlagged2.setVisibility(View.GONE);
                        }
                        threeRowHolder.photo2.setOnClickListener(new PhotoViewOnClickListener(position, 1));

                        // For videos
                        if (getItem(position).get(1).isVideo())
                            threeRowHolder.videoIcon2.setVisibility(View.VISIBLE);
                        else
                            threeRowHolder.videoIcon2.setVisibility(View.GONE);
                    } else {
                        threeRowHolder.photo2.setImageDrawable(null);
                        threeRowHolder.photo2.setBackgroundColor(TransparentColor);
                        threeRowHolder.photoFlagged2.setVisibility(View.GONE);
                        threeRowHolder.photo2.setOnClickListener(null);
                        threeRowHolder.videoIcon2.setVisibility(View.GONE);
                    }

                    // Same empty-slot handling for the third place.
                    if (getItem(position).get(2).getId() != null) {
                        GlideApp.with(context).load(getItem(position).get(2).getImageUrls().getThumbnail())
                                .override(width3row3, threeItemRowHeight).into(threeRowHolder.photo3);
                        threeRowHolder.overlayText3.setVisibility(TextView.GONE);
                        if (getItem(position).get(2).hasBeenFlagged()) {
                            threeRowHolder.photoFlagged3.setLayoutParams(threeRowHolder.photo3.getLayoutParams());
                            threeRowHolder.photoFlagged3.setVisibility(View.VISIBLE);
                        } else {
                            threeRowHolder.photoFlagged3.setVisibility(View.GONE);
                        }
                        threeRowHolder.photo3.setOnClickListener(new PhotoViewOnClickListener(position, 2));

                        // For videos
                        if (getItem(position).get(2).isVideo())
                            threeRowHolder.videoIcon3.setVisibility(View.VISIBLE);
                        else
                            threeRowHolder.videoIcon3.setVisibility(View.GONE);
                    } else {
                        threeRowHolder.photo3.setImageDrawable(null);
                        threeRowHolder.photo3.setBackgroundColor(TransparentColor);
                        threeRowHolder.photoFlagged3.setVisibility(View.GONE);
                        threeRowHolder.photo3.setOnClickListener(null);
                        threeRowHolder.videoIcon3.setVisibility(View.GONE);
                    }

                    // The three fixed containers follow their photos' sizes, as in the two-photo
                    // row.
                    LayoutParams cellContainerParams1 = threeRowHolder.cellContainer1.getLayoutParams();
                    LayoutParams cellContainerParams2 = threeRowHolder.cellContainer2.getLayoutParams();
                    LayoutParams cellContainerParams3 = threeRowHolder.cellContainer3.getLayoutParams();

                    cellContainerParams1.height = threeItemRowHeight;
                    cellContainerParams1.width = width1row3;
                    cellContainerParams2.height = threeItemRowHeight;
                    cellContainerParams2.width = width2row3;
                    cellContainerParams3.height = threeItemRowHeight;
                    cellContainerParams3.width = width3row3;

                    threeRowHolder.cellContainer1.setLayoutParams(cellContainerParams1);
                    threeRowHolder.cellContainer2.setLayoutParams(cellContainerParams2);
                    threeRowHolder.cellContainer3.setLayoutParams(cellContainerParams3);


                    break;
                case HEADER_ROW_TYPE:
                    // row index is null, so this is the cluster header
                    final HeaderRowHolder headerHolder;
                    if (null == convertView) {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        rowView = inflater.inflate(R.layout.cluster_group_header_item, null);

                        headerHolder = new HeaderRowHolder();
                        headerHolder.avatarImage = (ImageView) rowView.findViewById(R.id.avatar_image);
                        headerHolder.clusterGroupHeader = (TextView) rowView.findViewById(R.id.cluster_group_header);
                        rowView.setTag(headerHolder);
                    } else {
                        headerHolder = (HeaderRowHolder) convertView.getTag();
                    }

                    // The header describes the first post of the next row. With no next row, or a
                    // null first post there, the view is returned without text or avatar set.
                    ArrayList<ClusterPost> nextGroupOfPosts = getItem(position + 1);

                    if (null == nextGroupOfPosts || nextGroupOfPosts.get(0) == null)
                        break;

                    ClusterPost firstPost = nextGroupOfPosts.get(0);
                    ClusterUser user = firstPost.getUploader();
                    String userName = user.getNames().getShortName();
                    String profilePhotoURL = user.getAvatarUrls().getSmall();

                    // The row was inflated without a parent, so its layout params may be null, and
                    // each branch checks before using them.
                    ViewGroup.LayoutParams param = rowView.getLayoutParams();
                    if (sortAction == null) sortAction = GetClusterPostsRequest.SortAction.UPLOAD_TIME;
                    // Upload-time headers show the name and relative time at full height, and
                    // photographer headers show only the short name. Time-taken and favorites
                    // headers shrink to 10 pixels with no text, and any other sort is handled like
                    // upload time.
                    switch (sortAction) {
                        case UPLOAD_TIME:
                            // Reset the layout height
                           if (null != param) {
                                param.height = LayoutParams.MATCH_PARENT;
                                rowView.setLayoutParams(param);
                            }
                            userName = buildUploadTimeHeader(userName, firstPost.getUploadTime());
                            break;
                        case PHOTOGRAPHER:
                            // Reset the layout height
                            if (null != param) {
                                param.height = LayoutParams.MATCH_PARENT;
                                rowView.setLayoutParams(param);
                            }
                            break;
                        case TIME_TAKEN:
                            if (null != param) {
                                param.height = 10;
                                rowView.setLayoutParams(param);
                            }

                            userName = "";

                            break;
                        case FAVORITES:
                            if (null != param) {
                                param.height = 10;
                                rowView.setLayoutParams(param);
                            }
                            userName = "";
                            break;
                        default:
                            // Reset the layout height
                            if (null != param) {
                                param.height = LayoutParams.MATCH_PARENT;
                                rowView.setLayoutParams(param);
                            }
                            userName = buildUploadTimeHeader(userName, firstPost.getUploadTime());
                            break;
                    }

                    // Without a small avatar URL, the empty-avatar drawable is loaded instead.
                    if (null != profilePhotoURL) {
                        GlideApp.with(context).load(profilePhotoURL).into(headerHolder.avatarImage);
                    } else {
                        GlideApp.with(context).load(R.drawable.ic_empty_avatar).into(headerHolder.avatarImage);
                    }
                    headerHolder.clusterGroupHeader.setText(userName);
                    break;
                default:
                    // getItemViewType returns only the four types above; this bare View keeps
                    // getView from returning null.
                    rowView = new View(context);
                    break;
            }
            return rowView;
        }
    }

    /**
     * Filled by hand in getView rather than by ButterKnife.
     */
    static class HeaderRowHolder {
        ImageView avatarImage;
        TextView avatarInitials;
        TextView clusterGroupHeader;
        TextView groupHeaderTime;
    }

    /**
     * ButterKnife.bind fills these fields from the row view, and getView reads them. The ids must
     * exist in cluster_detail_one_item.
     */
    static class OneRowHolder {
        @BindView(R.id.photo1)
        ImageView photo1;
        @BindView(R.id.flagged_photo1)
        ImageView photoFlagged1;
        @BindView(R.id.overlay_text)
        TextView overlayText;
        @BindView(R.id.video_icon)
        View videoIcon;

        public OneRowHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }

    /**
     * Bound from cluster_detail_two_item, with one set of views for each photo.
     */
    static class TwoRowHolder {

        @BindView(R.id.cell_container1)
        RelativeLayout cellContainer1;
        @BindView(R.id.photo1)
        ImageView photo1;
        @BindView(R.id.flagged_photo1)
        ImageView photoFlagged1;
        @BindView(R.id.overlay_text1)
        TextView overlayText1;
        @BindView(R.id.cell_container2)
        RelativeLayout cellContainer2;
        @BindView(R.id.photo2)
        ImageView photo2;
        @BindView(R.id.flagged_photo2)
        ImageView photoFlagged2;
        @BindView(R.id.overlay_text2)
        TextView overlayText2;
        @BindView(R.id.video_icon1)
        View videoIcon1;
        @BindView(R.id.video_icon2)
        View videoIcon2;

        public TwoRowHolder(View v) {
            ButterKnife.bind(this, v);
        }

    }

    /**
     * Bound from cluster_detail_three_item: three fixed cells plus additionalPhotosContainer,
     * which getView refills with cells for the photos after the third.
     */
    static class ThreeRowHolder {

        @BindView(R.id.photo1)
        ImageView photo1;
        @BindView(R.id.flagged_photo1)
        ImageView photoFlagged1;
        @BindView(R.id.overlay_text1)
        TextView overlayText1;
        @BindView(R.id.photo2)
        ImageView photo2;
        @BindView(R.id.flagged_photo2)
        ImageView photoFlagged2;
        @BindView(R.id.overlay_text2)
        TextView overlayText2;
        @BindView(R.id.photo3)
        ImageView photo3;
        @BindView(R.id.flagged_photo3)
        ImageView photoFlagged3;
        @BindView(R.id.overlay_text3)
        TextView overlayText3;
        @BindView(R.id.cell_container1)
        RelativeLayout cellContainer1;
        @BindView(R.id.cell_container2)
        RelativeLayout cellContainer2;
        @BindView(R.id.cell_container3)
        RelativeLayout cellContainer3;
        @BindView(R.id.additional_photos_container)
        LinearLayout additionalPhotosContainer;
        @BindView(R.id.video_icon1)
        View videoIcon1;
        @BindView(R.id.video_icon2)
        View videoIcon2;
        @BindView(R.id.video_icon3)
        View videoIcon3;

        public ThreeRowHolder(View v) {
            ButterKnife.bind(this, v);
        }

    }

    /**
     * Refreshes the list when a RefreshClusterPhotosEvent is posted.
     */
    @Subscribe
    public void onEvent(RefreshClusterPhotosEvent event) {
        refreshClusterPhotos();
    }

    @Subscribe
    public void onEvent(StubEvent event) {
        // Do nothing
    }

    /**
     * Fired on the Timer thread, it runs again on the main thread, which owns the ListView and the
     * rows. It reads the visible positions and the rows under them, and reports their post ids as
     * viewed. The result of the request is ignored.
     */
    class PostVisitTask extends TimerTask {

        public PostVisitTask() {
        }

        @Override
        public void run() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Posting this same task runs run() again on the main thread, where the check
                // above passes.
                new Handler(Looper.getMainLooper()).post(this);
                return;
            }

            // List positions count the padding header; displayList's indexes don't.
            int firstVisibleItem = Math.max(0, listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
            // With only the header visible this is -1, and the loop below does not run.
            int lastVisibleItem = listView.getLastVisiblePosition() - listView.getHeaderViewsCount();

            // 3 is only the starting capacity; the list grows with the visible rows.
            List<String> postIds = new ArrayList<String>(3);

            for (; firstVisibleItem <= lastVisibleItem; firstVisibleItem++) {

                // Stops at the end of displayList if the list shows positions past it.
                if (firstVisibleItem >= displayList.size())
                    break;

                // Every photo of each visible row is reported, including rows only partly on
                // screen.
                ArrayList<ClusterPost> photos = displayList.get(firstVisibleItem).getPhotos();
                for (ClusterPost photo : photos) {
                    postIds.add(photo.getId());
                }
            }

            if (0 == postIds.size()) {
                Log.v("PhotoFluidLayout", "(Nothing to mark viewed)");
                return;
            }

            Log.v("PhotoFluidLayout", "Marking viewed: " + TextUtils.join(",", postIds));

            MarkPhotosViewedRequest markPhotosViewedRequest = new MarkPhotosViewedRequest(postIds);
            markPhotosViewedRequest.post(new ApiRequest.ApiResponseListener() {
                @Override
                public void onSuccess(ApiResponse apiResponse) {
                    // Nothing to do
                }

                @Override
                public void onFailure(ApiResponse apiResponse) {
                    // Nothing to do
                }
            });
        }
    }
}
