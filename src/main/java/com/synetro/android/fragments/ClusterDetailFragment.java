/*
 * Shows one cluster's detail screen: a banner, the name with member and photo counts, a bottom bar
 * of up to four tabs that swap child fragments into the photo layout container, and a post button.
 * On resume it first restores a cached snapshot (cluster, members, permission settings, photo
 * layout) from a serialized file in the cache directory, then fetches fresh details from the API,
 * and onPause writes the snapshot back. The fetched cluster decides whether the user sees tab
 * content, a first-post prompt, or an access-request fragment. EventBus events drive upload
 * progress, post-button state, refreshes and invitation sending, and the host context must provide
 * a NavigationAnimationManager.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindDimen;
import butterknife.BindInt;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.PhotoBookActivity;
import com.synetro.android.api.AddPendingMembersRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterDetailRequest;
import com.synetro.android.api.MarkVisitForClusterRequest;
import com.synetro.android.application.ApplicationConstants;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.SendInvitationsDialog;
import com.synetro.android.events.AttachProfilePhotoFragmentEvent;
import com.synetro.android.events.ChangeToolbarVisibilityEvent;
import com.synetro.android.events.CheckShowInviteNowDialogEvent;
import com.synetro.android.events.ClosePostOptionsEvent;
import com.synetro.android.events.ClusterAssetPostCompletedEvent;
import com.synetro.android.events.ClusterAssetPostFailedEvent;
import com.synetro.android.events.ClusterAssetPostProgressEvent;
import com.synetro.android.events.ClusterSettingsUpdatedEvent;
import com.synetro.android.events.ContentScrollEvent;
import com.synetro.android.events.InvalidateOptionsMenuEvent;
import com.synetro.android.events.NavigationHideEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.SendInvitationsEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.events.UpdateClusterDetailActionbarEvent;
import com.synetro.android.feedback.FeedbackUtil;
import com.synetro.android.managers.NavigationAnimationManager;
import com.synetro.android.managers.NavigationAnimationManagerProvider;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.utils.AssetUploadTask;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.L;
import com.synetro.android.utils.ScreenUtil;
import com.synetro.android.utils.Utils;
import com.synetro.android.utils.ViewUtils;
import com.jaredrummler.android.device.DeviceName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Declares ClusterAccessFragment's listener interface; its callback, onAccessRequested, has an
 * empty body in this class.
 */
public class ClusterDetailFragment extends Fragment implements ClusterAccessFragment.AccessRequestedListener
{

	/**********
	 * Inner Classes
	 **********/
	public enum TabPosition
	{
		/**
		 * Positions of the four bottom tabs; their ordinals 0 to 3 are what onSaveInstanceState
		 * stores and onActivityCreated reads back.
		 */
		FIRST_TAB,
		SECOND_TAB,
		THIRD_TAB,
		FOURTH_TAB
	}

	/**
	 * Groups one tab's icon view, selector view and the TAB_FRAGMENTS value that attachTabFragment
	 * switches on to pick the child fragment.
	 */
	private static class TabInfo
	{
		ImageView mTabIconView;
		View mTabSelectorView;
		ClusterApplication.TAB_FRAGMENTS mTabIcon;
		boolean mIsBannerVisible;

		public TabInfo(@NonNull ImageView tabIconView, @NonNull View tabSelectorView, @NonNull ClusterApplication.TAB_FRAGMENTS tabIcon)
		{
			mTabIconView = tabIconView;
			mTabSelectorView = tabSelectorView;
			mTabIcon = tabIcon;
		}

		public ImageView getTabIconView()
		{
			return mTabIconView;
		}

		public View getTabSelectorView()
		{
			return mTabSelectorView;
		}

		public ClusterApplication.TAB_FRAGMENTS getTabIcon()
		{
			return mTabIcon;
		}

		/**
		 * Derived from the fragment type alone: only a FEED_FRAGMENT tab shows the banner, and
		 * setTabVisibility uses this to show or hide the banner container.
		 */
		public boolean isBannerVisible()
		{
			return mTabIcon == ClusterApplication.TAB_FRAGMENTS.FEED_FRAGMENT ? true : false;
		}
	}

	/**********
	 * Constants
	 **********/
	private static final String CACHED_PHOTO_LAYOUT = "cached_photo_layout";
	/**
	 * This key, CACHED_PHOTO_LAYOUT above and CACHED_PERMISSION_SETTINGS below are keys inside the
	 * map that onPause serializes to the per-cluster cache file and checkCache reads back.
	 */
	private static final String CACHE_MEMBERS = "cache_members";
	private static final String CACHED_PERMISSION_SETTINGS = "cached_permissions_settings";
	/**
	 * Public argument keys; CLUSTER also serves as the cache-map key for the Cluster object.
	 */
	public static final String CLUSTER = "cluster";
	public static final String CLUSTER_ID = "cluster_id";
	public static final String BANNER_IMAGE_URL = "banner_image_url";
	private static final String ARE_NEW_ACTIVITIES = "are_new_activities";
	public static final String FROM_CLUSTERS = "from_clusters";
	/**
	 * Saved-state keys for the selected tab's ordinal and for whether the invite dialog is marked
	 * as shown.
	 */
	private static final String STATE_ACTIVE_TAB = "state_active_tab";
	private static final String HAS_SHOWN_INVITE_DIALOG = "has_shown_invite_dialog";
	public static final String CLUSTER_OWNER_ID = "cluster_owner_id";
	private static final String CLUSTER_NAME = "cluster_name";
	private static final String CLUSTER_MEMBERS_COUNT = "cluster_members_count";
	private static final String CLUSTER_PHOTOS_COUNT = "cluster_photos_count";
	/**
	 * Alpha for unselected tab icons; unSelectTabs converts it to the 0 to 255 image scale,
	 * (int)(0.4f * 255) = 102.
	 */
	public static final float NON_SELECTED_TAB_ALPHA = 0.4f;

	/**
	 * Maps each clickable tab view id to its position so the single click handler serves all four
	 * tabs.
	 */
	private static final SparseArray<TabPosition> TAB_ID_POSITION_MAP = new SparseArray<TabPosition>()
	{
		{
			put(R.id.first_tab, TabPosition.FIRST_TAB);
			put(R.id.second_tab, TabPosition.SECOND_TAB);
			put(R.id.third_tab, TabPosition.THIRD_TAB);
			put(R.id.fourth_tab, TabPosition.FOURTH_TAB);
		}
	};
	/**
	 * Built in onActivityCreated from the bound views; being static, each onActivityCreated
	 * replaces it with a map over the newest instance's views. It has no FOURTH_TAB entry when
	 * TabFragmentSet holds three entries.
	 */
	private static Map<TabPosition, TabInfo> TAB_INFO_MAP;
	private static final String SEND_INVITATIONS_DIALOG_TAG = SendInvitationsDialog.class.getSimpleName();
	private static final String PHOTO_MAP_FRAGMENT_TAG = PhotoMapFragment.class.getName();
	private static final String PHOTO_FLUID_LAYOUT_FRAGMENT_TAG = PhotoFluidLayoutFragment.class.getSimpleName();
	private static final String PHOTO_FEED_LAYOUT_FRAGMENT_TAG = PhotoFeedLayoutFragment.class.getSimpleName();
	private static final String ACTIVITY_FEED_FRAGMENT_TAG = ActivityFeedFragment.class.getSimpleName();
	/**
	 * The members tab tag appends "Detail" to the class's simple name, giving a tag distinct from
	 * the plain simple name.
	 */
	private static final String MEMBERS_FRAGMENT_TAG = ClusterMembersFragment.class.getSimpleName().concat("Detail");

