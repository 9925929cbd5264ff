/*
 * Shows a cluster's activity feed, HTML rendered in a WebView, and turns taps on its links into
 * in-app navigation. On activity creation it reads its arguments, shows any HTML cached on disk
 * for the cluster, then requests the feed and reloads the page when it arrives; onPause writes the
 * latest HTML back to the cache. Links either open the photo slider or post events on the default
 * EventBus, and a menu item toggles muting through the API.
 */
package com.synetro.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterFeedRequest;
import com.synetro.android.api.MuteClusterRequest;
import com.synetro.android.events.AttachClusterMembersFragmentEvent;
import com.synetro.android.events.AttachProfilePhotoFragmentEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterFeedResponse;
import com.synetro.android.utils.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ActivityFeedFragment extends Fragment {

	private WebView webview;
	private static final String CLUSTER_ID = "cluster_id";
	private static final String CLUSTER_OWNER_ID = "cluster_owner_id";
	private static final String IS_CLUSTER_MUTED = "is_cluster_muted";
	private String clusterId;
	private String clusterOwnerId;
	private boolean isClusterMuted;
	
	// event bus
	private EventBus eventBus = EventBus.getDefault();
	private Context context;
	private LinkedHashMap<String, ClusterPost> clusterPhotosMap;

	/**
	 * Users from the last successful feed response, looked up by the id in users links; null until
	 * a response arrives.
	 */
	private LinkedHashMap<String, ClusterUser> clusterUsers;
	private View loadingSpinner;
	
	private static final String CACHE_FILE_NAME = "ActivityFeedCache";
	/**
	 * Current feed HTML, from the disk cache or the last response; null or empty means nothing to
	 * show and nothing to cache.
	 */
	private String htmlFeed;
	
	public static ActivityFeedFragment newInstance (String clusterId, String clusterOwnerId, boolean isClusterMuted)
	{
		ActivityFeedFragment fragment = new ActivityFeedFragment();
		Bundle args = new Bundle();
		// The bundle is filled after it is attached; this works because the fragment keeps this
		// same Bundle object, so the puts below are still seen by getArguments.
		fragment.setArguments(args);
		args.putString(CLUSTER_ID, clusterId);
		args.putString(CLUSTER_OWNER_ID, clusterOwnerId);
		args.putBoolean(IS_CLUSTER_MUTED, isClusterMuted);
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration lasts until the unregister in onDestroy; each RefreshClusterPhotosEvent in
		// that span triggers a feed reload.
		eventBus.register(this);		
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_activity_feed, null);
	}

	
	
	@Override
	public void onDestroy() {
		eventBus.unregister(this);
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menu_activity_feed, menu);
		// The icon mirrors the current state, with muted showing the notifications-off icon; it is
		// rebuilt after a successful toggle through invalidateOptionsMenu.
		if(isClusterMuted){
			menu.findItem(R.id.action_notifications).setIcon(R.drawable.ic_action_notifications_off);
		}
		else{
			menu.findItem(R.id.action_notifications).setIcon(R.drawable.ic_action_notifications_on);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_notifications){
			muteUnmuteCluster();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: context and clusterId must be set before the cache read, which builds its
		// file path from both, and the views must exist before loadWebView touches the WebView.
		context = getActivity();
		Bundle bundle = getArguments();
		if(bundle != null){
			clusterId = bundle.getString(CLUSTER_ID);
			clusterOwnerId = bundle.getString(CLUSTER_OWNER_ID);
			isClusterMuted = bundle.getBoolean(IS_CLUSTER_MUTED);
		}
		initializeViews();
		
		getHtmlFeedFromCache();
		
		loadWebView();
		getFeed();
	}

	@Override
	public void onPause() {
		// Saves the current HTML so the next visit to this cluster can show it before the network
		// responds.
		writeHtmlFeedToCache();
		super.onPause();
	}

	@Subscribe
	public void onEvent(RefreshClusterPhotosEvent event){
		getFeed();
	}



	private void initializeViews() {
		View rootView = getView();
		// Setting even a null click listener marks the root clickable, so taps on empty areas are
		// consumed here instead of reaching views beneath this fragment.
		rootView.setOnClickListener(null);
		
		webview = (WebView)rootView.findViewById(R.id.webview);
		loadingSpinner = rootView.findViewById(com.synetro.android.tripcast.R.id.loading_spinner);
	}

	
	 // Mute/ Unmute cluster
    private void muteUnmuteCluster(){
        // Requests the opposite of the current state: with isClusterMuted true the request carries
        // true, asking for alerts again, and on success isClusterMuted becomes false. The state,
        // menu icon and details refresh change only on success; a failure leaves everything as it
        // was.
        final String clusterId = this.clusterId;
        final boolean shouldReceiveAlerts = isClusterMuted;
        
        MuteClusterRequest request = new MuteClusterRequest(clusterId, shouldReceiveAlerts);
        request.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                String toastString = shouldReceiveAlerts?
                        "You will now receive alerts for this space!"
                        :"This space has been muted.";
                Toast.makeText(context, toastString, Toast.LENGTH_SHORT).show();
                isClusterMuted = !shouldReceiveAlerts;
                
                eventBus.post(new RefreshClusterDetailsEvent(clusterId));
                
                // Now refresh the menu
                ((Activity)context).invalidateOptionsMenu();
            }

            @Override
            public void onFailure(ApiResponse response) {
            }
        });
        
    }
	
	
	@SuppressLint("SetJavaScriptEnabled") 
	private void loadWebView(){

		// With no HTML yet, the WebView and spinner are left as they are until a later call has
		// content, such as after getFeed succeeds.
		if(htmlFeed == null || htmlFeed.isEmpty()){
			return;
		}
		
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadDataWithBaseURL("", htmlFeed, "text/html","UTF-8", "");
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);				
				webview.setVisibility(View.VISIBLE);
				loadingSpinner.setVisibility(View.GONE);
				// Once loaded, the page's own activate function runs after a 100 millisecond
				// delay, so the feed HTML must define it.
				webview.loadUrl("javascript:setTimeout(activate,100)");
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				// Every link tap is routed to performAction; returning true keeps the WebView from
				// navigating away from the feed.
				performAction(url);
				return true;
			};
		});
		

	}

	
	
	
	private void launchPhotoSliderActivity(String photoId){
		ArrayList<String> clusterPhotoIds = new ArrayList<>();
		clusterPhotoIds.add(photoId);
		launchPhotoSliderActivity(clusterPhotoIds);
	}
	
	
	private void launchPhotoSliderActivity(String photoId, boolean shouldLaunchComments){
		ArrayList<String> clusterPhotoIds = new ArrayList<>();
		clusterPhotoIds.add(photoId);
		launchPhotoSliderActivity(clusterPhotoIds, shouldLaunchComments);
	}

	private void launchPhotoSliderActivity(ArrayList<String> clusterPhotoIds){
		launchPhotoSliderActivity(clusterPhotoIds, false);
	}

	/**
	 * Launch the photo slider activity
	 * @param clusterPhotoIds - list of cluster photo IDs that will be viewed using the photo slider
	 * @param shouldLaunchComments - launch comments page by default if this var is true
	 */
	private void launchPhotoSliderActivity(ArrayList<String> clusterPhotoIds, boolean shouldLaunchComments){
		// photo_index is always 0, so the slider opens at the first id in the list.
		Intent intent = new Intent(context, PhotoSliderActivity.class);
		intent.putExtra(CLUSTER_ID, clusterId);
		intent.putExtra("photo_index", 0);
		intent.putExtra(CLUSTER_OWNER_ID, clusterOwnerId);
		intent.putExtra("cluster_photo_ids", clusterPhotoIds);
		intent.putExtra("should_launch_comments", shouldLaunchComments);
		startActivity(intent);	
	}




	
	
	/**
	 * Maps a tapped link to an action by host and path segments. For example, host clusters with
	 * path /c1/photos/p9 gives segments [c1, photos, p9], so p9 opens alone, and adding
	 * target=comments opens its comments; path /c1/photos with photos=p1,p2 opens both. A clusters
	 * link needs at least two path segments, since segment 1 is read unconditionally.
	 */
	private void performAction(String url){
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		if(host.equals("clusters")){ // cluster actions
			List<String> pathSegments = uri.getPathSegments();
			for (String pathSegment : pathSegments) {
				
			}
			
			if(pathSegments.get(1).equals("members")){ // clusters/<id>/members
				attachClusterMembersFragment();
			}
			else if(pathSegments.get(1).equals("photos")){ //clusters/<id>/photos
				if(pathSegments.size()> 2){ // clusters/<id>/photos/<photoId>
					String clusterPhotoId= pathSegments.get(2); // only the first photo id is used
					String target = uri.getQueryParameter("target"); // check if this url is for comments
					if(target != null && target.equals("comments"))
						launchPhotoSliderActivity(clusterPhotoId, true);
					else
						launchPhotoSliderActivity(clusterPhotoId);
				}
				else{ // clusters/<id>/photos?photos=<photoId1>[,photoId2,...]
					ArrayList<String> clusterPhotoIds = new ArrayList<>();
					// Only the first photos parameter is read if several are present; its value is
					// split on commas, so p1,p2 yields two ids.
					String photos = uri.getQueryParameters("photos").get(0);

					// extract photo ids from comma separated list
					String[] photoArray = photos.split(",");
					for (String clusterPhotoId : photoArray)
						clusterPhotoIds.add(clusterPhotoId);
					launchPhotoSliderActivity(clusterPhotoIds);
				}
			}
		}
		else if(host.equals("users")){
			// For example, a path of /u42 looks up user "u42" among the users from the last feed
			// response. A cached feed shown before any response, or after a failed one, has no
			// users yet, and the link then opens nothing.
			String userId = uri.getPath().substring(1); // strip leading /
			if (clusterUsers != null) {
				// An id that is not in the map passes a null user to the event.
				attachProfilePhotoFragment(clusterUsers.get(userId));
			}
		}
	}
	
	
	private void attachClusterMembersFragment(){
		// Navigation is requested by posting events on the bus; this fragment never attaches the
		// members or profile screens itself.
		AttachClusterMembersFragmentEvent event = new AttachClusterMembersFragmentEvent(false);
		eventBus.post(event);
	}
	
	private void attachProfilePhotoFragment(ClusterUser user){
		AttachProfilePhotoFragmentEvent event = new AttachProfilePhotoFragmentEvent(user, false);
		eventBus.post(event);
	}

	private void getFeed(){
		// On success the response replaces the HTML and both maps together and reloads the page;
		// on failure all keep their previous values, so a cached page stays on screen.
		GetClusterFeedRequest request = new GetClusterFeedRequest(clusterId);
		request.get(new ApiRequest.ApiResponseListener() {
			
			@Override
			public void onSuccess(ApiResponse response) {
				
				ClusterFeedResponse feed = (ClusterFeedResponse)response.getDeserializedResult();
				
				htmlFeed = feed.getActivitiesHtml();
				feed.getFeedPhotos();
				clusterPhotosMap = feed.getFeedPhotos();
				clusterUsers = feed.getClusterUsers();
				
				loadWebView();	
			}
			
			@Override
			public void onFailure(ApiResponse response) {
				
			}
		});
	}

	private void attachFragment(ClustersActivity.FragmentName fragmentName){
		eventBus.post(fragmentName);
	}
	
	private void writeHtmlFeedToCache(){
		
		if(htmlFeed == null || htmlFeed.isEmpty())
			return;
		
		// Write to cache folder
		FileOutputStream fos;
		try {
			// Stores the String with Java object serialization in the app's cache directory, one
			// file per cluster, so cluster c1 uses ActivityFeedCachec1; any failure, including a
			// null cluster id in the name, is printed and ignored.
			fos = new FileOutputStream(new File(context.getCacheDir(), CACHE_FILE_NAME.concat(clusterId)));
			ObjectOutputStream oos;
			oos = new ObjectOutputStream(fos);
			oos.writeObject(htmlFeed);
			oos.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getHtmlFeedFromCache(){
		
	    FileInputStream fis;
		try{
	        // Reads back the String written by writeHtmlFeedToCache from the same per-cluster
	        // file. On a first visit the file is missing, the exception is logged and htmlFeed
	        // stays null, so loadWebView shows nothing until the feed request succeeds.
	        fis = new FileInputStream(new File(context.getCacheDir(), CACHE_FILE_NAME.concat(clusterId)));
	        ObjectInputStream ois = new ObjectInputStream(fis);
	        String tempHtmlFeed = (String)ois.readObject();
	        ois.close();
	        
	        if(tempHtmlFeed != null && !tempHtmlFeed.isEmpty()){
	        	htmlFeed = tempHtmlFeed;
	        }
	        
		}
		catch(Exception e){
			L.e("getHtmlFeedFromCache - Exception - " + Log.getStackTraceString(e));
		}
	}
}
