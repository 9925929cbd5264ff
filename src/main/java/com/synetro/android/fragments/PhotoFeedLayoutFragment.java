/*
 * Shows a cluster's posts as a scrolling feed, keeps that feed fresh from the server, and carries
 * out per-post actions chosen in dialogs. On the first resume a disk cache fills the list while
 * the network load runs, and later resumes refresh only the rows near the screen. Paging is driven
 * by scroll position, and a short timer marks the on-screen posts as viewed. Taps, dialog choices
 * and changes from elsewhere all arrive as EventBus events, and only while the fragment is
 * resumed. List row positions are one higher than indexes in posts, because row 0 is the header.
 */
package com.synetro.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.activities.VideoPlayerActivity;
import com.synetro.android.adapters.PeopleFacesAdapter;
import com.synetro.android.adapters.PhotoFeedAdapter;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.DeletePhotoRequest;
import com.synetro.android.api.FavoritePhotoRequest;
import com.synetro.android.api.FlagPhotoRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.MarkPhotosViewedRequest;
import com.synetro.android.api.SetClusterBannerRequest;
import com.synetro.android.api.UnfavoritePhotoRequest;
import com.synetro.android.api.UnflagPhotoRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.CommentCardDialog;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.dialogs.ListDialog;
import com.synetro.android.events.ActionSelectedEvent;
import com.synetro.android.events.AssetChangedEvent;
import com.synetro.android.events.AttachProfilePhotoFragmentEvent;
import com.synetro.android.events.ChangeNavigationVisibilityEvent;
import com.synetro.android.events.ClusterPostUpdatedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.ContentScrollEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.fragments.base.BaseFragment;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.MinimalClusterMember;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.utils.L;
import com.synetro.android.utils.PermissionUtils;
import com.synetro.android.utils.PhotoDownloader;
import com.synetro.android.utils.PhotoOptionsDialogBuilder;
import com.synetro.android.utils.Utils;
import com.synetro.android.views.UntappableListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The host activity must implement OnUpdatePhotosCounter, because onAttach casts it. A new
 * instance should be made through newInstance so that the cluster id argument is present.
 */
public class PhotoFeedLayoutFragment extends BaseFragment {
    private static final String TAG = "PhotoFeedLayoutFragment";
    private static final String CLUSTER_ID = "cluster_id";
    private static final String CLUSTER_NAME = "cluster_name";
    /**
     * Prefix of the caller id given to option dialogs. getPostIdFromCallerId strips it, so dialog
     * results that other screens start are ignored here.
     */
    private static final String POST_CALLER_ID = "PhotoFeedLayoutFragment";

    private View loadingSpinner;
    private View loadingMorePosts;
    private Resources resources;
    private FragmentManager fragmentManager;
    /**
     * Set in onAttach to the host activity. It is told after a successful delete so the host can
     * update its photo count.
     */
    public OnUpdatePhotosCounter listener;
    private EventBus eventBus;

    private PhotoFeedAdapter feedAdapter;
    private UntappableListView listView;
    /**
     * Set while the full reload in loadPostsInitial is in flight, so that overlapping calls return
     * at once.
     */
    private boolean isLoading;
    /**
     * Guards against overlapping page requests; cleared in both callbacks of loadMorePhotos.
     */
    private boolean isLoadingMore;
    /**
     * Set when a page request returns no posts, which stops further paging until the next full
     * reload clears it.
     */
    private boolean noMorePhotos;
    /**
     * Stays null until the first onResume and is replaced wholesale by loadPostsInitial.
     * loadMorePhotos compares references with it to spot a reload that happened mid-request.
     */
    private ArrayList<ClusterPost> posts;

    private String clusterId;
    private Context context;
    private Timer markViewedTimer;
    /**
     * Width available to feed content, from calculateScreenWidth. The adapter sizes its items with
     * it, and the scroll listener uses it for the untappable region.
     */
    private int screenWidth;

    /**
     * This field and the two after it hold the post and save choice while the storage permission
     * request is pending. onRequestPermissionsResult replays them and then clears them.
     */
    private PhotoDownloader.SavePhotoOptions savePhotoOptions;
    private ClusterPost savePhotoPost;
    private ClusterPost saveVideoPost;

    public PhotoFeedLayoutFragment() {
        // Required empty public constructor
    }

    /**
     * The Bundle is attached before it is filled. This still works because the same Bundle object
     * is written to afterwards, and onActivityCreated reads both keys from it.
     */
    public static PhotoFeedLayoutFragment newInstance(String clusterId, String clusterName) {
        final PhotoFeedLayoutFragment fragment = new PhotoFeedLayoutFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putString(CLUSTER_ID, clusterId);
        args.putString(CLUSTER_NAME, clusterName);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // A host that doesn't implement OnUpdatePhotosCounter fails here with a
            // ClassCastException carrying a user-facing message, rather than later at the first
            // delete.
            listener = (OnUpdatePhotosCounter) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Error in retrieving data. Please try again");
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.v(TAG, "On activity created");

        context = getContext();
        resources = getResources();

        fragmentManager = getFragmentManager();

        // An empty or missing cluster name leaves the action bar title as it was.
        final Bundle args = getArguments();
        if (args != null) {
            clusterId = args.getString(CLUSTER_ID);
            final String clusterName = args.getString(CLUSTER_NAME);
            if (clusterName != null && !clusterName.isEmpty()) {
                setupActionbarTitle(clusterName);
            }
        }

        // getView is non-null here because onCreateView has already inflated fragment_photo_feed.
        // The adapter and views are built here, so onResume, which runs later, can always use
        // feedAdapter and listView.
        final View view = getView();
        screenWidth = calculateScreenWidth();
        listView = (UntappableListView) view.findViewById(R.id.feed_list);
        loadingSpinner = view.findViewById(com.synetro.android.tripcast.R.id.loading_spinner);
        loadingMorePosts = view.findViewById(R.id.loading_more_posts);

        // The adapter is given the content width so that it can size the items it lays out.
        feedAdapter = new PhotoFeedAdapter(context, screenWidth);
        // start this off as non-null
        feedAdapter.setInvitations(new ArrayList<>(0));
        listView.setAdapter(feedAdapter);

        eventBus = EventBus.getDefault();

        setupListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_feed, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "On resume");
        // Registering in onResume and unregistering in onPause means that feed, dialog and refresh
        // events are handled only while the fragment is in the foreground.
        eventBus.register(this);