	/**
	 * Turns the post button from 135 degrees back to 0 around its center (the "show plus" state);
	 * the animation below turns it from 0 to 135 (the "show X" state). Duration and fill-after are
	 * set in onCreate.
	 */
	private static RotateAnimation rotateAnimationShowPlus = new RotateAnimation(
		135,
		0f,
		RotateAnimation.RELATIVE_TO_SELF,
		0.5f,
		RotateAnimation.RELATIVE_TO_SELF,
		0.5f
	);
	private static RotateAnimation rotateAnimationShowX = new RotateAnimation(
		0f,
		135,
		RotateAnimation.RELATIVE_TO_SELF,
		0.5f,
		RotateAnimation.RELATIVE_TO_SELF,
		0.5f
	);

	/**********
	 * Variables
	 **********/
	private static Resources resources;
	private String clusterId;
	private String clusterNameText;
	private String clusterOwnerId;
	private String currentUserId;
	private String bannerImageUrl;
	private int clusterPhotosCount;
	private int clusterMembersCount;
	/**
	 * Null until a tab is restored from saved state or attached; attachTabFragment treats null as
	 * FIRST_TAB.
	 */
	private TabPosition currentTab = null;
	private TextView actionbarTitleView;
	private TextView rightActionbarTitle;
	private ActionBar actionBar;
	private Cluster cluster;
	private Context context;
	/**
	 * Created once and kept across tab switches, so later switches to the grid tab reuse this
	 * instance when no fragment with its tag is found.
	 */
	private PhotoFluidLayoutFragment photoFluidFragment;
	/**
	 * Replaced as a whole, not merged, by the cache restore and by each successful detail fetch,
	 * and written to the cache in onPause.
	 */
	private ArrayList<ClusterMember> clusterMembers = new ArrayList<>();
	private ArrayList<String> clusterPermissionSettings = new ArrayList<>();
	private FragmentManager childFragmentManager;
	private boolean isBigTablet;
	/**
	 * Set by TogglePostButtonEvent; onPostContent uses it to choose between closing the post
	 * options and asking for them to open.
	 */
	private boolean isPostOptionsOpen;
	private boolean areNewActivities;
	private boolean cameFromClusterList = false;
	/**
	 * Set when the invite dialog is shown and cleared when it is dismissed; saved state carries it
	 * so recreation does not show the dialog again while it is marked shown.
	 */
	private boolean hasShownInviteNowDialog = false;
	private EventBus eventBus = EventBus.getDefault();
	private float actionBarTextAlpha = 0;
	private int actionBarHeight;
	private int fragmentViewHeight;
	private int currentPhotoLayout;
	private boolean navigationHidden = false;
	/**
	 * Makes checkShouldShowPostButton act only on the first fetch whose cluster carries
	 * permissions.
	 */
	private boolean hasCheckedPostButtonPermissionOnce = false;
	/**
	 * True while the access fragment is shown; onCreateOptionsMenu then leaves the menu empty.
	 */
	private boolean shouldHideActionBar;
	private boolean changingPhotoLayoutContainerMargin;
	/**
	 * Supplied by the host context in onAttach; used to save and restore navigation state around
	 * rotation.
	 */
	private NavigationAnimationManager navigationAnimationManager;
	private Interpolator accelerateInterpolator = new AccelerateInterpolator();
	private Interpolator decelerateInterpolator = new DecelerateInterpolator();

	/**
	 * This and the following annotated fields are bound by ButterKnife.bind in onCreateView and
	 * cannot be used before that call.
	 */
	@BindDimen(R.dimen.navigation_bar_height)
	int navigationBarHeight;

	@BindInt(R.integer.navigation_animation_duration)
	int navigationAnimationDuration;

	@BindView(R.id.navigation_bar)
	View navigationBar;

	@BindView(R.id.cluster_detail_container)
	ViewGroup clusterDetailsContainer;

	@BindView(R.id.post_content_button)
	View postContentButton;

	@BindView(R.id.first_tab_icon)
	ImageView firstTabIcon;

	@BindView(R.id.second_tab_icon)
	ImageView secondTabIcon;

	@BindView(R.id.third_tab_icon)
	ImageView thirdTabIcon;

	@BindView(R.id.fourth_tab_icon)
	ImageView fourthTabIcon;

	@BindView(R.id.first_tab_selector)
	View firstTabSelector;

	@BindView(R.id.second_tab_selector)
	View secondTabSelector;

	@BindView(R.id.third_tab_selector)
	View thirdTabSelector;

	@BindView(R.id.fourth_tab_selector)
	View fourthTabSelector;

	@BindView(R.id.fourth_tab)
	View fourthTab;

	@BindView(R.id.cluster_banner_container)
	View clusterBannerContainer;

	@BindView(R.id.banner_image)
	ImageView bannerImage;

	@BindView(com.synetro.android.tripcast.R.id.cluster_name)
	TextView clusterName;

	@BindView(R.id.cluster_info)
	TextView clusterInfo;

	@BindView(R.id.empty_cluster_detail_container)
	View emptyClusterDetailContainer;

	@BindView(R.id.photo_layout_container)
	View photoLayoutContainer;

	/**
	 * Marked nullable so binding succeeds when the layout has no down arrow; hideFirstPostText and
	 * showFirstPostText check it before use.
	 */
	@Nullable
	@BindView(R.id.down_arrow)
	View downArrow;

	@BindView(R.id.share_with_container)
	LinearLayout shareWithContainer;

	@BindView(R.id.upload_photos_text)
	View uploadPhotosText;

	@BindView(R.id.upload_progress_bar_container)
	View uploadProgressBarContainer;

	@BindView(R.id.upload_progress_bar)
	ProgressBar uploadProgressBar;

	@BindView(R.id.upload_progress_bar_text)
	TextView uploadProgressBarText;

	/**********
	 * Constructors
	 **********/
	public ClusterDetailFragment()
	{
	}

	/**
	 * Minimal factory: owner id, name and counts are not put in the arguments, so
	 * onActivityCreated reads null strings and zero counts until the cache or the fetch fills them
	 * in.
	 */
	public static ClusterDetailFragment newInstance(String clusterId, boolean cameFromClusters, String bannerImageUrl, boolean areNewActivities)
	{
		ClusterDetailFragment fragment = new ClusterDetailFragment();

		Bundle args = new Bundle();
		// Filling the bundle after setArguments still works because the fragment keeps a reference
		// to the same Bundle.
		fragment.setArguments(args);

		args.putString(CLUSTER_ID, clusterId);
		args.putBoolean(FROM_CLUSTERS, cameFromClusters);
		args.putString(BANNER_IMAGE_URL, bannerImageUrl);
		args.putBoolean(ARE_NEW_ACTIVITIES, areNewActivities);

		return fragment;
	}

