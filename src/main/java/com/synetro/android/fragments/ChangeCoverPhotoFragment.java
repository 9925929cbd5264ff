/*
 * Lets the user pick a cluster's new cover from its photos shown in a grid. After activity
 * creation it requests the cluster's posts sorted by upload time, then builds the grid, whose
 * adapter starts empty and is filled by loadGrid when the response arrives; an empty or missing
 * result shows a no-photos message instead. Tapping a cell sends that post's id to the server as
 * the banner and, on success, posts ClusterCoverChangedEvent. A TogglePostButtonEvent is posted
 * when the view is built and another when it is destroyed.
 */
package com.synetro.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.SetClusterBannerRequest;
import com.synetro.android.events.ClusterCoverChangedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.utils.GlideApp;

import java.util.ArrayList;

public class ChangeCoverPhotoFragment extends TabletFragment {

	
	private static final String CLUSTER_ID = "cluster_id";
	private static final String ATTACHED_DIRECTLY = "attached_directly";
	private String clusterId;
	
	private ArrayList<ClusterPost> clusterPosts;
	private GridView coverPhotosGrid;
	private View noCoverPhotosText;
	private CoverPhotosAdapter coverPhotosAdapter;
	
	public static ChangeCoverPhotoFragment newInstance(String clusterId, boolean attachedDirectly){
		ChangeCoverPhotoFragment fragment = new ChangeCoverPhotoFragment();
		
		Bundle args = new Bundle();
		args.putString(CLUSTER_ID, clusterId);
		args.putBoolean(ATTACHED_DIRECTLY, attachedDirectly);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionbarTitleResource = R.string.change_cover;
		Bundle bundle = getArguments();
		boolean attachedDirectly = false;
		if(bundle != null){
			attachedDirectly = bundle.getBoolean(ATTACHED_DIRECTLY);
		}
		
		// The two flags are set opposite to each other: attached directly gives hasDarkened false
		// and shouldDarkenBackground true, otherwise the reverse. A missing bundle counts as not
		// direct.
		hasDarkened = !attachedDirectly;
		shouldDarkenBackground = attachedDirectly;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle != null){
			clusterId = bundle.getString(CLUSTER_ID);
		}
		// The request is sent before the views and adapter exist, yet its success callback calls
		// loadGrid, which uses them; the code relies on the response arriving after the next two
		// calls have run.
		getClusterPhotos();
		initializeViews();
		setupCoverPhotosGrid();
	}
	
	@Override
	protected View getSubView() {
		// Posted each time the sub view is built; onDestroyView posts the matching false event.
		eventBus.post(new TogglePostButtonEvent(true));
		return LayoutInflater.from(context).inflate(R.layout.fragment_change_cover_photo, null);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		eventBus.post(new TogglePostButtonEvent(false, true));
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears whatever the menu holds before handing it to the superclass.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	
	// Initialize views
	private void initializeViews(){
		View rootView = getView();
		rootView.setOnClickListener(null);
		
		noCoverPhotosText = rootView.findViewById(R.id.no_cover_photos_text);
		coverPhotosGrid = (GridView)rootView.findViewById(R.id.cover_photos_grid);
	}


	/**
	 * Setup the cover photos grid
	 */
	private void setupCoverPhotosGrid(){
		// clusterPosts is usually still null here, which the adapter treats as zero items. The
		// click handler reads the fragment's clusterPosts, the same list loadGrid later hands the
		// adapter, so positions match.
		coverPhotosAdapter = new CoverPhotosAdapter(clusterPosts);
		coverPhotosGrid.setAdapter(coverPhotosAdapter);
		coverPhotosGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				setNewClusterBanner(clusterPosts.get(position).getId());
			}
		});
		
	}
	
	
	private void setNewClusterBanner(String postId){
		SetClusterBannerRequest request = new SetClusterBannerRequest(clusterId, postId);
		request.post(new ApiRequest.ApiResponseListener() {
			
			@Override
			public void onSuccess(ApiResponse response) {
				// The fragment stays open after a successful change; only the event is posted.
				eventBus.post(new ClusterCoverChangedEvent(clusterId));				
			}
			
			@Override
			public void onFailure(ApiResponse response) {
				Toast.makeText(context, "Unable to change the cover. Sorry about that!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void getClusterPhotos(){
	        GetClusterPostsRequest request = new GetClusterPostsRequest(clusterId, 
	        		GetClusterPostsRequest.SortAction.UPLOAD_TIME, null, 100,GetClusterPostsRequest.RequestType.BANNER_REQUEST);
	        // On failure only a toast is shown and the grid keeps zero items.
	        request.get(new ApiRequest.ApiResponseListener() {

				@Override
				public void onSuccess(ApiResponse response) {
					ClusterPostsResponse result = (ClusterPostsResponse) response.getDeserializedResult(); 
					clusterPosts = result.getPosts();
					loadGrid();
				}

				@Override
				public void onFailure(ApiResponse response) {
					Toast.makeText(context, "Unable to load the photos. Please try again.", Toast.LENGTH_SHORT).show();
				}
	        });
	}
	
	
	/**
	 * Load the cluster photos into the grid view
	 */
	private void loadGrid(){
		// Both null and empty results show the no-photos text. Otherwise the adapter receives the
		// very list the click handler indexes, then redraws.
		if(clusterPosts != null && clusterPosts.size() >0){
			coverPhotosGrid.setVisibility(View.VISIBLE);
			noCoverPhotosText.setVisibility(View.GONE);
			coverPhotosAdapter.setPhotos(clusterPosts);
			coverPhotosAdapter.notifyDataSetChanged();
		}
		else{
			coverPhotosGrid.setVisibility(View.GONE);
			noCoverPhotosText.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Caches the image view in the row's tag so recycled cells skip findViewById.
	 */
	static class CoverPhotoHolder{
		ImageView coverPhoto;

		
	}
	
	public class CoverPhotosAdapter extends BaseAdapter{

		ArrayList<ClusterPost> photos = new ArrayList<>();
		
		/**
		 * The initial empty list is replaced by the constructor argument, which may be null.
		 */
		public CoverPhotosAdapter(ArrayList<ClusterPost> photos) {
			this.photos = photos;
		}
		public ArrayList<ClusterPost> getPhotos() {
			return photos;
		}

		public void setPhotos(ArrayList<ClusterPost> photos) {
			this.photos = photos;
		}

		@Override
		public int getCount() {
			// Null counts as zero items, so the grid can be bound before photos arrive.
			return photos == null ? 0 : photos.size();
		}

		@Override
		public ClusterPost getItem(int position) {
			if(photos != null && position < photos.size()){
				return photos.get(position);
			}
			
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler uses the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View thisView, ViewGroup parent) {
			CoverPhotoHolder coverPhotoHolder;
			if(thisView == null){
				thisView = LayoutInflater.from(context).inflate(R.layout.cover_photo_grid_item, parent, false);
				coverPhotoHolder = new CoverPhotoHolder();
				coverPhotoHolder.coverPhoto = (ImageView)thisView.findViewById(R.id.cover_photo);
				
				thisView.setTag(coverPhotoHolder);
			}
			else{
				coverPhotoHolder = (CoverPhotoHolder)thisView.getTag();
			}
			
			// Non-null here because the grid asks only for positions below getCount; Glide loads
			// the thumbnail URL into the cached image view.
			ClusterPost photo = getItem(position);
			
			GlideApp.with(context).
			load(photo.getImageUrls().getThumbnail())
			.into(coverPhotoHolder.coverPhoto);
			
			return thisView;
		}
		
	}
	
}