        // A null posts list marks the first resume of this instance. On that resume the cache and
        // the network load both start; any later resume does a cheaper partial refresh instead.
        if (posts == null) {
            // An empty list is installed at once so that the adapter and every lookup by id have a
            // non-null list before either load finishes.
            this.posts = new ArrayList<>(0);
            feedAdapter.setPosts(this.posts);

            (new AsyncTask<Void, Void, ArrayList<ClusterPost>>(){
                @Override
                protected ArrayList<ClusterPost> doInBackground(Void... args) {
                    Log.v(TAG, "Loading cached posts");
                    return PhotoFeedLayoutFragment.loadCachedPosts(context, clusterId);
                }
                @Override
                protected void onPostExecute(ArrayList<ClusterPost> loadedPosts) {
                    // The task can finish after the fragment is detached, and then touching the
                    // adapter is skipped.
                    if (!PhotoFeedLayoutFragment.this.isAdded()) return;
                    // The cache is applied only if the network load hasn't filled the list yet. A
                    // fast server response therefore wins, and stale cached posts never overwrite
                    // it.
                    if (loadedPosts != null && PhotoFeedLayoutFragment.this.posts.isEmpty()) {
                        PhotoFeedLayoutFragment.this.posts = loadedPosts;
                        feedAdapter.setPosts(PhotoFeedLayoutFragment.this.posts);
                        feedAdapter.notifyDataSetChanged();
                    }
                    Log.v(TAG, "Loaded cached posts");
                }
            }).execute();

            loadPostsInitial(new InitialLoadCompletedListener() {
                @Override
                public void onLoadCompleted(ArrayList<ClusterPost> posts) {
                    // Only the result of this first full load is written to the cache. Later
                    // refreshes, pages and reloads don't update the file.
                    PhotoFeedLayoutFragment.writeCache(context, clusterId, posts);
                }
            });
        } else {
            refreshPosts();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "On pause");
        eventBus.unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request codes match the ones passed to requestPermissions in sendSavePhotoRequest
        // (10001) and sendSaveVideoRequest (10002). On grant, the stashed post is saved and the
        // stash cleared. On denial the stash is kept, to be overwritten by the next attempt.
        switch (requestCode) {
            case 10001:
                if (PermissionUtils.allGranted(grantResults)) {
                    if (savePhotoOptions != null && savePhotoPost != null) {
                        sendSavePhotoRequest(savePhotoPost, savePhotoOptions);
                        savePhotoOptions = null;
                        savePhotoPost = null;
                    }
                } else {
                    toast("Can't save photo without permission");
                }
                break;
            case 10002:
                if (PermissionUtils.allGranted(grantResults)) {
                    if (saveVideoPost != null) {
                        sendSaveVideoRequest(saveVideoPost);
                        saveVideoPost = null;
                    }
                } else {
                    toast("Can't save video without permission");
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items the activity or other fragments added, so only this
        // feed's menu shows.
        menu.clear();
        inflater.inflate(R.menu.menu_photo_feed, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // The settings screen is opened by posting the fragment name on the bus, which
            // attachFragment sends for the activity to handle.
            attachFragment(ClustersActivity.FragmentName.SETTINGS_FRAGMENT);
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onEvent(PhotoFeedAdapter.PhotoFeedItemEvent photoFeedItemEvent) {
        final String postId = photoFeedItemEvent.getPostId();
        // The post is looked up by id in the current list. The event carries only an id, and the
        // list may have been replaced since the row was bound.
        final ClusterPost post = findPostById(postId);
        Log.v(TAG, "onEvent PhotoFeedItemEvent: " + photoFeedItemEvent.getType().toString());
        switch (photoFeedItemEvent.getType()) {
            case VIEW:
                viewPost(post);
                break;
            case LIKE:
                favoritePost(post);
                break;
            case UNLIKE:
                unfavoritePost(post);
                break;
            case SHOW_COMMENTS:
                showCommentsDialog(post, false);
                break;
            case POST_NEW_COMMENT:
                showCommentsDialog(post, true);
                break;
            case SHOW_OPTIONS:
                showPhotoOptionsDialog(post);
                break;
            case VIEW_UPLOADER:
                // Opens the uploader's profile, which attachProfileFragment chooses the event type
                // for.
                attachProfileFragment(post.getUploader());
                break;
        }
    }

    @Subscribe
    public void onEvent(ActionSelectedEvent actionSelectedEvent) {
        // Only caller ids with this fragment's prefix give a post id. Choices made in dialogs that
        // other screens opened therefore return here without effect.
        String postId = getPostIdFromCallerId(actionSelectedEvent.getCallerId());
        if (postId == null) return;

        ClusterPost post = findPostById(postId);
        if (post == null) {
            toast("Whoops! Something went wrong.");
            return;
        }

        // One event type serves two dialogs: the options dialog from showPhotoOptionsDialog and
        // the resolution list from showSavePhotoOptions. The enum's class tells them apart.
        Enum enumType = actionSelectedEvent.getGenericAction();
        if (enumType instanceof PhotoOptionsDialogBuilder.PhotoOptions) {
            PhotoOptionsDialogBuilder.PhotoOptions photoOption = (PhotoOptionsDialogBuilder.PhotoOptions) enumType;
            switch (photoOption) {
                case DELETE_PHOTO:
                    confirmDeletePhoto(post);
                    break;
                case FLAG_PHOTO:
                    confirmFlagPhoto(post);
                    break;
                case SAVE_PHOTO:
                    showSavePhotoOptions(post);
                    break;
                case SAVE_VIDEO:
                    sendSaveVideoRequest(post);
                    break;
                case SET_PHOTO:
                    sendSetClusterCoverRequest(post);
                    break;
            }
        } else if (enumType instanceof PhotoDownloader.SavePhotoOptions){
            PhotoDownloader.SavePhotoOptions savePhotoOption = (PhotoDownloader.SavePhotoOptions) enumType;
            switch (savePhotoOption) {
                // CANCEL, and any other value, falls through the switch and does nothing.
                case HIGH_RESOLUTION:
                case LOW_RESOLUTION:
                    sendSavePhotoRequest(post, savePhotoOption);
                    break;
            }
        }
    }

    @Subscribe
    public void onEvent(RefreshClusterPhotosEvent refreshClusterPhotosEvent) {
        refreshPosts();
    }

    @Subscribe
    public void onEvent(AssetChangedEvent assetChangedEvent) {
        // Several posts can share one asset, so every matching post id is gathered and refreshed
        // in a single request.
        final String assetId = assetChangedEvent.getAssetId();
        // We need to find its Id
        final List<String> postIds = new ArrayList<>(1);

        for (ClusterPost post : this.posts) {
            String asset = post.getAssetId();
            if (asset != null && asset.equals(assetId)) postIds.add(post.getId());
        }

        if (postIds.size() == 0) return; // That post didn't exist anyway

        refreshPostsById(postIds);
    }

    @Subscribe
    public void onEvent(ClusterPostUpdatedEvent clusterPostUpdatedEvent) {
        final ClusterPost post = clusterPostUpdatedEvent.getPost();
        // A post that is no longer in the feed, for example one deleted or one not yet paged in,
        // is ignored.
        final int postIndex = findPostIndexById(post.getId());
        if (postIndex >= 0) {
            this.posts.set(postIndex, post);
            reloadPhotoInFeedByIndex(postIndex);
        }
    }

    @Subscribe
    public void onEvent(ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
        // The id string is the post id passed as the last argument to
        // ConfirmationDialog.newInstance in confirmDeletePhoto and confirmFlagPhoto.
        final ClusterPost post = findPostById(confirmationButtonClickedEvent.getIdString());
        ConfirmationButtonClickedEvent.SelectedButton button = confirmationButtonClickedEvent.getSelectedButton();

        // A negative or other button leaves the post untouched.
        if (button == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) {
            // The request codes given to the dialogs in confirmDeletePhoto and confirmFlagPhoto.
            switch (confirmationButtonClickedEvent.getRequestCode()) {
                case ConfirmationDialog.REQUEST_CODE_DELETE_PHOTO_FROM_FEED:
                    deletePhoto(post);
                    break;
                case ConfirmationDialog.REQUEST_CODE_FLAG_PHOTO_FROM_FEED:
                    flagUnflagPhoto(post);
                    break;
            }
        }
    }

    @Subscribe
    public void onEvent(PeopleFacesAdapter.PersonFaceTappedEvent personFaceTappedEvent) {
        attachProfileFragment(personFaceTappedEvent.getMember());
    }


    // Implementation details

    interface InitialLoadCompletedListener {
        /**
         * Called once with the freshly decorated list after a successful full load; not called on
         * failure.
         */
        void onLoadCompleted(ArrayList<ClusterPost> posts);
    }

    /**
     * Fetches the first page of the feed and replaces the whole list with it. It also installs the
     * invited members, clears noMorePhotos and starts the mark-viewed timer. Replacing the posts
     * reference makes any page request already in flight discard its result, because
     * loadMorePhotos checks that reference. On failure only the spinner and the guard are reset,
     * and the list stays as it was.
     */
    protected void loadPostsInitial(final InitialLoadCompletedListener doneListener) {
        if (isLoading) return;
        isLoading = true;

        loadingSpinner.setVisibility(View.VISIBLE);

        GetClusterPostsRequest getClusterPostsRequest =
                new GetClusterPostsRequest(this.clusterId, GetClusterPostsRequest.RequestType.FEED_REQUEST);
        getClusterPostsRequest.get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                ClusterPostsResponse clusterPostsResponse = (ClusterPostsResponse) apiResponse.getDeserializedResult();
                isLoading = false;

                List<? extends MinimalClusterMember> invitedMembers = clusterPostsResponse.getInvitedMembers();
                // The wildcard-typed list is copied into a List<MinimalClusterMember> so its type
                // fits what setInvitations takes.
                List<MinimalClusterMember> convertedList = new ArrayList<MinimalClusterMember>(invitedMembers.size());
                convertedList.addAll(invitedMembers);
                feedAdapter.setInvitations(convertedList);

                ArrayList<ClusterPost> newPosts = clusterPostsResponse.getPosts();
                LinkedHashMap<String, ClusterUser> users = clusterPostsResponse.getUsers();
                ClusterUser currentUser = ClusterApplication.getInstance().getUser();
                // Each post is decorated with the user map from the same response and with the
                // current user, before the adapter sees it.
                for (ClusterPost post : newPosts) {
                    post.decorateWithUserMap(currentUser, users);
                }

                noMorePhotos = false;
                posts = newPosts; // re-assign the list completely
                feedAdapter.setPosts(newPosts);
                feedAdapter.notifyDataSetChanged();

                loadingSpinner.setVisibility(View.GONE);

                if (doneListener != null) {
                    doneListener.onLoadCompleted(newPosts);
                }

                // Marks the first screenful as viewed even if the user never scrolls.
                startMarkViewedTimer();
            }

            @Override
            public void onFailure(ApiResponse apiResponse) {
                isLoading = false;
                loadingSpinner.setVisibility(View.GONE);
            }
        });
    }

