/*
 * Shows the user's clusters in a list, first from a serialized copy in the app's cache directory
 * and then from the server, and writes each server reply back to that cache. It works with its
 * host through the default EventBus. It subscribes for its whole life from onCreate to onDestroy
 * to refresh, action-bar and confirmation events. It posts events for cluster selection, settings,
 * cluster creation and the empty-detail case. On big tablets a tapped cluster is highlighted and
 * posted at once; on other devices a row animation plays first. Views are bound in onCreateView,
 * and onActivityCreated then sets context, resources and the adapter, which onResume and
 * loadClusters rely on.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.adapters.ClusterAdapter;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterListRequest;
import com.synetro.android.api.ResendEmailVerification;
import com.synetro.android.application.ApplicationConstants;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.events.AttachCreateClusterChooseFragmentEvent;
import com.synetro.android.events.ClusterSelectedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.RefreshClustersListEvent;
import com.synetro.android.events.SetupEmptyClusterDetailEvent;
import com.synetro.android.events.UpdateClustersListActionbarEvent;
import com.synetro.android.models.Cluster;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterListReponse;
import com.synetro.android.utils.StringUtils;
import com.synetro.android.utils.ViewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ClustersFragment extends Fragment {

	@BindView(R.id.clusters_list) ListView clustersList;

	/**
	 * First visible row, saved in onPause and applied in onResume and loadClusters; getClusters
	 * resets it to 0 when the server returns more clusters than are currently held.
	 */
	private int listIndex = 0;
	/**
	 * Name of the cache file, inside context.getCacheDir(), that holds the serialized cluster
	 * list.
	 */
	private static final String CLUSTER_LIST = "clusterList";

	private ClusterAdapter clusterAdapter;
	private EventBus eventBus = EventBus.getDefault();

	/**
	 * Replaced as a whole by a cache read or a server reply rather than edited in place; the
	 * transition animation also changes each element's visible flag.
	 */
	private ArrayList<Cluster> clusters = new ArrayList<>();
	/**
	 * Keyed by email address; insertion order is kept, which the click handler relies on to pick
	 * the last email.
	 */
	private LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters = new LinkedHashMap<>();
	private Context context;

	@BindView(R.id.create_new_space_container) View createNewSpaceContainer;
	@BindView(R.id.create_new_space) View createNewSpaceButton;
	@BindView(R.id.empty_clusters_container) RelativeLayout emptyClustersContainer;
	@BindView(com.synetro.android.tripcast.R.id.loading_spinner) ProgressBar loadingSpinner;
	@BindView(R.id.navigation_bar) View navigationBar;
	@BindView(R.id.first_tab_icon) ImageView firstTabIcon;
	@BindView(R.id.second_tab_icon) ImageView secondTabIcon;
	@BindView(R.id.third_tab_icon) ImageView thirdTabIcon;
	@BindView(R.id.fourth_tab_icon) ImageView fourthTabIcon;
	@BindView(R.id.fourth_tab) View fourthTab;

	/**
	 * Static and assigned in onActivityCreated, so the click handler, loadClusters and the
	 * transition code can only run after that call.
	 */
	private static Resources resources;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		resources = getResources();

		// Big tablets skip the action bar setup here; UpdateClustersListActionbarEvent can still
		// apply it later.
		if(!resources.getBoolean(R.bool.isBigTablet)){
			setActionbarInfo();
		}

		// Stays hidden until animateTabBar slides it in during the phone transition.
		navigationBar.setVisibility(View.GONE);
		initializeTransitionNavBar();

		setupListeners();
		// The adapter must exist before onResume, because loadClusters calls methods on
		// clusterAdapter.
		initializeClustersList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The subscription lasts until onDestroy, so handlers can run while the fragment is paused
		// or has no view; loadClusters guards against missing views for this reason.
		eventBus.register(this);
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		eventBus.unregister(this);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_clusters, container, false);
		ButterKnife.bind(this, rootView);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps items added by other fragments from being shown beside this menu.
		menu.clear();
		inflater.inflate(R.menu.main, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The profile item does nothing when no user is set; super's result is returned in every
		// case.
		if (id == R.id.action_profile && ClusterApplication.getInstance().getUser() != null) {
			attachSettingsFragment(ClustersActivity.FragmentName.SETTINGS_FRAGMENT);
		} else if (id == R.id.action_join_space) {
			attachSettingsFragment(ClustersActivity.FragmentName.JOIN_SPACE_FRAGMENT);
		}
		return super.onOptionsItemSelected(item);
	}

	@OnItemClick(R.id.clusters_list)
	public void onClustersListItemClicked(AdapterView<?> parent, View view, int position, long id) {
		// Header rows count in the ListView position but not in the adapter, so they are
		// subtracted before any adapter lookup.
		position = position - clustersList.getHeaderViewsCount();
		switch (clusterAdapter.getItemViewType(position)) {
			case ClusterAdapter.UNVERIFIED_CELL:
				String lastUnverifiedEmail = null;
				// After the loop this holds the last key in insertion order. If the map is empty
				// it stays null and no dialog opens.
				for (String email : unverifiedClusters.keySet()) {
					lastUnverifiedEmail = email;
				}
				if (!StringUtils.isNullOrEmpty(lastUnverifiedEmail)) {
					// The request code must match the case in the ConfirmationButtonClickedEvent
					// handler.
					ConfirmationDialog.newInstance(lastUnverifiedEmail, resources.getString(R.string.verify_email_description), resources.getString(R.string.send_email), resources.getString(R.string.cancel), ConfirmationDialog.REQUEST_CODE_VERIFY_EMAIL).show(getFragmentManager(), "VerifyEmailDialog");
				}
				break;
			case ClusterAdapter.CLUSTER_CELL:
				Cluster cluster = clusterAdapter.getItem(position);
				if (cluster != null) {
					beginClusterTransition(view, cluster);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A readable cache is shown at once; getClusters always runs afterwards and replaces it
		// when the reply arrives.
		if (checkCache()) {
			loadClusters();
		}
		getClusters();
		// restore list position saved in onPause
		clustersList.setSelectionFromTop(listIndex, 0);
	}

	@Override
	public void onPause() {
		// Saved here so onResume can bring the list back to the same row.
		listIndex = clustersList.getFirstVisiblePosition();
		super.onPause();
	}

	@Subscribe
	public void onEvent(RefreshClustersListEvent event) {
		getClusters();
	}

	@Subscribe
	public void onEvent(UpdateClustersListActionbarEvent event) {
		setActionbarInfo();
	}

	@Subscribe
	public void onEvent(ConfirmationButtonClickedEvent event) {
		// Only the positive button acts; any other button closes the dialog with no request.
		if (event.getSelectedButton().equals(ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON)) {
			switch (event.getRequestCode()) {
				// Same code that the verify-email dialog was opened with.
				case ConfirmationDialog.REQUEST_CODE_VERIFY_EMAIL:
					sendVerifyEmailRequest();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns true only when the file held a non-null object. A missing file or any read or cast
	 * error returns false and leaves clusters as it was, while a stored null sets clusters to null
	 * and returns false.
	 */
	private boolean checkCache() {
		// Both streams are closed on every way out, a read error included.
		try (FileInputStream fileStream = new FileInputStream(new File(context.getCacheDir(), CLUSTER_LIST));
				ObjectInputStream objectStream = new ObjectInputStream(fileStream)) {
			clusters = (ArrayList) objectStream.readObject();
			if (clusters != null) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Overwrites the cache file with the current cluster list only; the unverified map is not
	 * stored. Errors are swallowed, so a failed write just leaves the older file or no file in
	 * place.
	 */
	private void writeToCache() {
		try {
			FileOutputStream fileStream = new FileOutputStream(new File(context.getCacheDir(), CLUSTER_LIST));
			ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
			objectStream.writeObject(clusters);
			objectStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * The request is asynchronous. On success it replaces both collections, renders them and
	 * rewrites the cache; on failure nothing changes and the current list stays on screen.
	 */
	private void getClusters() {
		GetClusterListRequest request = new GetClusterListRequest();
		request.get(new ApiRequest.ApiResponseListener() {
			@Override
			public void onSuccess(ApiResponse response) {
				ClusterListReponse deserializedResult = ((ClusterListReponse) response.getDeserializedResult());

				// jump back to the top when the server returns more clusters than shown
				if(deserializedResult.getClusters() != null && clusters != null && clusters.size() > 0){
					// Example: 3 clusters held and 5 returned resets listIndex to 0, while 3 or
					// fewer returned keeps the saved row.
					if(deserializedResult.getClusters().size() > clusters.size()){
						listIndex = 0;
					}
				}

				// A reply without a list reads as no clusters.
				clusters = deserializedResult.getClusters() != null ? deserializedResult.getClusters() : new ArrayList<Cluster>();
				// May be null; loadClusters then treats it as having no unverified entries.
				unverifiedClusters = deserializedResult.getUnverifiedClusters();

				loadClusters();
				writeToCache();
			}

			@Override
			public void onFailure(ApiResponse response) {

			}
		});
	}

	/**
	 * Returns early when the views are not bound. The list is shown if there is at least one
	 * cluster or one unverified entry; for example, 0 clusters and one unverified email still
	 * shows the list, but no tablet detail is attached.
	 */
	private void loadClusters() {
		if (emptyClustersContainer == null || clustersList == null) {
			return;
		}
		if ((clusters.size() > 0) || (unverifiedClusters != null && unverifiedClusters.size() > 0)) {
			emptyClustersContainer.setVisibility(View.GONE);
			clustersList.setVisibility(View.VISIBLE);

			clusterAdapter.setClusters(clusters);
			clusterAdapter.setUnverifiedClusters(unverifiedClusters);
			clusterAdapter.notifyDataSetChanged();
			clustersList.setSelectionFromTop(listIndex, 0);

			// On big tablets every load that has clusters posts the first one as the selected
			// detail.
			if(resources.getBoolean(R.bool.isBigTablet) && clusters != null && clusters.size() > 0){
				attachFirstClusterDetail(null, clusters.get(0));
			}

		} else {
			// Clearing first stops repeated empty loads from stacking several copies of the empty
			// layout.
			emptyClustersContainer.removeAllViews();
			clustersList.setVisibility(View.GONE);
			emptyClustersContainer.setVisibility(View.VISIBLE);

			View emptyClustersView = LayoutInflater.from(context).inflate(R.layout.empty_clusters_layout, emptyClustersContainer, false);
			View downArrowView = emptyClustersView.findViewById(R.id.down_arrow);

			if(resources.getBoolean(R.bool.isBigTablet)){
				setupEmptyClusterDetail();
			}

			// The empty layout is added, with its bouncing arrow, only when it contains the
			// down-arrow view.
			if (downArrowView != null) {
				downArrowView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.bounce_down_arrow));
				emptyClustersContainer.addView(emptyClustersView);
			}
		}
	}

	private void setupEmptyClusterDetail(){
		eventBus.post(new SetupEmptyClusterDetailEvent());
	}

	private void attachFirstClusterDetail(View view, Cluster firstCluster){
		// Posted with true, unlike a user's tap, which attachClusterDetailFragment posts with
		// false.
		eventBus.post(new ClusterSelectedEvent(firstCluster, true));
	}

	private void attachClusterDetailFragment(Cluster cluster) {
		if(cluster != null){
			eventBus.post(new ClusterSelectedEvent(cluster, false));
		}

	}

	/**
	 * Tablets update the highlighted id and post the selection at once; other devices post it only
	 * when the row animation ends.
	 */
	private void beginClusterTransition(View view, Cluster cluster) {

		if(resources.getBoolean(R.bool.isBigTablet)){

			clusterAdapter.setSelectedClusterId(cluster.getId());
			clusterAdapter.notifyDataSetChanged();
			attachClusterDetailFragment(cluster);

		} else {

			beginClusterTransitionAnimation(view, cluster);
		}
	}

	private void beginClusterTransitionAnimation(View view, final Cluster cluster){
		// keep only the selected cluster visible
		String clusterId = cluster.getId();
		for (Cluster c : clusters) {
			if(c != null){
				// Only the row whose id matches stays visible, so after the refresh the list shows
				// just the tapped cluster; null entries are skipped.
				c.setVisible(clusterId.equals(c.getId()));
			}
		}
		clusterAdapter.setClusters(clusters);
		clusterAdapter.notifyDataSetChanged();

		int height = (int) resources.getDimension(R.dimen.normal_height);

		// Moves the row from its current Y to one normal_height below the top; for example, a row
		// at y=500 with a height of 56 gives -444, leaving the row's top at 56.
		float translate = -view.getY() + height;
		TranslateAnimation translateToTopAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, translate);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			translateToTopAnim.setInterpolator(context, android.R.interpolator.fast_out_slow_in);
		} else {
			translateToTopAnim.setInterpolator(context, android.R.interpolator.accelerate_decelerate);
		}
		translateToTopAnim.setDuration(400);
		// Keeps the row at its end position after the animation, so it does not jump back before
		// the detail is attached.
		translateToTopAnim.setFillAfter(true);
		translateToTopAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The detail is posted only after the 400 ms move has finished.
				attachClusterDetailFragment(cluster);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// Vertical shift for the row's content container, read from an integer resource and
		// applied over 200 ms.
		int everythingTranslate = resources.getInteger(R.integer.cluster_row_vertical_translation);

		View clusterContentContainer = view.findViewById(R.id.cluster_content_container);
		TranslateAnimation everythingTranslateAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, everythingTranslate);
		everythingTranslateAnim.setInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);
		everythingTranslateAnim.setDuration(200);
		everythingTranslateAnim.setFillAfter(true);

		View clusterTitleView = view.findViewById(com.synetro.android.tripcast.R.id.cluster_name);
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		fadeOutAnimation.setFillAfter(true);

		Animation slideInUpAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_up_far);
		slideInUpAnimation.setDuration(100);
		slideInUpAnimation.setStartOffset(100);
		slideInUpAnimation.setFillAfter(true);

		Animation slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_down);
		slideOutAnimation.setFillAfter(true);
		slideOutAnimation.setDuration(200);

		// All animations start together: the row moves, its title fades, the create button slides
		// down, the content shifts and the tab bar slides in.
		view.startAnimation(translateToTopAnim);
		clusterTitleView.startAnimation(fadeOutAnimation);

		createNewSpaceContainer.startAnimation(slideOutAnimation);
		clusterContentContainer.startAnimation(everythingTranslateAnim);
		animateTabBar();
	}

	private void animateTabBar(){
		// Made visible before the animation starts; the bar stays visible afterwards.
		navigationBar.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_down);
		navigationBar.startAnimation(animation);
	}

	/**
	 * Asks the server to resend the verification email. Success shows a toast; failure is silent.
	 */
	private void sendVerifyEmailRequest() {
		ResendEmailVerification request = new ResendEmailVerification();
		request.post(new ApiRequest.ApiResponseListener() {
			@Override
			public void onSuccess(ApiResponse response) {
				Toast.makeText(context, "Verification email sent!", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(ApiResponse response) {

			}
		});
	}

	/**
	 * Icons are looked up in TabIcons for each entry of TabFragmentSet, which must have at least
	 * three entries; the fourth tab is shown only when a fourth entry exists.
	 */
	private void initializeTransitionNavBar(){
		// set first tab icon
		int firstTabResource = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[0]);
		firstTabIcon.setImageResource(firstTabResource);

		// set second tab icon
		int secondTabResource = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[1]);
		secondTabIcon.setImageResource(secondTabResource);

		// set third tab icon
		int thirdTabResource = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[2]);
		thirdTabIcon.setImageResource(thirdTabResource);

		// if set is of size 4, than set fourth tab icon, else hide fourth tab
		if(ApplicationConstants.TabFragmentSet.length > 3){

			int fourthTabResource = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[3]);
			fourthTabIcon.setImageResource(fourthTabResource);

		} else {

			fourthTab.setVisibility(View.GONE);
		}

		// The second and third icons get alpha 102, while the first and fourth icons are not
		// changed here.
		ViewUtils.setImageAlpha(102, secondTabIcon, thirdTabIcon);
	}

	private void setActionbarInfo() {
		// The cast requires the host to be an AppCompatActivity.
		AppCompatActivity activity = (AppCompatActivity) getActivity();

		ActionBar actionBar = activity.getSupportActionBar();
		if(actionBar != null){

			actionBar.show();
			actionBar.setTitle(R.string.your_spaces);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
	}

	private void attachSettingsFragment(ClustersActivity.FragmentName fragmentName) {
		// The FragmentName value itself is the event; the subscriber decides which screen to
		// attach.
		eventBus.post(fragmentName);
	}

	private void setupListeners() {
		createNewSpaceButton.setOnClickListener(view -> attachCreateClusterFragment());
	}

	private void attachCreateClusterFragment(){
		// A null or empty list counts as the user's first cluster.
		boolean isFirstCluster= clusters == null || clusters.size() == 0;
		eventBus.post(new AttachCreateClusterChooseFragmentEvent(isFirstCluster));
	}

	private void initializeClustersList() {
		// The adapter starts with the current collections; later replacements reach it only
		// through setClusters and setUnverifiedClusters in loadClusters.
		clusterAdapter = new ClusterAdapter(context, clusters, unverifiedClusters);
		View header = LayoutInflater.from(context).inflate(R.layout.actionbar_list_cell, clustersList, false);
		View footer = LayoutInflater.from(context).inflate(R.layout.clusters_list_bottom_cell, clustersList, false);
		// The footer is added before setAdapter, which older Android versions require for footer
		// views.
		clustersList.addFooterView(footer);
		clustersList.setAdapter(clusterAdapter);
	}

}