	/**
	 * Fuller factory that also passes owner id, name and counts, letting onResume show name and
	 * counts before the network fetch returns.
	 */
	public static ClusterDetailFragment newInstance(
		String clusterId,
		String clusterOwnerId,
		boolean cameFromClusters,
		String bannerImageUrl,
		boolean areNewActivities,
		String clusterName,
		int clusterMembersCount,
		int clusterPhotosCount
	)
	{
		ClusterDetailFragment fragment = new ClusterDetailFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);

		args.putString(CLUSTER_ID, clusterId);
		args.putString(CLUSTER_OWNER_ID, clusterOwnerId);
		args.putBoolean(FROM_CLUSTERS, cameFromClusters);
		args.putString(BANNER_IMAGE_URL, bannerImageUrl);
		args.putBoolean(ARE_NEW_ACTIVITIES, areNewActivities);
		args.putString(CLUSTER_NAME, clusterName);
		args.putInt(CLUSTER_MEMBERS_COUNT, clusterMembersCount);
		args.putInt(CLUSTER_PHOTOS_COUNT, clusterPhotosCount);

		return fragment;
	}

	/**********
	 * Life Cycle
	 **********/
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		context = getActivity();
		resources = getResources();

		if(savedInstanceState == null)
		{
			hasShownInviteNowDialog = false;
		}
		else
		{
			hasShownInviteNowDialog = savedInstanceState.getBoolean(HAS_SHOWN_INVITE_DIALOG, false);
			// The modulo keeps the index within 0 to 3; a bundle without the key yields getInt's
			// default 0, which is FIRST_TAB.
			int currentTabCode = savedInstanceState.getInt(STATE_ACTIVE_TAB) % TabPosition.values().length;
			currentTab = TabPosition.values()[currentTabCode];
		}

		isBigTablet = resources.getBoolean(R.bool.isBigTablet);
		// Current user id from preferences, null if unset; setupSharedWithContainer uses it to
		// leave the user out of the shared-with list.
		currentUserId = ClusterApplication.getInstance().getApplicationPreferences().getString("cluster_user_id", null);

		// Initialize view relationships in collections
		initializeTabInfoMap();

		// Animate "+" button
		animatePostButton();
		// Big tablets write the name into a title view owned by the activity; other devices
		// install a custom action bar view through setActionbarInfo.
		if(isBigTablet)
		{
			rightActionbarTitle = (TextView)ButterKnife.findById(getActivity(), R.id.right_title);
		}
		else
		{
			setActionbarInfo();
		}

		childFragmentManager = getChildFragmentManager();
		Bundle args = getArguments();
		// Argument reads; keys the short newInstance did not set give null strings, zero counts
		// and false flags.
		clusterId = args.getString(CLUSTER_ID);
		cameFromClusterList = args.getBoolean(FROM_CLUSTERS);
		bannerImageUrl = args.getString(BANNER_IMAGE_URL, null);
		clusterNameText = args.getString(CLUSTER_NAME);
		clusterMembersCount = args.getInt(CLUSTER_MEMBERS_COUNT);
		clusterPhotosCount = args.getInt(CLUSTER_PHOTOS_COUNT);
		clusterOwnerId = args.getString(CLUSTER_OWNER_ID);
		areNewActivities = args.getBoolean(ARE_NEW_ACTIVITIES);

		// Needs TabFragmentSet to hold at least three entries; with exactly three the fourth tab
		// view is hidden.
		initializeTabIcons();
		// The visit is reported only on a fresh creation from the cluster list, 5 seconds later; a
		// successful report clears cameFromClusterList.
		if(cameFromClusterList && savedInstanceState == null)
		{
			postVisitDelayed();
		}
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		// navigationAnimationManager was set in onAttach, which runs before this callback.
		navigationAnimationManager.onRestoreStateAfterRotate(savedInstanceState);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Init NavigationAnimationManager
		if(context instanceof NavigationAnimationManagerProvider)
		{
			navigationAnimationManager = ((NavigationAnimationManagerProvider)context).getNavigationAnimationManager();
		}
		else
		{
			throw new RuntimeException(context.getClass().getSimpleName() + " should implement " + NavigationAnimationManagerProvider.class + " interface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Registration spans onCreate to onDestroy, the whole fragment lifetime rather than only
		// the lifetime of its view.
		eventBus.register(this);
		actionBarHeight = ScreenUtil.getActionBarHeight(getContext());

		// Init rotation animations
		initializeRotationAnimations();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		eventBus.unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_cluster_detail, container, false);
		ButterKnife.bind(this, root);
		return root;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Hands the manager this view's navigation bar and photo container; the instanceof check
		// repeats the requirement onAttach enforces.
		if(getContext() instanceof NavigationAnimationManagerProvider)
		{
			((NavigationAnimationManagerProvider)getContext())
				.getNavigationAnimationManager()
				.initFragment(navigationBar, photoLayoutContainer);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Order: the known banner and the name and counts from the arguments come first, then the
		// cached snapshot, then the network result, which overwrites cluster state when it
		// arrives.
		loadBannerImageUrlIntoView();
		setupClusterDetail(clusterNameText, clusterMembersCount, clusterPhotosCount);
		// When the cache yields both a cluster and a members list, content is attached at once
		// without waiting for the fetch.
		if(checkCache())
		{
			checkShouldAttachPhotoLayout();
		}

		fetchClusterDetails();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		// The tab is saved only once one is chosen; a missing key makes restoration fall back to
		// ordinal 0.
		outState.putBoolean(HAS_SHOWN_INVITE_DIALOG, hasShownInviteNowDialog);
		if(currentTab != null)
		{
			outState.putInt(STATE_ACTIVE_TAB, currentTab.ordinal());
		}

		navigationAnimationManager.onSaveStateBeforeRotate(outState);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause()
	{
		// Snapshot serialized to a file named "CD" plus clusterId in the cache directory, the same
		// file checkCache reads; a null cluster is stored as a null value. Write failures are only
		// printed.
		Map<String, Object> cachedValues = new HashMap<>();

		if(clusterId != null)
		{
			cachedValues.put(CACHE_MEMBERS, clusterMembers);
			cachedValues.put(CLUSTER, cluster);
			cachedValues.put(CACHED_PHOTO_LAYOUT, currentPhotoLayout);
			cachedValues.put(CACHED_PERMISSION_SETTINGS, clusterPermissionSettings);
			FileOutputStream outputStream;
			try
			{
				outputStream = new FileOutputStream(new File(context.getCacheDir(), "CD".concat(clusterId)));
				ObjectOutputStream out = new ObjectOutputStream(outputStream);
				out.writeObject(cachedValues);
				out.close();
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Reset the action bar title to "Your Spaces"
		if(actionbarTitleView != null)
		{
			// Puts the shared action bar title back to the your_spaces string when this view goes
			// away.
			actionbarTitleView.setText(R.string.your_spaces);
		}
	}

	/**********
	 * Options Menu
	 **********/
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Remove all menu items before inflating this fragment's menu.
		menu.clear();
		// Clearing first drops items added by other fragments; while the access fragment is shown
		// the menu stays empty.
		if(!shouldHideActionBar)
		{
			inflater.inflate(R.menu.menu_cluster_detail, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// Up navigation goes through the activity's back handling.
			case android.R.id.home:
				((Activity)context).onBackPressed();
				return true;

			case R.id.action_settings:
				// attachFragment only posts the fragment name on the EventBus; attaching the
				// settings screen is left to whichever subscriber handles FragmentName events.
				attachFragment(ClustersActivity.FragmentName.SPACE_SETTINGS_FRAGMENT);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**********
	 * Event Handlers
	 **********/
	@OnClick({R.id.first_tab, R.id.second_tab, R.id.third_tab, R.id.fourth_tab})
	protected void onTabClicked(final View selectedTab)
	{
		// Resolves the clicked tab view to its TabPosition through the id map.
		TabPosition tab = TAB_ID_POSITION_MAP.get(selectedTab.getId());
		attachTabFragment(tab);
	}

	@OnClick(R.id.post_content_button)
	protected void onPostContent()
	{
		// Open options get a close event; otherwise the POST_OPTIONS_FRAGMENT name is posted for a
		// subscriber to attach.
		if(isPostOptionsOpen)
		{
			eventBus.post(new ClosePostOptionsEvent());
		}
		else
		{
			eventBus.post(ClustersActivity.FragmentName.POST_OPTIONS_FRAGMENT);
		}
	}

	@OnClick(R.id.make_photo_book_button)
	protected void onMakePhotoBookButtonClick()
	{
		Intent intent = new Intent(getContext(), PhotoBookActivity.class);
		startActivity(intent);
	}

	@Subscribe
	public void onEvent(NavigationHideEvent event)
	{
		// Hides or shows the bottom navigation bar as the event asks.
		navigationBar.setVisibility(event.getHide() ? View.GONE : View.VISIBLE);
	}

	@Subscribe
	public void onEvent(ClusterAssetPostProgressEvent event)
	{
		String eventClusterId = event.getClusterId();
		// Ignores progress before any cluster is known, without ids, or for other clusters.
		if(cluster == null || eventClusterId == null || cluster.getId() == null)
		{
			return;
		}

		if(!eventClusterId.equals(cluster.getId()))
		{
			return;
		}

		AssetUploadTask.UploadType uploadType = event.getUploadType();

		ClusterAssetPostProgressEvent.UploadPhase phase = event.getPhase();
		double progress = event.getProgress();
		// Progress is a fraction; for example 0.457 gives (int)45.7 = 45 percent.
		int progressInt = (int)(100 * progress);

		String progressText;
		// Below 0.99 the text is the phase phrase plus the percent, e.g. the uploading phrase
		// followed by " 45%" for 0.457; from 0.99 on, only the finishing_up phrase is shown.
		if(progress < 0.99)
		{
			int phraseId;
			switch(phase)
			{
				case PREPARING:
					// Only the preparing phase distinguishes video from photo; every phase other
					// than PREPARING and WAITING reads as uploading.
					phraseId = uploadType == AssetUploadTask.UploadType.VIDEO ? R.string.preparing_video : R.string.preparing_photo;
					break;
				case WAITING:
					phraseId = R.string.processing;
					break;
				default:
					phraseId = R.string.uploading;
					break;
			}
			progressText = resources.getString(phraseId) + " " + progressInt + "%";
		}
		else
		{
			progressText = resources.getString(R.string.finishing_up);
		}

		updateProgress(progressInt, progressText);
	}

	@Subscribe
	public void onEvent(ClusterAssetPostCompletedEvent event)
	{
		if(cluster != null && cluster.getId().equals(event.getClusterId()))
		{
			// The progress bar stays visible for 500 ms after completion before
			// hideProgressBarRunnable hides it.
			new Handler().postDelayed(hideProgressBarRunnable, 500);
		}
	}

	@Subscribe
	public void onEvent(ClusterAssetPostFailedEvent event)
	{
		if(cluster != null && cluster.getId().equals(event.getClusterId()))
		{
			new Handler().postDelayed(hideProgressBarRunnable, 500);

			// Collects the event's title and message with the API level, device name, and the
			// video's original and modified sizes for the support email.
			final String supportText = event.getTitle() + "\n\n" + event.getMessage() + "\n\nAPI level: " +
				Build.VERSION.SDK_INT + "\n\nDevice model: " +
				DeviceName.getDeviceName() + "\n\nOriginal video resolution: "
				+ event.getVideoOriginalWidth() + "x" + event.getVideoOriginalHeight()
				+ "\n\nVideo resolution after modification: " + event.getWidth() + "x" +
				event.getHeight();

			// The dialog appears only when the event carries a title or a message; otherwise only
			// the progress bar is hidden.
			if(!event.getTitle().isEmpty() || !event.getMessage().isEmpty())
			{
				new AlertDialog.Builder(getContext())
					.setTitle("Video upload problem")
					.setMessage("Sorry, video couldn't be uploaded. Please contact the support.")
					.setPositiveButton("Ok", null)
					.setNeutralButton("Send data to support", (dialogInterface, i) -> {
						// Sends the collected details through FeedbackUtil's email helper.
						FeedbackUtil.sendEmail(getContext(), supportText);
					}).show();
			}
		}
	}

	/**
	 * Shared by the completed and failed handlers; it checks the container view before hiding it
	 * because it runs 500 ms after being posted.
	 */
	private Runnable hideProgressBarRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if(uploadProgressBarContainer != null)
			{
				uploadProgressBarContainer.setVisibility(View.GONE);
			}
		}
	};

	@Subscribe
	public void onEvent(UpdateClusterDetailActionbarEvent event)
	{
		setActionbarInfo();
	}

	@Subscribe
	public void onEvent(RefreshClusterDetailsEvent event)
	{
		// Refreshes only for the cluster currently shown.
		if(cluster == null || !cluster.getId().equals(event.getClusterId()))
		{
			return;
		}

		fetchClusterDetails();
	}

	@Subscribe
	public void onEvent(CheckShowInviteNowDialogEvent event)
	{
		checkShouldShowInviteNowDialog();
	}

	@Subscribe
	public void onEvent(ContentScrollEvent event)
	{
		// The banner moves at half the content's scroll offset; for example a top of -200 sets the
		// banner top to -100.
		int top = event.getTop();
		bannerImage.setTop(top / 2);
	}

	@Subscribe
	public void onEvent(SendInvitationsEvent event)
	{
		switch(event.getAction())
		{
			// Members are marked non-pending locally before the request, so arePendingMembers
			// turns false at once whatever the request's result.
			case SEND_INVITATIONS:
				updatePendingMembers();
				sendPendingInvitations(event.getInvitationMessage());
				break;

			case DISMISSED:
				// Dismissal clears the shown flag, so a later CheckShowInviteNowDialogEvent may
				// show the dialog again.
				setHasShownInviteNowDialog(false);
				break;
		}
	}

	@Subscribe
	public void onEvent(TogglePostButtonEvent event)
	{
		// Both branches clear the button's current animation, including the pulse started in
		// onActivityCreated, before changing it.
		if(event.isShouldHidePostButton())
		{
			postContentButton.clearAnimation();
			postContentButton.setVisibility(View.GONE);
		}
		else
		{
			boolean shouldShowPlusButton = event.isShouldShowPlusButton();

			postContentButton.clearAnimation();
			postContentButton.setVisibility(View.VISIBLE);
			// Showing the button also posts ChangeToolbarVisibilityEvent(false).
			eventBus.post(new ChangeToolbarVisibilityEvent(false));

			// The plus state marks the options as closed and the X state as open, which is what
			// onPostContent then reads.
			if(shouldShowPlusButton)
			{
				rotateShowPlusButton();
				isPostOptionsOpen = false;
			}
			else
			{
				rotateShowXButton();
				isPostOptionsOpen = true;
			}
		}
	}

	/**********
	 * Public Methods
	 **********/
	public void updateClusterPhotosCount(int count)
	{
		// Adds count to the cluster's photo total, so a negative count lowers it; requires a
		// loaded cluster.
		int clusterPhotosCount = cluster.getPhotosCount();
		cluster.setPhotosCount(clusterPhotosCount + count);
	}

	public void loadBannerImageUrlIntoView()
	{
		// Without a URL nothing loads; getContext is null once the fragment is detached, which
		// also skips the load.
		if(bannerImageUrl == null)
		{
			return;
		}

		if(getContext() != null)
		{
			GlideApp.with(getContext())
				.load(bannerImageUrl)
				.into(bannerImage);
		}
	}

	/**********
	 * Private Methods
	 **********/
	/** Returns true if the cached cluster and members were restored */
	private boolean checkCache()
	{
		// Each cached value replaces its field only when present. Returns true, after posting
		// ClusterSettingsUpdatedEvent, only when a cluster and members list are available after
		// the restore; a missing file, corrupt data or an unknown class is printed and gives
		// false.
		if(clusterId != null)
		{
			FileInputStream inputStream;
			ObjectInputStream in;
			Map<String, Object> cachedValues;
			try
			{
				inputStream = new FileInputStream(new File(context.getCacheDir(), "CD".concat(clusterId)));
				in = new ObjectInputStream(inputStream);
				cachedValues = (Map<String, Object>)in.readObject();
				in.close();
				if(cachedValues != null)
				{
					ArrayList<ClusterMember> cachedMembers = (ArrayList<ClusterMember>)cachedValues.get(CACHE_MEMBERS);
					Cluster cachedCluster = (Cluster)cachedValues.get(CLUSTER);
					Integer cachedPhotoLayout = (Integer)cachedValues.get(CACHED_PHOTO_LAYOUT);
					ArrayList<String> cachedPermissionSettings = (ArrayList<String>)cachedValues.get(CACHED_PERMISSION_SETTINGS);

					if(cachedMembers != null)
					{
						clusterMembers = cachedMembers;
					}

					if(cachedCluster != null)
					{
						cluster = cachedCluster;
					}

					if(cachedPermissionSettings != null)
					{
						clusterPermissionSettings = cachedPermissionSettings;
					}

					if(cachedPhotoLayout != null)
					{
						currentPhotoLayout = cachedPhotoLayout;
					}

					// The check is on the fields, not on the cached values, so a cluster kept from
					// an earlier fetch still counts when the file held none.
					if(cluster != null && clusterMembers != null)
					{
						eventBus.post(new ClusterSettingsUpdatedEvent(cluster, clusterMembers, clusterPermissionSettings));
						return true;
					}
				}
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch(StreamCorruptedException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			catch(ClassNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}

	private void rotateShowPlusButton()
	{
		// Rotation runs only on Lollipop (API 21) and newer; older devices keep the button
		// unrotated.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			postContentButton.startAnimation(rotateAnimationShowPlus);
		}
	}

	private void rotateShowXButton()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			postContentButton.startAnimation(rotateAnimationShowX);
		}
	}

	private void initializeRotationAnimations()
	{
		// Each rotation lasts 200 ms and fill-after keeps its end angle; the animations are
		// static, so these settings are shared by every instance.
		rotateAnimationShowPlus.setDuration(200);
		rotateAnimationShowPlus.setFillAfter(true);

		rotateAnimationShowX.setDuration(200);
		rotateAnimationShowX.setFillAfter(true);
	}

	private void initializeTabInfoMap()
	{
		// Unmodifiable map; the fourth entry exists only when TabFragmentSet has more than three
		// entries.
		TAB_INFO_MAP = Collections.unmodifiableMap(
			new HashMap<TabPosition, TabInfo>()
			{
				{
					put(TabPosition.FIRST_TAB, new TabInfo(firstTabIcon, firstTabSelector, ApplicationConstants.TabFragmentSet[0]));
					put(TabPosition.SECOND_TAB, new TabInfo(secondTabIcon, secondTabSelector, ApplicationConstants.TabFragmentSet[1]));
					put(TabPosition.THIRD_TAB, new TabInfo(thirdTabIcon, thirdTabSelector, ApplicationConstants.TabFragmentSet[2]));
					if(ApplicationConstants.TabFragmentSet.length > 3)
					{
						put(TabPosition.FOURTH_TAB, new TabInfo(fourthTabIcon, fourthTabSelector, ApplicationConstants.TabFragmentSet[3]));
					}
				}
			}
		);
	}

	private void animatePostButton()
	{
		// Starts the pulse animation on the post button; checkShouldShowPostButton and the
		// TogglePostButtonEvent handler clear it.
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.pulse_anim);
		postContentButton.startAnimation(animation);
	}

	private void setHasShownInviteNowDialog(boolean hasShownInviteNowDialog)
	{
		this.hasShownInviteNowDialog = hasShownInviteNowDialog;
	}

	private void updateProgress(final int progressInt, final String progressText)
	{
		// Skips when the view is not bound; runOnUiThread is needed because a @Subscribe method
		// without a thread mode runs on the thread that posted the event.
		if(uploadProgressBar == null)
		{
			return;
		}

		((Activity)context).runOnUiThread(() -> {
			uploadProgressBarContainer.setVisibility(View.VISIBLE);
			uploadProgressBar.setProgress(progressInt);
			uploadProgressBarText.setText(progressText);
		});
	}

	private void attachFragment(ClustersActivity.FragmentName fragmentName)
	{
		eventBus.post(fragmentName);
	}

	private void postVisit()
	{
		// Reports the visit to the server; success clears cameFromClusterList, failure is ignored.
		MarkVisitForClusterRequest markVisitForClusterRequest = new MarkVisitForClusterRequest(clusterId);
		markVisitForClusterRequest.post(new ApiRequest.ApiResponseListener()
		{

			@Override
			public void onSuccess(ApiResponse response)
			{
				cameFromClusterList = false;
			}

			@Override
			public void onFailure(ApiResponse response)
			{
			}

		});
	}

	private void sendPendingInvitations(String inviteMessage)
	{
		// No request without a loaded cluster; the id sent comes from the cluster, not from
		// clusterId.
		if(cluster == null)
		{
			return;
		}

		AddPendingMembersRequest addPendingMembersRequest = new AddPendingMembersRequest(cluster.getId(), inviteMessage);
		addPendingMembersRequest.post(new ApiRequest.ApiResponseListener()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				Toast.makeText(context, "Invitations Sent!", Toast.LENGTH_SHORT).show();
				// The tracking event is sent with an empty property map.
				HashMap<String, String> trackingMap = new HashMap<>();

				ClusterApplication.getInstance().trackEvent("Sent Pending Invitations", trackingMap);
			}

			@Override
			public void onFailure(ApiResponse response)
			{
			}
		});
	}

	private void updatePendingMembers()
	{
		// Null entries are skipped; every other member is marked not pending.
		for(ClusterMember member : clusterMembers)
		{
			if(member != null)
			{
				member.setPending(false);
			}
		}
	}

	private void attachTabFragment(final TabPosition tabPosition)
	{
		// Don't need to reselect/reattach the fragment if it's already selected
		TabPosition currentTabPosition = tabPosition;
		// Reselecting the current tab only refreshes the tab highlight and banner; the child
		// fragment stays as it is.
		if(this.currentTab != null && this.currentTab == currentTabPosition)
		{
			setTabVisibility(currentTabPosition);
			return;
		}
		else if(currentTabPosition == null)
		{
			// No tab selected yet, default to the first one
			currentTabPosition = TabPosition.FIRST_TAB;
		}

		setTabVisibility(currentTabPosition);

		// The configured fragment type of the chosen tab decides which child fragment is attached.
		ClusterApplication.TAB_FRAGMENTS tabFragmentType = TAB_INFO_MAP.get(currentTabPosition).getTabIcon();
		switch(tabFragmentType)
		{
			case FEED_FRAGMENT:
				attachPhotoFeedLayoutFragment();
				break;

			case GRID_FRAGMENT:
				attachPhotoFluidLayoutFragment();
				break;

			case MAP_FRAGMENT:
				attachPhotoMapFragment();
				break;

			case ACTIVITY_FRAGMENT:
				attachActivityFeedFragment();
				break;

			case MEMBERS_FRAGMENT:
				attachMembersFragment();
				break;
		}

		// Recorded after attaching, so a later call with the same position takes the early-return
		// path.
		this.currentTab = currentTabPosition;

	}

	private void setTabVisibility(final TabPosition tabPosition)
	{
		// Positions missing from the map, such as the fourth tab when only three are configured,
		// change nothing.
		if(tabPosition != null && TAB_INFO_MAP.containsKey(tabPosition))
		{
			unSelectTabs();
			TabInfo tabInfo = TAB_INFO_MAP.get(tabPosition);
			selectTab(tabInfo.getTabIconView(), tabInfo.getTabSelectorView());

			ViewUtils.setVisibility(clusterBannerContainer, tabInfo.isBannerVisible());
		}
	}

	private void selectTab(final ImageView tabIconView, final View tabSelectorView)
	{
		ViewUtils.setImageAlpha(255, tabIconView);
	}

	private void unSelectTabs()
	{
		// Every icon drops to alpha 102 and every selector becomes GONE before selectTab raises
		// the chosen icon to 255.
		ViewUtils.setImageAlpha((int)(NON_SELECTED_TAB_ALPHA * 255), firstTabIcon, secondTabIcon, thirdTabIcon, fourthTabIcon);
		ViewUtils.setVisibility(View.GONE, firstTabSelector, secondTabSelector, thirdTabSelector, fourthTabSelector);
	}

	private void attachPhotoFeedLayoutFragment()
	{
		// Feed, map, activity and members fragments are built fresh on each call, but
		// attachChildFragment uses an existing fragment found by the tag instead when there is
		// one.
		attachChildFragment(PhotoFeedLayoutFragment.newInstance(clusterId, clusterNameText), PHOTO_FEED_LAYOUT_FRAGMENT_TAG, true);
	}

	private void attachPhotoFluidLayoutFragment()
	{
		if(photoFluidFragment == null)
		{
			// Built with the members list as it stands the first time the grid tab is chosen.
			photoFluidFragment = PhotoFluidLayoutFragment.newInstance(clusterId, clusterOwnerId, clusterMembers);
		}
		attachChildFragment(photoFluidFragment, PHOTO_FLUID_LAYOUT_FRAGMENT_TAG, true);
	}

	private void attachPhotoMapFragment()
	{
		// The photo count passed is the one from the arguments, not from the fetched cluster.
		attachChildFragment(PhotoMapFragment.newInstance(clusterId, clusterPhotosCount, clusterOwnerId), PHOTO_MAP_FRAGMENT_TAG, true);
	}

	private void attachActivityFeedFragment()
	{
		// A null cluster counts as not muted.
		boolean isMuted = cluster != null && cluster.isMuted();
		attachChildFragment(ActivityFeedFragment.newInstance(clusterId, clusterOwnerId, isMuted), ACTIVITY_FEED_FRAGMENT_TAG, true);
	}

	private void attachMembersFragment()
	{
		attachChildFragment(ClusterMembersFragment.newInstance(clusterId, clusterMembers, true, true), MEMBERS_FRAGMENT_TAG, true);
	}

	private void postVisitDelayed()
	{
		// Runs postVisit 5000 ms later; new Handler() binds to the looper of the calling thread.
		new Handler().postDelayed(postVisitRunnable, 5000);
	}

	private Runnable postVisitRunnable = () -> postVisit();

	private void fetchClusterDetails()
	{
		GetClusterDetailRequest getClusterDetailRequest = new GetClusterDetailRequest(clusterId);
		getClusterDetailRequest.get(new ApiRequest.ApiResponseListener()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				// A null deserialized result keeps the previous members, cluster and settings, and
				// the steps below still run on those.
				ClusterDetailResponse detailResponse = (ClusterDetailResponse)response.getDeserializedResult();

				if(detailResponse != null)
				{
					clusterMembers = detailResponse.getMembers();
					cluster = detailResponse.getCluster();
					clusterPermissionSettings = detailResponse.getPermissionSettings();
				}

				// Order: banner first, then the post permission, then the membership check that
				// attaches content or the access fragment, then the settings broadcast.
				setupBannerImage();
				checkShouldShowPostButton();
				checkIfMember();
				updateClusterSettings();
			}

			@Override
			public void onFailure(ApiResponse response)
			{
			}
		});
	}

	private void checkShouldShowPostButton()
	{
		// Needs a cluster with permissions and runs its body only once per fragment instance.
		if(cluster == null || cluster.getPermissions() == null || hasCheckedPostButtonPermissionOnce)
		{
			return;
		}

		// With the POST permission the button is fully opaque; without it the pulse stops, the
		// button drops to half alpha and its click listener is replaced by one that only shows a
		// toast.
		if(cluster.getPermissions().contains(Cluster.ClusterPermissions.POST.getValue()))
		{
			postContentButton.setAlpha(1);
		}
		else
		{
			postContentButton.clearAnimation();
			postContentButton.setAlpha(0.5f);
			postContentButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Toast.makeText(context, "Sorry! The administrator has disabled posting for this group.", Toast.LENGTH_SHORT).show();
				}
			});
		}

		hasCheckedPostButtonPermissionOnce = true;
	}

	private void checkIfMember()
	{
		// A fetch that yields no cluster shows an error toast and attaches nothing.
		if(cluster == null)
		{
			Toast.makeText(context, R.string.whoops_problem, Toast.LENGTH_SHORT).show();
			return;
		}

		// Members see the content; non-members get the access fragment, told whether they have
		// already asked to join.
		if(cluster.isMember())
		{
			checkShouldAttachPhotoLayout();
		}
		else
		{
			attachClusterAccessFragment(cluster.isHasRequestedToJoin());
		}
	}

	private void updateClusterSettings()
	{
		eventBus.post(new ClusterSettingsUpdatedEvent(cluster, clusterMembers, clusterPermissionSettings));
	}

	private void checkShouldAttachPhotoLayout()
	{
		// Showing content brings the menu back; only attachClusterAccessFragment sets this flag to
		// true.
		shouldHideActionBar = false;

		setupClusterDetails();
		// Clusters with photos show banner and tabs, attaching currentTab or FIRST_TAB when it is
		// null; clusters without photos show the first-post prompt with the shared-with list.
		if(cluster.getPhotosCount() > 0)
		{
			hideFirstPostText();
			attachTabFragment(currentTab);
			// Only check for the invite dialog on big tablets or when a single entry is on the back stack.
			int clusterFragmentCount = ((ClustersActivity)context).getPrimaryFragmentManager().getBackStackEntryCount();
			// The cast needs a ClustersActivity host; the invite check runs on big tablets or when
			// its primary back stack holds exactly one entry.
			if(isBigTablet || clusterFragmentCount == 1)
			{
				checkShouldShowInviteNowDialog();
			}
		}
		else
		{
			showFirstPostText();
		}
	}

	/**
	 * Checks if cluster has pending invitations and hasn't shown it yet.
	 */
	private void checkShouldShowInviteNowDialog()
	{
		// All three must hold: a pending member, the dialog not yet marked shown, and at least one
		// photo. The flag is set before showing so repeated checks do not open the dialog twice.
		if(arePendingMembers() && !hasShownInviteNowDialog && cluster.getPhotosCount() > 0)
		{
			hasShownInviteNowDialog = true;
			showInviteNowDialog();
		}
	}

	private boolean arePendingMembers()
	{
		if(clusterMembers != null)
		{
			for(ClusterMember member : clusterMembers)
			{
				// Stops at the first pending member found.
				if(member.isPending())
				{
					return true;
				}
			}
		}
		return false;
	}

	private void showInviteNowDialog()
	{
		// A dialog already present under the tag blocks a second one.
		if(childFragmentManager.findFragmentByTag(SEND_INVITATIONS_DIALOG_TAG) == null)
		{
			// The dialog receives the cluster name, banner URL, original banner asset path, banner
			// photo id and the members list.
			SendInvitationsDialog inviteMembersDialog = SendInvitationsDialog.newInstance(cluster.getName(), cluster.getBannerImages().getBanner(),
				cluster.getBannerPhotoOriginalAssetUrl(), cluster
					.getBannerPhotoId(), clusterMembers);
			try
			{
				// Failures to show the dialog are ignored.
				inviteMembersDialog.show(childFragmentManager, SEND_INVITATIONS_DIALOG_TAG);
			}
			catch(Exception e)
			{
			}
		}
	}

	private void hideFirstPostText()
	{
		// Content layout: photo container and banner visible, empty-state views hidden, and the
		// arrow's animation stopped.
		photoLayoutContainer.setVisibility(View.VISIBLE);
		clusterBannerContainer.setVisibility(View.VISIBLE);
		emptyClusterDetailContainer.setVisibility(View.GONE);
		uploadPhotosText.setVisibility(View.GONE);
		if(downArrow != null)
		{
			downArrow.clearAnimation();
			downArrow.setVisibility(View.GONE);
		}
	}

	private void showFirstPostText()
	{
		photoLayoutContainer.setVisibility(View.GONE);
		clusterBannerContainer.setVisibility(View.GONE);
		// Rows are rebuilt from scratch each time, so repeated calls do not stack duplicate rows.
		shareWithContainer.removeAllViews();

		if(actionbarTitleView != null)
		{
			// In the empty state the action bar title is made fully opaque.
			actionBarTextAlpha = 1;
			actionbarTitleView.setAlpha(actionBarTextAlpha);
		}
		setupSharedWithContainer();
		emptyClusterDetailContainer.setVisibility(View.VISIBLE);
		if(downArrow != null)
		{
			downArrow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes the current member from the list that will show members to share the cluster with, then attempts to place
	 * members into rows of two (some rows may only have one as an odd number of members will probably remain)
	 */
	private void setupSharedWithContainer()
	{
		ArrayList<ClusterMember> sharedWithMembers = new ArrayList<>();
		for(ClusterMember member : clusterMembers)
		{
			// Members without a user id are kept; only entries matching currentUserId are left
			// out, and a null currentUserId leaves out nobody.
			if(member.getUserId() == null || !member.getUserId().equals(currentUserId))
			{
				sharedWithMembers.add(member);
			}
		}

		// Row of two starts at index 0...and steps 2 elements each row
		for(int i = 0; i < sharedWithMembers.size(); i += 2)
		{
			// Each pass fills one row; five shared members give rows at i = 0, 2 and 4, pairing
			// (0,1) and (2,3) and leaving member 4 alone on the left.
			View sharedWithRow = LayoutInflater.from(context).inflate(R.layout.shared_with_row_item, shareWithContainer, false);

			TextView leftName = (TextView)sharedWithRow.findViewById(R.id.left_name);
			TextView rightName = (TextView)sharedWithRow.findViewById(R.id.right_name);
			TextView leftNameInitial = (TextView)sharedWithRow.findViewById(R.id.left_avatar_initials);
			TextView rightNameInitial = (TextView)sharedWithRow.findViewById(R.id.right_avatar_initials);
			ImageView leftSharedMemberAvatar = (ImageView)sharedWithRow.findViewById(R.id.left_avatar);
			ImageView rightSharedMemberAvatar = (ImageView)sharedWithRow.findViewById(R.id.right_avatar);

			loadSharedWithMember(sharedWithMembers.get(i), leftName, leftNameInitial, leftSharedMemberAvatar);

			// May result in only one member per row
			if(i + 1 < sharedWithMembers.size())
			{
				loadSharedWithMember(sharedWithMembers.get(i + 1), rightName, rightNameInitial, rightSharedMemberAvatar);
			}
			else
			{
				// For the empty right slot only the avatar and name are hidden.
				rightSharedMemberAvatar.setVisibility(View.GONE);
				rightName.setVisibility(View.GONE);
			}

			shareWithContainer.addView(sharedWithRow);
		}
	}

	private void loadSharedWithMember(ClusterMember member, TextView name, TextView initials,
									  ImageView avatar)
	{
		// A member without names leaves the slot's views as inflated.
		if(member == null || member.getNames() == null)
		{
			return;
		}

		name.setText(member.getNames().getShortName());
		// A small avatar URL loads as a circle with the initials INVISIBLE, keeping their space;
		// otherwise the empty-avatar drawable is shown with the member's initials over it.
		if(member.getAvatarUrls() != null && member.getAvatarUrls().getSmall() != null)
		{
			GlideApp.with(context).load(member.getAvatarUrls().getSmall()).transform(new CircleCrop()).into(avatar);

			initials.setVisibility(View.INVISIBLE);
		}
		else
		{
			GlideApp.with(context).load(R.drawable.ic_empty_avatar).transform(new CircleCrop()).into(avatar);
			initials.setText(member.getNames().getInitials());
			initials.setVisibility(View.VISIBLE);
		}
		// Tapping the avatar posts AttachProfilePhotoFragmentEvent with the member and true.
		avatar.setOnClickListener(view ->
		{
			eventBus.post(new AttachProfilePhotoFragmentEvent(member, true));
		});
	}

	public void updatePhotosCount()
	{
		// Lowers the photo total by one and refreshes the header text; requires a loaded cluster.
		int photoCount = cluster.getPhotosCount();
		int newPhotoCount = photoCount - 1;
		cluster.setPhotosCount(newPhotoCount);
		setupClusterDetails();
	}

	public void updateMembersCount()
	{
		// Lowers the member total by one and refreshes the header text; requires a loaded cluster.
		int memberCount = cluster.getMembersCount();
		int newMemberCount = memberCount - 1;
		cluster.setMembersCount(newMemberCount);
		setupClusterDetails();
	}

	private void setupClusterDetails()
	{
		if(cluster == null)
		{
			return;
		}
		setupClusterDetail(cluster.getName(), cluster.getMembersCount(), cluster.getPhotosCount());
	}

	private void setupClusterDetail(String name, int memberCount, int photoCount)
	{
		// The name view runs the fade_out animation resource with fill-after, so it holds the
		// animation's end state; the name itself goes to the action bar title.
		Animation fade = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		fade.setFillAfter(true);
		clusterName.startAnimation(fade);
		// The cluster_row_info_string format receives the member count first, then the photo
		// count.
		clusterInfo.setText(resources.getString(R.string.cluster_row_info_string, memberCount, photoCount));
		if(actionbarTitleView != null)
		{
			// The phone title changes only while resumed; big tablets, which have no phone title
			// view, update the activity's right title instead.
			if(isResumed())
			{
				actionbarTitleView.setText(name);
			}
		}
		else if(rightActionbarTitle != null)
		{
			rightActionbarTitle.setText(name);
		}
	}

	private void setupBannerImage()
	{
		if(cluster == null)
		{
			return;
		}

		// With no URL yet and a local original file present, that file is loaded and the URL step
		// is skipped; otherwise the cluster's banner URL, when available, is taken and loaded.
		if(bannerImageUrl == null && bannerAssetUrlExists())
		{
			return;
		}

		setBannerImageUrl();
		loadBannerImageUrlIntoView();
	}

	private void setBannerImageUrl()
	{
		// Needs a non-empty banner photo id and banner images; otherwise bannerImageUrl keeps its
		// previous value.
		if(cluster.getBannerPhotoId() != null && !cluster.getBannerPhotoId().isEmpty() && cluster.getBannerImages() != null)
		{
			bannerImageUrl = cluster.getBannerImages().getBanner();
		}
	}

	/**
	 * Loads the banner image from the file path in the cluster's bannerPhotoOriginalAssetUrl, if that file exists.
	 *
	 * @return <code>true</code> if the asset file exists and is being loaded, <code>false</code> otherwise.
	 */
	private boolean bannerAssetUrlExists()
	{
		String bannerAssetUrl = cluster.getBannerPhotoOriginalAssetUrl();
		if(bannerAssetUrl != null)
		{
			File file = new File(bannerAssetUrl);
			if(file.exists())
			{
				loadBannerFromAssetUrl(file);
				return true;
			}
		}
		return false;
	}

	private void loadBannerFromAssetUrl(File file)
	{
		int screenWidth = Utils.getScreenWidth(context);
		// 180 dp converted to pixels; at 3 px per dp the image is center-cropped to screen width
		// by 540 px.
		int bannerHeight = (int)(180 * Utils.getNumberPxInDp(context));

		GlideApp.with(context)
			.load(file)
			.centerCrop()
			.override(screenWidth, bannerHeight)
			.into(bannerImage);
	}

	private void attachClusterAccessFragment(boolean hasRequestedToJoin)
	{
		// Hides the menu items and posts InvalidateOptionsMenuEvent so the menu is rebuilt without
		// them.
		shouldHideActionBar = true;
		eventBus.post(new InvalidateOptionsMenuEvent());

		Fragment accessFragment = ClusterAccessFragment.newInstance(clusterId, hasRequestedToJoin);
		FragmentTransaction transaction = childFragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_left);
		try
		{
			// Replaces whatever child fills the photo container; a commit failure, such as one
			// after state has been saved, is sent as a tracking event instead of being rethrown.
			transaction.replace(R.id.photo_layout_container, accessFragment, "ClusterAccessFragment").commit();
		}
		catch(Exception e)
		{
			Map<String, String> trackingMap = new HashMap<>();
			trackingMap.put("exception", e.getMessage());
			ClusterApplication.getInstance().trackEvent("AttachClusterAccessException", trackingMap);
		}
	}

	private void attachChildFragment(final Fragment fragment,
									 final String fragmentTag, boolean commitNow)
	{
		FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
		try
		{
			// A fragment already registered under the tag is used instead of the instance passed
			// in, which then goes unused.
			Fragment existingFragment = childFragmentManager.findFragmentByTag(fragmentTag);
			if(existingFragment != null)
			{
				fragmentTransaction.replace(R.id.photo_layout_container, existingFragment, fragmentTag).commit();
			}
			else
			{
				fragmentTransaction.replace(R.id.photo_layout_container, fragment, fragmentTag).commit();
			}
		}
		catch(Exception e)
		{
			// Failures are logged with their stack trace and sent as a tracking event with the
			// message and tag.
			L.e("attachChildFragment - Exception - " + Log.getStackTraceString(e));
			Map<String, String> trackingMap = new HashMap<>();
			trackingMap.put("exception", e.getMessage());
			trackingMap.put("fragmentTag", fragmentTag);
			trackingMap.put("fragmentName", fragmentTag);
			ClusterApplication.getInstance().trackEvent("AttachChildFragment CDF", trackingMap);
		}
	}

	private void setActionbarInfo()
	{
		if(getActivity() == null)
		{
			return;
		}
		// Each call inflates a new custom view, so actionbarTitleView always refers to the view
		// currently installed; home-as-up and custom-view display options are both set.
		actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.show();
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
			View customActionbarView = LayoutInflater.from(context).inflate(R.layout.actionbar_cluster_detail, null, false);
			actionbarTitleView = (TextView)ButterKnife.findById(customActionbarView, R.id.actionbar_title);
			actionBar.setCustomView(customActionbarView);
			// Fills the new title from the cluster when one is already loaded.
			setupClusterDetails();
		}
	}

	private void initializeTabIcons()
	{

		// ------------------------------------------------------------------------
		// Set the tab icons from the configured tab fragment set
		// ------------------------------------------------------------------------
		int firstIconResId = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[0]);
		// TabIcons maps each configured fragment type to a drawable id; unboxing to int requires
		// an entry for each type used.
		firstTabIcon.setImageResource(firstIconResId);

		int secondIconResId = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[1]);
		secondTabIcon.setImageResource(secondIconResId);

		int thirdIconResId = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[2]);
		thirdTabIcon.setImageResource(thirdIconResId);

		if(ApplicationConstants.TabFragmentSet.length > 3)
		{
			int fourthIconResId = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[3]);
			fourthTabIcon.setImageResource(fourthIconResId);
		}
		else
		{
			// With only three configured tabs the whole fourth tab view is hidden.
			fourthTab.setVisibility(View.GONE);
		}
	}

	/**
	 * Callback of the access listener interface; its body is empty, so nothing here reacts to an
	 * access request.
	 */
	@Override
	public void onAccessRequested()
	{
	}
}