    private void attachFragment(ClustersActivity.FragmentName fragmentName) {
        eventBus.post(fragmentName);
    }

    //region Cache

    private static String getCacheFilename(String clusterId) {
        // One file per cluster in the app cache directory, so clusters never share or overwrite
        // each other's cached posts.
        return "cluster-posts-" + clusterId + ".ser";
    }

    /**
     * Reads the list that writeCache serialized. Any failure, including a missing file, a corrupt
     * stream or a changed class, is logged and returns null, which the caller treats as no cache.
     * It runs in an AsyncTask because it does file I/O.
     */
    private static ArrayList<ClusterPost> loadCachedPosts(Context context, String clusterId) {
        String filename = getCacheFilename(clusterId);
        try {
            FileInputStream fis = new FileInputStream(new File(context.getCacheDir(), filename));
            ObjectInputStream ois = new ObjectInputStream(fis);
            ArrayList<ClusterPost> posts = (ArrayList<ClusterPost>) ois.readObject();
            ois.close();
            return posts;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void writeCache(final Context context, final String clusterId, final ArrayList<ClusterPost> posts) {
        // The cache dir is read, and the list copied, on the calling thread. The write itself runs
        // in the background, while the list the adapter shows may change.
        final File cacheDir = context.getCacheDir();
        final ArrayList<ClusterPost> postsToWrite = new ArrayList<>(posts);

        (new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... args) {
                Log.v(TAG, "Writing cache...");
                try {
                    String filename = getCacheFilename(clusterId);
                    FileOutputStream fos = new FileOutputStream(new File(cacheDir, filename));
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    // Java serialization of the copied list. loadCachedPosts reads it back with
                    // readObject and casts it to ArrayList<ClusterPost>.
                    oos.writeObject(postsToWrite);
                    oos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Log.v(TAG, "Wrote cache");
            }
        }).execute();
    }

    //endregion

    private int findPostIndexById(String postId) {
        for (int i = 0, total = this.posts.size(); i < total; ++i) {
            ClusterPost post = this.posts.get(i);
            if (post.getId().equals(postId)) return i;
        }
        return -1;
    }

    private ClusterPost findPostById(String postId) {
        final int postIndex = findPostIndexById(postId);
        if (postIndex >= 0) return this.posts.get(postIndex);
        return null;
    }

    /**
     * Fetches the next page, with the id of the last loaded post as the cursor, and appends it. It
     * does nothing while a page is loading, after an empty page has ended paging, or before any
     * post is loaded, since there is then no cursor.
     */
    private void loadMorePhotos() {
        if (isLoadingMore || noMorePhotos || posts == null || posts.size() == 0) return;

        isLoadingMore = true;
        final ArrayList<ClusterPost> postsWhenRequestStarted = posts; // keep reference on when we *started* loading
        final String lastPostId = posts.get(posts.size() - 1).getId();
        Log.v(TAG, "Loading more from: " + lastPostId);
        loadingMorePosts.setVisibility(View.VISIBLE);

        GetClusterPostsRequest getClusterPostsRequest =
                new GetClusterPostsRequest(this.clusterId, lastPostId, GetClusterPostsRequest.RequestType.FEED_REQUEST);
        getClusterPostsRequest.get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                ClusterPostsResponse clusterPostsResponse = (ClusterPostsResponse) apiResponse.getDeserializedResult();
                isLoadingMore = false;

                Log.v(TAG, "Finished loading more");

                // A full reload swapped in a new list while this page was loading. Appending would
                // mix a page built on the old list's last post into the new list, so the result is
                // dropped.
                if (posts != postsWhenRequestStarted) return; // Cluster was reloaded in the meantime

                ArrayList<ClusterPost> morePosts = clusterPostsResponse.getPosts();
                LinkedHashMap<String,ClusterUser> users = clusterPostsResponse.getUsers();
				ClusterUser currentUser = ClusterApplication.getInstance().getUser();
                for (ClusterPost post : morePosts) {
                    post.decorateWithUserMap(currentUser, users);
                }

                // An empty page is the end-of-feed signal. After it, the scroll listener's calls
                // return at once until loadPostsInitial resets the flag.
                if (morePosts.size() == 0) {
                    noMorePhotos = true;
                } else {
                    posts.addAll(morePosts);
                    feedAdapter.notifyDataSetChanged();
                }

                loadingMorePosts.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(ApiResponse apiResponse) {
                isLoadingMore = false;
                loadingMorePosts.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Near the top, first visible row below 4, the whole feed is reloaded. Otherwise only the
     * visible rows plus five on each side are refreshed by id. Example: rows 10 to 13 visible with
     * 50 posts gives first = max(1, 5) = 5 and last = min(51, 18) = 18. The exclusive loop takes
     * rows 5 through 17, that is post indexes 4 to 16, 13 ids.
     */
    private void refreshPosts() {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        if (firstVisiblePosition < 4) { // load entire list
            Log.v(TAG, "Reloading whole list");
            loadPostsInitial(null);
            return;
        }
        int lastVisiblePosition = listView.getLastVisiblePosition();

        // The lower bound of 1 skips the header row. The upper bound of posts.size()+1 keeps the
        // row index i-1 inside posts even when footer rows are visible.
        final int firstPositionToRefresh = Math.max(1, firstVisiblePosition-5);
        final int lastPositionToRefresh = Math.min(posts.size()+1, lastVisiblePosition+5);

        Log.v(TAG, "Reloading from: " + firstPositionToRefresh + " to " + lastPositionToRefresh);

        final List<String> postIds = new ArrayList<>(lastPositionToRefresh - firstPositionToRefresh);
        for (int i = firstPositionToRefresh; i < lastPositionToRefresh; ++i) {
            final String postId = posts.get(i - 1).getId();
            postIds.add(postId);
        }

        if (postIds.size() > 0) {
            refreshPostsById(postIds);
        }
    }

    /**
     * Re-fetches the given posts and replaces each match in place, keeping list positions. Each
     * replaced post is flagged to be updated and only its row is rebound. Ids the server doesn't
     * return leave the old post, and returned posts missing from the feed are ignored.
     */
    private void refreshPostsById(List<String> postIds) {
        GetClusterPostsRequest getClusterPostsRequest =
                new GetClusterPostsRequest(this.clusterId, postIds, GetClusterPostsRequest.RequestType.FEED_REQUEST);
        getClusterPostsRequest.get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                ClusterPostsResponse clusterPostsResponse = (ClusterPostsResponse) apiResponse.getDeserializedResult();
                LinkedHashMap<String,ClusterUser> users = clusterPostsResponse.getUsers();
				ClusterUser currentUser = ClusterApplication.getInstance().getUser();
                // Keyed by id, so each feed entry finds its replacement in constant time; a
                // repeated id keeps the last one.
                Map<String, ClusterPost> postMap = new HashMap<>(clusterPostsResponse.getPosts().size());
                for (ClusterPost post : clusterPostsResponse.getPosts()) {
                    postMap.put(post.getId(), post);
                    post.decorateWithUserMap(currentUser, users);
                }

                int postIndex = 0, numRefreshed = 0;
                for (ClusterPost post : PhotoFeedLayoutFragment.this.posts) {
                    ClusterPost newPost = postMap.get(post.getId());
                    if (newPost != null) {
                        // set() replaces an element without changing the list's size, so it is
                        // allowed while the for-each loop iterates.
                        PhotoFeedLayoutFragment.this.posts.set(postIndex, newPost);
                        newPost.setShouldBeUpdated(true);
                        reloadPhotoInFeedByIndex(postIndex);
                        numRefreshed++;
                    }
                    postIndex++;
                }
                Log.v(TAG, "Refreshed " + numRefreshed + " posts in feed");
            }

            @Override
            public void onFailure(ApiResponse apiResponse) {
                // Error? just leave views as they are
            }
        });
    }

    /**
     * Schedules MarkPhotosViewedTask to fire 750 ms later, but only if no timer is held.
     * markViewedTimer is cleared only by cancelMarkViewedTimer, so a timer that has already fired
     * still blocks rescheduling until a touch-scroll cancels it.
     */
    private void startMarkViewedTimer() {
        if (markViewedTimer == null) {
            Log.v(TAG, "Scheduling visit task");
            markViewedTimer = new Timer();
            markViewedTimer.schedule(new MarkPhotosViewedTask(), 750L);
        }
    }

    /**
     * Called when the user starts dragging, so posts that only flick past are not marked viewed.
     */
    private void cancelMarkViewedTimer() {
        if (markViewedTimer != null) {
            Log.v(TAG, "Canceling visit task");
            markViewedTimer.cancel();
            markViewedTimer = null;
        }
    }

    /**
     * Ties scroll state to the mark-viewed timer, navigation visibility, the header's untappable
     * region and paging. It must run after listView and feedAdapter are set, as onActivityCreated
     * does.
     */
    protected void setupListeners() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // The listener's own copy of the previous first visible row, used to tell the scroll
            // direction between callbacks.
            private int firstVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Idle starts the countdown to mark what is on screen, and a new drag cancels it.
                // Fling and other states leave the timer as it is.
                if (scrollState==SCROLL_STATE_IDLE) {
                    startMarkViewedTimer();
                }
                if (scrollState==SCROLL_STATE_TOUCH_SCROLL) {
                    cancelMarkViewedTimer();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // change navigation visibility depending on scroll direction
                if(firstVisibleItem > this.firstVisibleItem) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            eventBus.post(new ChangeNavigationVisibilityEvent(true));
                        }
                    });
                }
                else {
                    if(firstVisibleItem < this.firstVisibleItem) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                eventBus.post(new ChangeNavigationVisibilityEvent(false));
                            }
                        });
                    }
                }

                if (firstVisibleItem != this.firstVisibleItem) {
                    this.firstVisibleItem = firstVisibleItem;
                    Log.v(TAG, "Now visible: " + this.firstVisibleItem);
                }

                // While the header row is on screen, the untappable region is set from the list
                // top to the header's bottom, and the header's top offset is posted as a
                // ContentScrollEvent. After the header scrolls off, neither is updated.
                if (firstVisibleItem == 0) {
                    View v = listView.getChildAt(0);
                    if (v != null) {
                        int top = v.getTop();
                        int bottom = v.getBottom();
                        if (top < v.getHeight()) {
                            Rect newUntappableRegion = new Rect(0, 0, screenWidth, bottom);
                            listView.setUntappableRegion(newUntappableRegion);
                            eventBus.post(new ContentScrollEvent(top));
                        }
                    }
                }

                // More than one item is required so that a list holding only the header doesn't
                // page. Reaching the last item asks for more; loadMorePhotos guards against
                // repeats.
                if (totalItemCount > 1) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        loadMorePhotos();
                    }
                }
            }
        });
    }

    /**
     * Fired on the Timer's own thread, it runs again on the UI thread, which owns the list and the
     * posts. It marks the visible posts as viewed locally and then on the server.
     */
    class MarkPhotosViewedTask extends TimerTask {
        public void run() {
            // TimerTask runs on the Timer's thread, so the task re-posts itself to the main looper
            // and returns; the second run passes this check.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(this);
                return;
            }
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();
            Set<String> postIdsToMark = new HashSet<>(3);
            for (int i = firstVisiblePosition; i <= lastVisiblePosition; ++i) {
                if (i==0) continue; // that's not something we show...
                final int postIndex = i - 1; // -1 because first item is the feed's header
                // Rows past the end of posts, such as a footer, have no post and are skipped.
                if (posts.size() <= postIndex) continue;
                postIdsToMark.add(posts.get(postIndex).getId());
            }
            if (postIdsToMark.size() == 0) {
                L.i("run", "Nothing to mark viewed");
                return;
            }

            ClusterUser user = ClusterApplication.getInstance().getUser();
            // Posts are marked locally only when a user is signed in, but the server request below
            // is sent either way. Both of its callbacks ignore the response.
            if (user != null) {
                for (ClusterPost post : posts) {
                    if (postIdsToMark.contains(post.getId())) {
                        post.markViewed(user);
                    }
                }
            }

			List<String> postIds = new ArrayList<>(postIdsToMark);
            (new MarkPhotosViewedRequest(postIds)).post(new ApiRequest.ApiResponseListener() {
                @Override
                public void onSuccess(ApiResponse response) {}

                @Override
                public void onFailure(ApiResponse response) {}
            });
        }
    }

    /**
     * Asks the server to make this post the cluster cover. On success the new banner from the
     * response is passed on and the user is told; on failure only a toast is shown.
     */
    private void sendSetClusterCoverRequest(ClusterPost post) {
        new SetClusterBannerRequest(clusterId, post.getId()).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                ClusterDetailResponse clusterDetailResponse = (ClusterDetailResponse) response.getDeserializedResult();
                setNewBannerImage(clusterDetailResponse.getCluster().getBannerImages().getBanner());
                toast(R.string.updated_cluster_cover);
            }

            @Override
            public void onFailure(ApiResponse response) {
                toast("Unable to change the cover. Sorry about that!");
            }
        });
    }

    private void setNewBannerImage(String photoUrl) {
        // Posting a refresh event for the cluster lets the screen that shows the banner reload the
        // cluster details itself; the URL is not used here.
        eventBus.post(new RefreshClusterDetailsEvent(clusterId));
    }

    private void reloadPhotoInFeedById(String postId) {
        final int postIndex = findPostIndexById(postId);
        if (postIndex >= 0) {
            reloadPhotoInFeedByIndex(postIndex);
        }
    }

    /**
     * Rebinds a single row in place by passing its current child view to the adapter's getView,
     * which avoids notifyDataSetChanged. Posts off screen are skipped because they are bound when
     * they scroll in. Example: index 4 is row 5; with first visible row 3, child 2 is reused.
     */
    private void reloadPhotoInFeedByIndex(int index) {
        if (!isAdded()) return;
        final int viewIndex = index + 1;

        final int first = listView.getFirstVisiblePosition();
        final int last = listView.getLastVisiblePosition();

        if (viewIndex < first || viewIndex > last) return;

        final View child = listView.getChildAt(viewIndex - first);
        feedAdapter.getView(viewIndex, child, listView);
    }

    /**
     * A member with a user id is cast to ClusterUser and any other to ClusterMember. The caller
     * must pass an object of the matching class or the cast throws.
     */
    private void attachProfileFragment(MinimalClusterMember clusterMember) {
        AttachProfilePhotoFragmentEvent attachProfilePhotoFragmentEvent;
        if (clusterMember.getUserId() != null) {
            attachProfilePhotoFragmentEvent = new AttachProfilePhotoFragmentEvent((ClusterUser) clusterMember, true);
        } else {
            attachProfilePhotoFragmentEvent = new AttachProfilePhotoFragmentEvent((ClusterMember) clusterMember, true);
        }
        eventBus.post(attachProfilePhotoFragmentEvent);
    }

    private String getDialogCallerId(ClusterPost post) {
        return POST_CALLER_ID + ":" + post.getId();
    }

    /**
     * Returns null for null input or for any id not starting with the prefix and colon. For
     * example, "PhotoFeedLayoutFragment:abc" becomes "abc", by cutting off the prefix length plus
     * one for the colon.
     */
    private String getPostIdFromCallerId(String callerId) {
        if (callerId == null || callerId.indexOf(POST_CALLER_ID + ":") != 0) return null;
        return callerId.substring(POST_CALLER_ID.length() + 1);
    }

    private void showPhotoOptionsDialog(ClusterPost post) {
        // The options shown are built from the post's permissions, flag state and kind, and the
        // caller id lets the choice be matched back through ActionSelectedEvent.
        new PhotoOptionsDialogBuilder(
                getDialogCallerId(post),
                post.getPermissions(),
                post.hasBeenFlagged(),
                post.getKind(),
                resources
        ).build().show(fragmentManager, "PhotoOptionsDialog");
    }

    private void showSavePhotoOptions(ClusterPost post) {
        // A LinkedHashMap keeps the insertion order, so the choices appear as high resolution, low
        // resolution, cancel.
        Map<String, Enum<?>> options = new LinkedHashMap<>();
        options.put(resources.getString(R.string.save_high_resolution),
                PhotoDownloader.SavePhotoOptions.HIGH_RESOLUTION);
        options.put(resources.getString(R.string.save_low_resolution),
                PhotoDownloader.SavePhotoOptions.LOW_RESOLUTION);
        options.put(resources.getString(R.string.cancel),
                PhotoDownloader.SavePhotoOptions.CANCEL);

        ListDialog.newInstance(options, getDialogCallerId(post), 0)
                .show(fragmentManager, "SavePhotoOptions");
    }

    private void showCommentsDialog(ClusterPost post, boolean clickIntoInput) {
        // Comments are always viewable, but the dialog allows writing only if the post grants
        // COMMENT permission.
        boolean canPostNew = post.getPermissions().contains(ClusterPost.ClusterPhotoPermissions.COMMENT);
        CommentCardDialog dialog = CommentCardDialog.newInstance(post.getId(), clickIntoInput, canPostNew);
        dialog.show(fragmentManager, "CommentCardDialog");
    }

    /**
     * Optimistic like: the model and row change at once, and both are reverted if the request
     * fails.
     */
    private void favoritePost(final ClusterPost post) {
        final ClusterUser currentUser = ClusterApplication.getInstance().getUser();
        post.markFavorited(currentUser);
        reloadPhotoInFeedById(post.getId());
        new FavoritePhotoRequest(post.getId()).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {}

            @Override
            public void onFailure(ApiResponse response) {
                post.markUnfavorited(currentUser);
                reloadPhotoInFeedById(post.getId());
            }
        });
    }

    /**
     * Mirror of favoritePost: unlikes at once and restores the like on failure.
     */
    private void unfavoritePost(final ClusterPost post) {
        final ClusterUser currentUser = ClusterApplication.getInstance().getUser();
        post.markUnfavorited(currentUser);
        reloadPhotoInFeedById(post.getId());
        new UnfavoritePhotoRequest(post.getId()).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {}

            @Override
            public void onFailure(ApiResponse response) {
                post.markFavorited(currentUser);
                reloadPhotoInFeedById(post.getId());
            }
        });
    }

    /**
     * Removes the first post with a matching id through the iterator, which is safe while looping,
     * then redraws the list. An id not in the feed changes nothing.
     */
    private void removePhotoFromList(ClusterPost clusterPhoto) {
        String clusterPhotoId = clusterPhoto.getId();
        Iterator<ClusterPost> photosIterator = this.posts.iterator();
        while(photosIterator.hasNext()) {
            ClusterPost item = photosIterator.next();
            if(item.getId().equals(clusterPhotoId)) {
                photosIterator.remove();
                feedAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Unlike the like and flag actions, a delete is not optimistic. The post leaves the feed only
     * after the server confirms, and a failure changes nothing.
     */
    private void deletePhoto(final ClusterPost post) {
        new DeletePhotoRequest(post.getId()).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                removePhotoFromList(post);
                listener.onUpdatePhotosCount();
            }

            @Override
            public void onFailure(ApiResponse response) {}
        });
    }

    /**
     * The flag state is re-read when the user confirms, so the action taken matches the current
     * state, not the one when the dialog opened.
     */
    private void flagUnflagPhoto(ClusterPost post) {
        if (post.hasBeenFlagged()) {
            unflagPhoto(post);
        } else {
            flagPhoto(post);
        }
    }

    /**
     * Flags at once in the model and row; on failure only the model is reverted.
     */
    private void flagPhoto(final ClusterPost post) {
        final ClusterUser currentUser = ClusterApplication.getInstance().getUser();
        post.markFlagged(currentUser);
        reloadPhotoInFeedById(post.getId());
        new FlagPhotoRequest(post.getId()).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {}

            @Override
            public void onFailure(ApiResponse response) {
                post.markUnflagged(currentUser);
            }
        });
    }

    /**
     * Unflags at once and re-flags the model and row if the request fails.
     */
    private void unflagPhoto(final ClusterPost post) {
        final ClusterUser currentUser = ClusterApplication.getInstance().getUser();
        post.markUnflagged(currentUser);
        reloadPhotoInFeedById(post.getId());
        new UnflagPhotoRequest(post.getId()).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {}

            @Override
            public void onFailure(ApiResponse response) {
                post.markFlagged(currentUser);
                reloadPhotoInFeedById(post.getId());
            }
        });
    }

    /**
     * With storage permission, the download starts at once. Without it, the post and choice are
     * stored and the permission requested, and onRequestPermissionsResult resumes the save under
     * code 10001.
     */
    private void sendSavePhotoRequest(ClusterPost post, PhotoDownloader.SavePhotoOptions saveOption) {
        if (PermissionUtils.writeExternalStorageGranted(context)) {
            new PhotoDownloader(context, saveOption, post.getImageUrls()).downloadPhoto();
        } else {
            final int PERMISSION_REQUEST_CODE = 10001;
            savePhotoOptions = saveOption;
            savePhotoPost = post;
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Same permission flow as photos but with code 10002. A post without video URLs gives a toast
     * instead of a download.
     */
    private void sendSaveVideoRequest(ClusterPost post) {
        if (PermissionUtils.writeExternalStorageGranted(context)) {
            if (post.getVideoUrls() == null) {
                toast("Unable to save video. Please try again.");
            } else {
                new PhotoDownloader(context, post.getVideoUrls()).downloadVideo();
            }
        } else {
            saveVideoPost = post;
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 10002);
        }
    }

    private void confirmDeletePhoto(ClusterPost post) {
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(
                resources.getString(R.string.confirm_delete_post),
                resources.getString(R.string.delete_post),
                resources.getString(R.string.cancel),
                ConfirmationDialog.REQUEST_CODE_DELETE_PHOTO_FROM_FEED,
                post.getId()
        );

        // Any exception from showing the dialog is swallowed, so the delete simply doesn't
        // proceed.
        try {
            confirmationDialog.show(fragmentManager, "ConfirmationDialog");
        } catch (Exception e) {
        }
    }

    private void confirmFlagPhoto(ClusterPost post) {
        int titleId, positiveId;
        // The dialog text follows the current state: an already flagged post offers to unflag and
        // any other post offers to flag.
        if (post.hasBeenFlagged()) {
            titleId = R.string.confirm_unflag_post;
            positiveId = R.string.unflag_post;
        } else {
            titleId = R.string.confirm_flag_post;
            positiveId = R.string.flag_post;
        }

        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(
                resources.getString(titleId),
                resources.getString(positiveId),
                resources.getString(R.string.cancel),
                ConfirmationDialog.REQUEST_CODE_FLAG_PHOTO_FROM_FEED,
                post.getId()
        );


        try {
            confirmationDialog.setTargetFragment(this, 0);
            confirmationDialog.show(fragmentManager, "ConfirmationDialog");
        } catch (Exception e) {
        }
    }

    /**
     * Flagged posts, text posts and location posts don't open. A video opens the player with its
     * full-size URL. Any other post opens the slider, which is given the ids of every photo and
     * video post in feed order.
     */
    private void viewPost(final ClusterPost post) {
        if (post.hasBeenFlagged()) return;

        if (post.getText() != null) return;

        if (post.isLocation()) return;

        if (post.isVideo()) {
            Intent intent = new Intent(context, VideoPlayerActivity.class);
            intent.putExtra("video_path", post.getVideoUrls().getFullsize());
            if(isAdded()) {
                startActivity(intent);
            }
            return;
        }

        final String postId = post.getId();
        Map<String, ClusterPost> cached = new HashMap<>();
        cached.put(postId, post);

        ArrayList<String> postIds = new ArrayList<>(posts.size());
        for (ClusterPost clusterPost : this.posts) {
            if (clusterPost.isVideo() || clusterPost.isPhoto()) {
                postIds.add(clusterPost.getId());
            }
        }

        // The index is within the filtered list, not the feed. Example: feed [photo A, text B,
        // photo C] gives ids [A, C], so tapping C sends index 1.
        int postIndex = postIds.indexOf(postId);

        Intent intent = new Intent(context, PhotoSliderActivity.class);
        intent.putExtra("cluster_id", clusterId);
        intent.putExtra("photo_index", postIndex);
        intent.putExtra("cluster_owner_id", post.getUploader().getId());

        intent.putExtra("cluster_photo_ids", postIds);
        // Only the tapped post is handed over ready-made; the slider gets the other posts from
        // their ids.
        intent.putExtra("cached_photos", (HashMap) cached);
        if(isAdded()) {
            startActivity(intent);
        }
    }

    /**
     * On a big tablet the list and detail panes share the width by their integer weights, and
     * padding is then taken off both sides. Example: 1600 px with detail weight 2 and list weight
     * 1 gives 1600*2/3 = 1066. With 16 px padding the result is 1034.
     */
    private int calculateScreenWidth() {
        int screenWidth = Utils.getScreenWidth(context);
        int contentPadding = resources.getDimensionPixelSize(R.dimen.photo_layout_padding);

        if (resources.getBoolean(R.bool.isBigTablet)) {
            final int listWeight = resources.getInteger(R.integer.clusters_list_weight);
            final int detailWeight = resources.getInteger(R.integer.cluster_detail_weight);
            screenWidth = (screenWidth * detailWeight) / (detailWeight + listWeight);
        }

        return screenWidth - (contentPadding * 2);
    }

    private void setupActionbarTitle(String title) {
        if(getActivity() != null) {
            // The cast assumes the host is an AppCompatActivity; if it has no support action bar
            // the title is left alone.
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(title);
        }
    }

    /**
     * Implemented by the host activity and called after each successful delete.
     */
    public interface OnUpdatePhotosCounter {
        void onUpdatePhotosCount();
    }
}
