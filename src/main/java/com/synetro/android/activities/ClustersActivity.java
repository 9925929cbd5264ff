/*
 * Hosts the list of clusters and every screen that opens for a chosen cluster, switching between
 * them by adding, replacing and removing fragments in containers picked from the device's layout
 * flags. Fragments and dialogs talk to it mostly through EventBus: each @Subscribe handler turns
 * an event into a fragment change, an API request or an upload, and results come back as refresh
 * events posted on the same bus. The shared state is the selected cluster with its members and
 * permission settings, the in-progress create-cluster draft, the camera output path and upload
 * progress; some of it is saved and restored across recreation. The create-cluster flow runs in
 * order: choose type, name, add members, then create and invite on the server, then open the new
 * cluster. Photo, video and location posts write an upload set through DatabaseHelper, start
 * AssetUploadService, and show a comments screen whose completion marks the set ready to post.
 */
package com.synetro.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import angtrim.com.fivestarslibrary.FiveStarsDialog;
import angtrim.com.fivestarslibrary.NegativeReviewListener;
import angtrim.com.fivestarslibrary.ReviewListener;

import butterknife.BindDimen;
import butterknife.BindInt;
import butterknife.ButterKnife;

import com.synetro.android.R;
import com.synetro.android.api.AcceptInvitationCodeRequest;
import com.synetro.android.api.AddMembersToClusterRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.PostLocationRequest;
import com.synetro.android.api.PostNoteRequest;
import com.synetro.android.api.RegisterPushNotificationsRequest;
import com.synetro.android.application.ApplicationConstants;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.AcceptInvitationCodeDialog;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.dialogs.JoinedClusterInvitationCodeDialog;
import com.synetro.android.events.AcceptInvitationCodeEvent;
import com.synetro.android.events.AcknowledgementClickedEvent;
import com.synetro.android.events.AttachAddMembersFragmentEvent;
import com.synetro.android.events.AttachChooseCoverPhotoFragmentEvent;
import com.synetro.android.events.AttachClusterMembersFragmentEvent;
import com.synetro.android.events.AttachCreateClusterChooseFragmentEvent;
import com.synetro.android.events.AttachCreateClusterTypeSelectedEvent;
import com.synetro.android.events.AttachProfileFragmentFromUserIdEvent;
import com.synetro.android.events.AttachProfilePhotoFragmentEvent;
import com.synetro.android.events.AttachPromoteDemoteMemberFragmentEvent;
import com.synetro.android.events.ChangeToolbarVisibilityEvent;
import com.synetro.android.events.ClosePostOptionsEvent;
import com.synetro.android.events.ClusterAssetPostCompletedEvent;
import com.synetro.android.events.ClusterCoverChangedEvent;
import com.synetro.android.events.ClusterDeletedEvent;
import com.synetro.android.events.ClusterDetailsFragmentBackStackChanged;
import com.synetro.android.events.ClusterSelectedEvent;
import com.synetro.android.events.ClusterSettingsUpdatedEvent;
import com.synetro.android.events.ContactsInvitedEvent;
import com.synetro.android.events.CreateClusterNameSelectedEvent;
import com.synetro.android.events.InvalidateOptionsMenuEvent;
import com.synetro.android.events.InvitationLinkSkippedEvent;
import com.synetro.android.events.LocationPostedEvent;
import com.synetro.android.events.LockOrientationEvent;
import com.synetro.android.events.NavigationHideEvent;
import com.synetro.android.events.NotePostedEvent;
import com.synetro.android.events.PhotoCommentsCompletedEvent;
import com.synetro.android.events.PhotosSelectedEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.events.RefreshClustersListEvent;
import com.synetro.android.events.RemoveFragmentEvent;
import com.synetro.android.events.SendInvitationsEvent;
import com.synetro.android.events.SetupEmptyClusterDetailEvent;
import com.synetro.android.events.StartCameraEvent;
import com.synetro.android.events.UpdateApplicationEvent;
import com.synetro.android.events.UpdateClusterDetailActionbarEvent;
import com.synetro.android.events.UpdateClustersListActionbarEvent;
import com.synetro.android.events.VideoSelectedEvent;
import com.synetro.android.fragments.AddMembersFragment;
import com.synetro.android.fragments.AssetFileCommentsFragment;
import com.synetro.android.fragments.ChangeCoverPhotoFragment;
import com.synetro.android.fragments.ClusterDetailFragment;
import com.synetro.android.fragments.ClusterMembersFragment;
import com.synetro.android.fragments.ClustersFragment;
import com.synetro.android.fragments.CreateClusterChooseTypeFragment;
import com.synetro.android.fragments.CreateClusterFinishedFragment;
import com.synetro.android.fragments.CreateClusterNameFragment;
import com.synetro.android.fragments.EnterInvitationCodeFragment;
import com.synetro.android.fragments.InvitationLinkFragment;
import com.synetro.android.fragments.MyProfileFragment;
import com.synetro.android.fragments.NotificationsSettingsFragment;
import com.synetro.android.fragments.PhotoFeedLayoutFragment;
import com.synetro.android.fragments.PostLocationFragment;
import com.synetro.android.fragments.PostNoteFragment;
import com.synetro.android.fragments.PostOptionsFragment;
import com.synetro.android.fragments.ProfilePhotoFragment;
import com.synetro.android.fragments.PromoteDemoteMemberFragment;
import com.synetro.android.fragments.SelectClusteredPhotosFragment;
import com.synetro.android.fragments.SelectVideoFragment;
import com.synetro.android.fragments.SettingsFragment;
import com.synetro.android.fragments.SpaceSettingsFragment;
import com.synetro.android.managers.NavigationAnimationManager;
import com.synetro.android.managers.NavigationAnimationManagerProvider;
import com.synetro.android.managers.NavigationManager;
import com.synetro.android.managers.NavigationPresenter;
import com.synetro.android.managers.NavigationView;
import com.synetro.android.models.AvatarUrl;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Contact;
import com.synetro.android.models.Names;
import com.synetro.android.models.NewCluster;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.models.VideoInformation;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.CreateClusterResponse;
import com.synetro.android.services.AssetUploadService;
import com.synetro.android.utils.DatabaseHelper;
import com.synetro.android.utils.Events;
import com.synetro.android.utils.L;
import com.synetro.android.utils.Prefs;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the main screen, it serves as the callback target for the photo and member
 * counters, the joined-cluster dialog and the rating dialog, and it exposes its
 * NavigationAnimationManager to fragments through the provider interface.
 */
public class ClustersActivity extends AppCompatActivity implements NavigationAnimationManagerProvider,
    NavigationView,
    NegativeReviewListener,
    ReviewListener,
    PhotoFeedLayoutFragment.OnUpdatePhotosCounter,
    ClusterMembersFragment.OnUpdateMembersCounter,
    JoinedClusterInvitationCodeDialog.ShowClusterListener {

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate; the upload keys and
   * CURRENT_CLUSTER are written only while a cluster is selected, so on restore they can be absent
   * and read back as 0, false or null.
   */
  public interface State {
    String TOTAL_PHOTOS_TO_UPLOAD_SIZE = "total_photos_to_upload_size";
    String IS_UPLOAD_FINISHED = "is_upload_finished";
    String ARE_COMMENTS_FINISHED = "are_comments_finished";
    String UPLOADING_PHOTO_IDS = "uploading_photo_ids";
    String CURRENT_CLUSTER = "current_cluster";
    String NEW_CLUSTER = "new_cluster";
    String CAMERA_PATH = "camera_path";
    String CHILD_FRAGMENT_MANAGER_PREVIOUS_BACK_STACK_COUNT = "child_fragment_manager_previous_back_stack_count";
  }

  /**
   * Tags used both to find fragments already in the FragmentManager and as back-stack entry names,
   * so each attach method reuses an existing instance when one with its tag is present.
   */
  public interface FragmentTag {
    String POST_OPTIONS = PostOptionsFragment.class.getSimpleName();
    String SELECT_PHOTOS = SelectClusteredPhotosFragment.class.getSimpleName();
    String SELECT_VIDEO = SelectVideoFragment.class.getSimpleName();
    String POST_NOTE = PostNoteFragment.class.getSimpleName();
    String PHOTO_COMMENTS_UPLOAD = AssetFileCommentsFragment.class.getSimpleName();
    String MY_PROFILE = MyProfileFragment.class.getSimpleName();
    String CLUSTERS = ClustersFragment.class.getSimpleName();
    String CLUSTER_DETAIL = ClusterDetailFragment.class.getSimpleName();
    /**
     * Separate tag for the detail screen shown in the big-tablet side container, so the phone
     * detail (CLUSTER_DETAIL) and the tablet detail can be looked up and removed independently.
     */
    String CLUSTER_DETAIL_BIG = ClusterDetailFragment.class.getSimpleName() + "_BIG";
    String CHANGE_COVER_PHOTO = ChangeCoverPhotoFragment.class.getSimpleName();
    String INVITATION_LINK = InvitationLinkFragment.class.getSimpleName();
    String SPACE_SETTINGS = SpaceSettingsFragment.class.getSimpleName();
    String PROFILE_PHOTO = ProfilePhotoFragment.class.getSimpleName();
    String CLUSTER_MEMBERS = ClusterMembersFragment.class.getSimpleName();
    String ADD_MEMBERS = AddMembersFragment.class.getSimpleName();
    /**
     * These three use the fully qualified class name while the rest use the simple name; tags are
     * only compared for equality, so what matters is that the same constant is used for both
     * attach and lookup.
     */
    String NOTIFICATIONS = NotificationsSettingsFragment.class.getName();
    String SETTINGS = SettingsFragment.class.getName();
    String JOIN_SPACE = EnterInvitationCodeFragment.class.getName();
    String CREATE_CLUSTER_CHOOSE_TYPE = CreateClusterChooseTypeFragment.class.getSimpleName();
    String CREATE_CLUSTER_NAME = CreateClusterNameFragment.class.getSimpleName();
    String CREATE_CLUSTER_FINISHED = CreateClusterFinishedFragment.class.getSimpleName();
    String POST_LOCATION = PostLocationFragment.class.getSimpleName();
    String PROMOTE_DEMOTE_MEMBER = PromoteDemoteMemberFragment.class.getSimpleName();
  }

  /**
   * Values of this enum are themselves posted on the event bus and dispatched by
   * onEvent(FragmentName); RemoveFragmentEvent also carries one, and there only
   * POST_OPTIONS_FRAGMENT has an effect.
   */
  public enum FragmentName {
    SETTINGS_FRAGMENT,
    POST_OPTIONS_FRAGMENT,
    INVITATION_LINK_FRAGMENT,
    SELECT_PHOTOS_FRAGMENT,
    SELECT_VIDEO_FRAGMENT,
    ADD_NOTE_FRAGMENT,
    ACTIVITY_FEED_FRAGMENT,
    SPACE_SETTINGS_FRAGMENT,
    JOIN_SPACE_FRAGMENT,
    NOTIFICATIONS_SETTINGS_FRAGMENT,
    MY_PROFILE_PHOTO_FRAGMENT,
    PHOTOS_MAP_FRAGMENT,
    POST_LOCATION_FRAGMENT,
    PHOTO_FLUID_LAYOUT_FRAGMENT,
    PHOTO_FEED_LAYOUT_FRAGMENT
  }

  /**
   * Passed to AcknowledgementDialog by promptUpdate and checked in the AcknowledgementClickedEvent
   * handler to tell the update prompt from other acknowledgement dialogs.
   */
  private static final int REQUEST_CODE_UPDATE_APP = 7;
  /**
   * Request code for the camera capture started in startCameraActivity; onActivityResult acts on
   * it only with RESULT_OK.
   */
  public static final int REQUEST_CODE_TAKE_PHOTO = 5;
  public static final int REQUEST_CODE_TRIM_VIDEO = 6;

  /**
   * Intent extras read in onNewIntent: the presence of SHARE_PHOTO_ID decides whether both the
   * upload id and the photo set are taken from the intent.
   */
  private static final String SHARE_UPLOAD_ID = "share_upload_id";
  private static final String SHARE_PHOTO_ID = "share_photo_id";

  /**
   * Extras checked by redirectScreenFlow on the first creation of the activity; the flag extras
   * only need to be present, their values are not read.
   */
  public static final String SHOULD_START_CLUSTER_DETAIL = "should_start_cluster_detail";
  public static final String INVITATION_CODE = "invitation_code";
  public static final String SHOULD_START_INVITE_CODE = "should_start_invite_code";
  /**
   * Separator in the incoming intent's data string: everything after its first occurrence is
   * parsed as JSON, so for a data string "x//{\"userid\":\"u1\"}" the text "{\"userid\":\"u1\"}"
   * is parsed.
   */
  private static final String INTENT_DIVIDER = "//";
  private static final String AVATAR = "avatar";
  private static final String NAME = "name";
  private static final String USERID = "userid";
  public static final String FINISH = "finish";
  public static final int ANDROID_INTEGERS_SHORT_ANIM_TIME = 200;

  /**
   * Filled in by ButterKnife.bind in onCreate; both stay 0 until that call runs.
   */
  @BindDimen(R.dimen.action_bar_height)
  int actionBarHeight;

  @BindInt(R.integer.navigation_animation_duration)
  int navigationAnimationDuration;

  /**
   * Read once from boolean resources in onCreate; they decide which containers the attach methods
   * use and whether the phone toolbar or the tablet icons are set up.
   */
  private boolean isBigTablet;
  private boolean isSmallTabletPortrait;
  private boolean isSmallTabletLandscape;

  private Prefs prefs;
  /**
   * Support FragmentManager captured in onCreate; every attach and remove method goes through it,
   * so none of them may run before onCreate sets it.
   */
  private FragmentManager fragmentManager;
  /**
   * Kept in a field so destroyOnBackStackChangeListener removes the very instance that
   * initOnBackStackChangeListener added.
   */
  private FragmentManager.OnBackStackChangedListener onBackStackChangedListener;
  /**
   * Container ids chosen in onCreate: on a big tablet or small tablet in landscape both point to
   * the dialog container, otherwise child screens go to child_fragment_container and
   * cluster-scoped screens to cluster_detail_container.
   */
  private int mainChildFragmentContainer;
  private int childFragmentContainer;
  private EventBus eventBus = EventBus.getDefault();

  /**
   * The cluster whose screens are open; set by attachClusterDetailFragment and
   * ClusterSettingsUpdatedEvent, and most cluster-scoped attach methods return early while it is
   * null.
   */
  private Cluster currentCluster = null;
  /**
   * Draft of the cluster being created; it must be set by AttachCreateClusterChooseFragmentEvent
   * before the name and contacts events arrive, and attachClusterDetailFragment clears it.
   */
  private NewCluster newCluster;
  /**
   * Members and permission settings of the current cluster, replaced as a whole by
   * ClusterSettingsUpdatedEvent and handed to the post options, add members, members and space
   * settings screens.
   */
  private ArrayList<ClusterMember> currentClusterMembers = new ArrayList<>();
  private ArrayList<String> currentClusterPermissionSettings = new ArrayList<>();

  private boolean askedForPermissionThisTime;
  /**
   * Absolute path of the file the camera app writes to; set before the capture intent starts and
   * saved in the instance state so onActivityResult can still find it after recreation.
   */
  private String cameraPath;

  /**
   * Upload progress reset together in resetUploadingFlow and saved only while a cluster is
   * selected.
   */
  private int totalPhotosToUploadSize;
  private boolean areCommentsFinished;
  private boolean isUploadFinished;

  /**
   * Restored with getSerializable and so may be null after recreation when nothing was saved under
   * the key; resetUploadingFlow checks for null before clearing it.
   */
  private Map<String, String> photoIds = new HashMap<>();
  /**
   * Static and reassigned on every onCreate; onDestroy and the dialog and toast helpers read it.
   */
  private static Resources resources;

  /**
   * Back-stack count seen at the previous change; the back-stack listener sends it with the new
   * count and then overwrites it, and it is saved across recreation so the first change after a
   * rotation still has a correct previous value.
   */
  private int childFragmentManagerPreviousBackStackCount;

  /**
   * Set together by onNewIntent when a share arrives, consumed once by onResume which opens the
   * comments screen and clears shareUploadId.
   */
  private String shareUploadId;
  private TreeSet<PhotoInformation> photosToShare;
  private static final String PNG_EXTENSION = ".png";

  /**
   * Found only on big tablets in initializeTabletActionbarIcons; on other layouts they stay null.
   */
  private View welcomeTextContainer;
  private View settingsIcon;

  private NavigationPresenter navigationManager = new NavigationManager();
  private NavigationAnimationManager navigationAnimationManager = new NavigationAnimationManager();

  /**
   * Looks up the detail screen by the CLUSTER_DETAIL tag only, so a detail screen tagged
   * CLUSTER_DETAIL_BIG is not updated; with no match the call does nothing.
   */
  @Override
  public void onUpdatePhotosCount() {
    ClusterDetailFragment clusterDetailFragment = ((ClusterDetailFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.CLUSTER_DETAIL));

    if (clusterDetailFragment != null) {
      clusterDetailFragment.updatePhotosCount();
    }
  }

  /**
   * Same lookup as onUpdatePhotosCount, forwarding the member count refresh to the detail screen
   * when one is tagged CLUSTER_DETAIL.
   */
  @Override
  public void onUpdateMembersCount() {
    ClusterDetailFragment clusterDetailFragment = ((ClusterDetailFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.CLUSTER_DETAIL));

    if (clusterDetailFragment != null) {
      clusterDetailFragment.updateMembersCount();
    }
  }

  /**
   * Called by the joined-cluster dialog: the join screen is removed (popping the back stack)
   * before the detail screen for the joined cluster is opened by id.
   */
  @Override
  public void onShowCluster(String clusterId) {
    removeFragment(FragmentTag.JOIN_SPACE);
    attachClusterDetailFragmentWithId(clusterId);
  }

  /**
   * Sets up layout flags, preferences, push registration and the event bus, inflates the layout,
   * applies pending invitations and update prompts, attaches the cluster list, then either
   * redirects from the start intent or restores saved state, wires the navigation managers and
   * finally schedules the rating dialog.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    resources = getResources();
    fragmentManager = getSupportFragmentManager();

    isBigTablet = resources.getBoolean(R.bool.isBigTablet);
    isSmallTabletPortrait = resources.getBoolean(R.bool.isSmallTabletPortrait);
    isSmallTabletLandscape = resources.getBoolean(R.bool.isSmallTabletLandscape);

    prefs = new Prefs(this);
    // Runs before the bus registration and layout; it only sends the push token when one exists
    // and has not yet been reported.
    checkFCMSent();
    // Uploads a stop cut short go on.
    AssetUploadService.Companion.retryFullSizeUploads(this);

    // Registered before any fragment is attached so events posted by those fragments reach the
    // @Subscribe handlers; onDestroy unregisters it.
    eventBus.register(this);

    setContentView(R.layout.activity_clusters);
    ButterKnife.bind(this);

    Toolbar toolbar;

    // On phones and small tablets the layout's toolbar becomes the action bar; on a big tablet an
    // unattached Toolbar is created instead so navigationAnimationManager still receives a
    // non-null toolbar.
    if (!isBigTablet) {
      toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      getSupportActionBar().setElevation(0);
    } else {
      toolbar = new Toolbar(this);
    }

    initOnBackStackChangeListener();

    // Invitation codes stored in application preferences are accepted once: each is sent to the
    // server and then overwritten with null using commit, so a later onCreate finds null and skips
    // it.
    SharedPreferences sharedPreferences = ClusterApplication.getInstance().getApplicationPreferences();
    if (sharedPreferences.contains("invitation_to_accept") && sharedPreferences.getString("invitation_to_accept", null) != null) {
      addUserToCluster(sharedPreferences.getString("invitation_to_accept", null));
      sharedPreferences.edit().putString("invitation_to_accept", null).commit();
    }

    if (sharedPreferences.contains("invitation_code_to_accept") && sharedPreferences.getString("invitation_code_to_accept", null) != null) {
      addUserToCluster(sharedPreferences.getString("invitation_code_to_accept", null));
      sharedPreferences.edit().putString("invitation_code_to_accept", null).commit();
    }

    // Shows the update dialog now if an update URL is already stored; UpdateApplicationEvent runs
    // the same check later.
    checkShouldPromptUpdate();

    // Worked example: on a phone both flags are false, so childFragmentContainer is
    // child_fragment_container and mainChildFragmentContainer is cluster_detail_container; on a
    // small tablet in landscape both become dialog_fragment_container.
    childFragmentContainer = isBigTablet || isSmallTabletLandscape ? R.id.dialog_fragment_container : R.id.child_fragment_container;
    mainChildFragmentContainer = isBigTablet || isSmallTabletLandscape ? R.id.dialog_fragment_container : R.id.cluster_detail_container;

    // Big tablets use their own icons instead of the action bar, so the bar is hidden; other
    // layouts keep it and show the list title.
    if (isBigTablet) {
      initializeTabletActionbarIcons();
      if (getSupportActionBar() != null) {
        getSupportActionBar().hide();
      }
    } else {
      getSupportActionBar().setTitle(R.string.your_spaces);
    }

    // Adds the cluster list only if no fragment already carries the CLUSTERS tag, so a recreated
    // activity keeps the restored list.
    attachClustersFragment();

    Intent startIntent = getIntent();
    // The redirect runs on the first start alone: a recreated screen gets back what it opened. A
    // redirected start skips only the rating dialog below.
    boolean shouldRedirectFlow = false;
    if (startIntent != null && savedInstanceState == null) {
      shouldRedirectFlow = redirectScreenFlow(startIntent);
    }

    // Restoring state only on recreation; the fields set here mirror what onSaveInstanceState
    // wrote.
    if (savedInstanceState != null) {
      totalPhotosToUploadSize = savedInstanceState.getInt(State.TOTAL_PHOTOS_TO_UPLOAD_SIZE);
      isUploadFinished = savedInstanceState.getBoolean(State.IS_UPLOAD_FINISHED);
      areCommentsFinished = savedInstanceState.getBoolean(State.ARE_COMMENTS_FINISHED);

      photoIds = (Map<String, String>) savedInstanceState.getSerializable(State.UPLOADING_PHOTO_IDS);

      currentCluster = (Cluster) savedInstanceState.getSerializable(State.CURRENT_CLUSTER);

      if (savedInstanceState.containsKey(State.NEW_CLUSTER)) {
        newCluster = (NewCluster) savedInstanceState.getSerializable(State.NEW_CLUSTER);
      }

      if (savedInstanceState.containsKey(State.CAMERA_PATH)) {
        cameraPath = savedInstanceState.getString(State.CAMERA_PATH);
      }

      // On a big tablet or small tablet in portrait the detail screen is attached again for the
      // restored cluster; attachClusterDetailFragment returns early if the restored cluster is
      // null.
      if (isBigTablet || isSmallTabletPortrait) {
        attachClusterDetailFragment(currentCluster);
      }

      childFragmentManagerPreviousBackStackCount = savedInstanceState.getInt(State.CHILD_FRAGMENT_MANAGER_PREVIOUS_BACK_STACK_COUNT);
    }

    ViewGroup rootView = (ViewGroup) findViewById(R.id.fragment_container);
    // The animation manager is initialised and restored before navigationManager.initActivity,
    // which receives it as a dependency.
    navigationAnimationManager.initActivity(this, toolbar, rootView, isBigTablet);
    navigationAnimationManager.onRestoreStateAfterRotate(savedInstanceState);

    navigationManager.initActivity(this, isBigTablet, navigationAnimationManager);

    // A redirected start returns here after the navigation managers are ready, so only the rating
    // dialog is skipped.
    if (shouldRedirectFlow) {
      return;
    }

    String appName = getResources().getString(R.string.app_name);

    // Rating dialog from the FiveStarsDialog library; both result listeners are this activity,
    // whose onNegativeReview and onReview below do nothing with the star count.
    new FiveStarsDialog(this, "support@app.example")
      .setRateText("Tap a star to rate it on the Google Play.")
      .setTitle("Enjoying " + appName + "?")
      .setForceMode(false)
      .setUpperBound(2)
      .setNegativeReviewListener(this)
      .setReviewListener(this)
      .showAfter(10);
  }

  @Override
  public void onNegativeReview(int stars) {
  }

  @Override
  public void onReview(int stars) {
  }

  /**
   * On a big tablet the current cluster is selected again; with an unchanged cluster id
   * newClusterSelected only refreshes the tablet icons and welcome text, and with no current
   * cluster it returns at once.
   */
  @Override
  protected void onResume() {
    super.onResume();

    if (isBigTablet) {
      newClusterSelected(currentCluster);
    }

    // A share delivered through onNewIntent is shown here rather than in onNewIntent, after the
    // activity is resumed, and is cleared so it opens only once.
    if (shareUploadId != null) {
      attachSharePhotoCommentUploadFragment(shareUploadId, photosToShare);
      shareUploadId = null;
    }
  }

  /**
   * Upload progress and the selected cluster are saved only while a cluster is selected; the
   * draft, back-stack count and camera path are handled separately below.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (currentCluster != null) {
      outState.putSerializable(State.CURRENT_CLUSTER, currentCluster);
      outState.putInt(State.TOTAL_PHOTOS_TO_UPLOAD_SIZE, totalPhotosToUploadSize);
      outState.putBoolean(State.IS_UPLOAD_FINISHED, isUploadFinished);
      outState.putBoolean(State.ARE_COMMENTS_FINISHED, areCommentsFinished);
      outState.putSerializable(State.UPLOADING_PHOTO_IDS, (Serializable) photoIds);
    }

    if (newCluster != null) {
      outState.putSerializable(State.NEW_CLUSTER, newCluster);
    }

    // Written on every save; putString accepts a null cameraPath, which onCreate then restores as
    // null.
    outState.putInt(State.CHILD_FRAGMENT_MANAGER_PREVIOUS_BACK_STACK_COUNT, childFragmentManagerPreviousBackStackCount);
    outState.putString(State.CAMERA_PATH, cameraPath);

    navigationAnimationManager.onSaveStateBeforeRotate(outState);
  }

  /**
   * Only a successful camera capture is handled: the photo at cameraPath becomes a one-item
   * upload; other request codes or a cancelled capture are ignored.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    switch (resultCode) {
      case RESULT_OK:
        switch (requestCode) {
          case REQUEST_CODE_TAKE_PHOTO:
            if (cameraPath != null) {
              uploadCameraPhoto(cameraPath);
            }
            break;
        }
        break;
    }
  }

  /**
   * Handles the storage permission asked for in the StartCameraEvent handler: when every requested
   * permission is granted the camera starts, otherwise a toast explains why it cannot.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
    @NonNull String permissions[], @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case REQUEST_CAMERA_PERMISSION_CODE:
        Events.trackCameraProblem("onRequestPermissionsResult - REQUEST_CAMERA_PERMISSION_CODE");
        if (granted(grantResults)) {
          Events.trackCameraProblem("onRequestPermissionsResult - granted");
          // We can now safely use the API we requested access to
          startCameraActivity();
        } else {
          Events.trackCameraProblem("onRequestPermissionsResult - not granted");
          Toast.makeText(this, "We need access to memory to post photo from your camera", Toast.LENGTH_LONG).show();
        }
    }
  }

  /**
   * Handles two kinds of incoming intent: a share carrying an upload id and a photo set, which
   * onResume opens later, and a data string holding a user as JSON, which opens that user's
   * profile screen.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    Log.d("onNewIntent", intent.toString());
    if (intent.getExtras() != null) {
      // The SHARE_PHOTO_ID key gates the read, but the upload id comes from SHARE_UPLOAD_ID; the
      // photo set is cast straight to TreeSet.
      if (intent.getExtras().containsKey(SHARE_PHOTO_ID)) {
        shareUploadId = intent.getExtras().getString(SHARE_UPLOAD_ID);
        photosToShare = (TreeSet<PhotoInformation>) intent.getSerializableExtra(SHARE_PHOTO_ID);
      }
    }

    String dataString = intent.getDataString();
    if (dataString != null) {
      int index = dataString.indexOf(INTENT_DIVIDER);
      String userInfo = dataString.substring(index + INTENT_DIVIDER.length());
      JSONObject object = null;
      try {
        object = new JSONObject(userInfo);
        // All three keys must be present and non-null; otherwise no profile is opened. A
        // JSONException from malformed text is only printed.
        if (!object.isNull(AVATAR) && !object.isNull(NAME) && !object.isNull(USERID)) {
          Names names = new Names();
          names.setFullName(object.getString(NAME));
          AvatarUrl avatarUrl = new AvatarUrl();
          avatarUrl.setLarge(object.getString(AVATAR));
          ClusterUser user = new ClusterUser();
          user.setId(object.getString(USERID));
          user.setNames(names);
          user.setAvatarUrls(avatarUrl);
          // attachProfilePhotoFragment returns without opening anything while no cluster is
          // selected, so the profile only appears when the activity already has a current cluster.
          attachProfilePhotoFragment(user, true);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    super.onNewIntent(intent);
  }

  @NotNull
  @Override
  public NavigationAnimationManager getNavigationAnimationManager() {
    return navigationAnimationManager;
  }

  /**
   * Back handling in order: the navigation manager reacts first, phone action bars are refreshed,
   * an open post options menu is closed without popping anything, and otherwise the normal back
   * action runs after the detail toolbar is reset.
   */
  @Override
  public void onBackPressed() {
    navigationManager.onBackPressed();

    if (!isBigTablet) {
      updateClustersListActionbar();
      updateClusterDetailActionbar();
    }

    boolean postOptionsResumed = false;
    Fragment postOptionsFragment = fragmentManager.findFragmentByTag(FragmentTag.POST_OPTIONS);
    if (postOptionsFragment != null && postOptionsFragment.isResumed()) {
      postOptionsResumed = true;
    }

    // The post options screen is closed by event only when none of the screens it leads to is
    // open; if one of them is, the back press falls through and pops that screen instead.
    if (postOptionsResumed
      && fragmentManager.findFragmentByTag(FragmentTag.PROFILE_PHOTO) == null
      && fragmentManager.findFragmentByTag(FragmentTag.SELECT_PHOTOS) == null
      && fragmentManager.findFragmentByTag(FragmentTag.SELECT_VIDEO) == null
      && fragmentManager.findFragmentByTag(FragmentTag.POST_NOTE) == null
      && fragmentManager.findFragmentByTag(FragmentTag.POST_LOCATION) == null
      && fragmentManager.findFragmentByTag(FragmentTag.PHOTO_COMMENTS_UPLOAD) == null) {
      eventBus.post(new ClosePostOptionsEvent());
      return;
    }

    Fragment clusterDetailFragment = fragmentManager.findFragmentByTag(FragmentTag.CLUSTER_DETAIL);

    // When the detail screen is resumed and visible, its toolbar is hidden and the action bar
    // title is set to the current cluster's name before the back stack pops.
    if (clusterDetailFragment != null && clusterDetailFragment.isResumed() && clusterDetailFragment.isVisible()) {
      eventBus.post(new ChangeToolbarVisibilityEvent(false));
      getSupportActionBar().setTitle(currentCluster.getName());
    }

    super.onBackPressed();
  }

  /**
   * On small tablets the list and both detail screens are removed so a recreated activity builds
   * them again; then the bus, back-stack listener, pending tracking events and navigation managers
   * are released.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (resources.getBoolean(R.bool.isSmallTablet)) {
      removeFragment(FragmentTag.CLUSTER_DETAIL_BIG);
      removeFragment(FragmentTag.CLUSTER_DETAIL);
      removeFragment(FragmentTag.CLUSTERS);
    }

    eventBus.unregister(this);
    destroyOnBackStackChangeListener();
    ClusterApplication.getInstance().flushEvents();

    navigationAnimationManager.releaseActivity();
    navigationManager.releaseActivity();
  }

  /**
   * Returns the last fragment in the manager's list, or null when there are none or no manager
   * yet.
   */
  @Nullable
  @Override
  public Fragment getCurrentFragmentFromFragmentContainer() {
    L.i("getCurrentFragmentFromFragmentContainer", fragmentManager.getBackStackEntryCount());
    if (fragmentManager != null) {
      List<Fragment> fragments = fragmentManager.getFragments();
      if (fragments.size() == 0) {
        return null;
      }
      return fragments.get(fragments.size() - 1);
    } else {
      return null;
    }
  }

  @Subscribe
  public void onEvent(AttachCreateClusterTypeSelectedEvent createClusterTypeSelectedEvent) {
    attachCreateClusterNameFragment(createClusterTypeSelectedEvent.getType());
  }

  /**
   * Stores the chosen name on the draft and moves on to the add-members step of the create flow;
   * the draft must already exist.
   */
  @Subscribe
  public void onEvent(CreateClusterNameSelectedEvent createClusterNameSelectedEvent) {
    newCluster.setClusterName(createClusterNameSelectedEvent.getClusterName());
    attachCreateAddMembersFragment();
  }

  /**
   * In the create flow the invited contacts are stored (null when skipped), the cluster is created
   * or, if it already exists, only members are added, and the finished screen is shown at once
   * while the requests run. Outside the create flow a non-empty list is sent as members and the
   * add members screen is closed.
   */
  @Subscribe
  public void onEvent(ContactsInvitedEvent contactsInvitedEvent) {
    boolean isCreatingCluster = contactsInvitedEvent.isCreatingCluster();
    ArrayList<Contact> invitedContacts = contactsInvitedEvent.getInvitedContacts();

    if (isCreatingCluster) {
      boolean choseToSkip = contactsInvitedEvent.isChoseToSkip();
      if (choseToSkip) {
        newCluster.setInvitedContacts(null);
      } else {
        newCluster.setInvitedContacts(invitedContacts);
      }
      // A draft that already has a server id was created by an earlier pass through the flow, so
      // only the invitations are sent and no second cluster is created.
      if (newCluster.getCluster() != null && newCluster.getCluster().getId() != null) {
        addPendingMembersToCluster();
      } else {
        createCluster();
      }

      attachCreateClusterFinishedFragment();
    } else {
      if (invitedContacts != null && invitedContacts.size() > 0) {
        boolean isPending = contactsInvitedEvent.isArePendingMembers();
        addMembersToCluster(invitedContacts, contactsInvitedEvent.getInvitationMessage(), isPending);
        removeFragment(FragmentTag.ADD_MEMBERS);
      }
    }
  }

  @Subscribe
  public void onEvent(AttachProfileFragmentFromUserIdEvent attachProfileFragmentFromUserIdEvent) {
    attachProfileFragmentFromUserIdEvent.getUserId();
  }

  /**
   * A cluster member takes precedence over a plain user; if the event carries neither, nothing
   * opens.
   */
  @Subscribe
  public void onEvent(AttachProfilePhotoFragmentEvent attachProfilePhotoFragmentEvent) {
    ClusterMember clusterMember = attachProfilePhotoFragmentEvent.getClusterMember();
    ClusterUser clusterUser = attachProfilePhotoFragmentEvent.getClusterUser();
    boolean attachedDirectly = attachProfilePhotoFragmentEvent.isAttachedDirectly();

    if (clusterMember != null) {
      attachProfilePhotoFragment(clusterMember, attachedDirectly);
    } else if (clusterUser != null) {
      attachProfilePhotoFragment(clusterUser, attachedDirectly);
    }
  }

  @Subscribe
  public void onEvent(AttachPromoteDemoteMemberFragmentEvent attachPromoteDemoteMemberFragmentEvent) {
    attachPromoteDemoteMemberFragment(attachPromoteDemoteMemberFragmentEvent.getClusterMember());
  }

  @Subscribe
  public void onEvent(AttachCreateClusterChooseFragmentEvent attachCreateClusterChooseFragmentEvent) {
    // A fresh NewCluster starts each create flow, which begins with the choice of type.
    newCluster = new NewCluster();
    attachCreateClusterChooseTypeFragment(attachCreateClusterChooseFragmentEvent.isFirstCluster());
  }

  @Subscribe
  public void onEvent(AttachClusterMembersFragmentEvent attachClusterMembersFragmentEvent) {
    boolean attachedDirectly = attachClusterMembersFragmentEvent.isAttachedDirectly();
    attachClusterMembersFragment(attachedDirectly);
  }

  @Subscribe
  public void onEvent(AttachAddMembersFragmentEvent attachAddMembersFragmentEvent) {
    attachAddMembersFragment(attachAddMembersFragmentEvent.isAttachedDirectly());
  }

  @Subscribe
  public void onEvent(PhotosSelectedEvent photosSelectedEvent) {
    TreeSet<PhotoInformation> photos = photosSelectedEvent.getSelectedPhotos();
    uploadPhotos(photos);
  }

  @Subscribe
  public void onEvent(VideoSelectedEvent videoSelectedEvent) {
    uploadVideo(videoSelectedEvent.getVideoInformation());
  }

  @Subscribe
  public void onEvent(NotePostedEvent notePostedEvent) {
    postNote(notePostedEvent.getNote());
  }

  /**
   * The location screens are removed before postLocation runs its geocoder lookup and request.
   */
  @Subscribe
  public void onEvent(LocationPostedEvent event) {
    resetUploadingFlow();
    postLocation(event);
  }

  /**
   * The comments are written to the upload rows before the service is told the set is ready, so
   * the posted assets carry them; without an upload set id only the flow is reset.
   */
  @Subscribe
  public void onEvent(PhotoCommentsCompletedEvent photoCommentsCompletedEvent) {
    areCommentsFinished = true;
    String uploadSetId = photoCommentsCompletedEvent.getUploadSetId();
    List<String> photoCommentsList = photoCommentsCompletedEvent.getPhotoComments();

    if (uploadSetId != null) {
      new DatabaseHelper().updateAssetUploadsWithComments(uploadSetId, photoCommentsList);
      AssetUploadService.Companion.setReadyToPost(this, uploadSetId);
    }
    resetUploadingFlow();
  }

  @Subscribe
  public void onEvent(AttachChooseCoverPhotoFragmentEvent attachChooseCoverPhotoFragmentEvent) {
    attachChangeCoverPhotoFragment(attachChooseCoverPhotoFragmentEvent.isAttachedDirectly());
  }

  /**
   * Dispatches a FragmentName posted on the bus to its attach method; the four feed and map values
   * are accepted and ignored.
   */
  @Subscribe
  public void onEvent(ClustersActivity.FragmentName fragmentName) {
    switch (fragmentName) {
      case SETTINGS_FRAGMENT:
        attachSettingsFragment();
        break;
      case POST_OPTIONS_FRAGMENT:
        attachPostOptionsFragment();
        break;
      case SELECT_PHOTOS_FRAGMENT:
        // A null photo id opens the picker with nothing preselected.
        attachSelectPhotosFragment(null);
        break;
      case SELECT_VIDEO_FRAGMENT:
        attachSelectVideoFragment();
        break;
      case ADD_NOTE_FRAGMENT:
        attachPostNoteFragment();
        break;
      case JOIN_SPACE_FRAGMENT:
        attachJoinSpaceFragment();
        break;
      case NOTIFICATIONS_SETTINGS_FRAGMENT:
        attachNotificationsSettingsFragment();
        break;
      case SPACE_SETTINGS_FRAGMENT:
        attachSpaceSettingsFragment();
        break;
      case MY_PROFILE_PHOTO_FRAGMENT:
        attachMyProfileFragment();
        break;
      case INVITATION_LINK_FRAGMENT:
        attachInvitationLinkFragment();
        break;
      case POST_LOCATION_FRAGMENT:
        attachPostLocationFragment();
        break;
      case ACTIVITY_FEED_FRAGMENT:
        break;
      case PHOTOS_MAP_FRAGMENT:
        break;
      case PHOTO_FLUID_LAYOUT_FRAGMENT:
        break;
      case PHOTO_FEED_LAYOUT_FRAGMENT:
        break;
    }
  }

  @Subscribe
  public void onEvent(RemoveFragmentEvent removeFragmentEvent) {
    FragmentName fragmentName = removeFragmentEvent.getFragmentName();
    switch (fragmentName) {
      case POST_OPTIONS_FRAGMENT:
        removeFragment(FragmentTag.POST_OPTIONS);
        break;
    }
  }

  /**
   * Replaces the current cluster, its members and its permission settings together with the values
   * from the settings screen.
   */
  @Subscribe
  public void onEvent(ClusterSettingsUpdatedEvent clusterSettingsUpdatedEvent) {
    currentCluster = clusterSettingsUpdatedEvent.getCluster();
    currentClusterMembers = clusterSettingsUpdatedEvent.getClusterMembers();
    currentClusterPermissionSettings = clusterSettingsUpdatedEvent.getClusterPermissionSettings();
  }

  @Subscribe
  public void onEvent(SetupEmptyClusterDetailEvent event) {
    setupEmptyClusterDetail();
  }

  /**
   * The first cluster reported by the list only opens when none is selected yet; any later
   * selection goes through newClusterSelected.
   */
  @Subscribe
  public void onEvent(ClusterSelectedEvent clusterSelectedEvent) {
    if (clusterSelectedEvent.isFirst()) {
      firstClusterSelected(clusterSelectedEvent.getCluster());
    } else {
      newClusterSelected(clusterSelectedEvent.getCluster());
    }
  }

  /**
   * After the cover changes the detail screen reloads, the cover and space settings screens close,
   * and a toast confirms the change.
   */
  @Subscribe
  public void onEvent(ClusterCoverChangedEvent clusterCoverChangedEvent) {
    refreshClusterDetails(clusterCoverChangedEvent.getClusterId());
    resetChangeCoverPhotoFlow();
    Toast.makeText(this, resources.getString(R.string.updated_cluster_cover), Toast.LENGTH_SHORT).show();
  }

  @Subscribe
  public void onEvent(UpdateApplicationEvent updateApplicationEvent) {
    checkShouldPromptUpdate();
  }

  @Subscribe
  public void onEvent(ClusterDeletedEvent clusterDeletedEvent) {
    resetAfterClusterDeleted();
  }

  @Subscribe
  public void onEvent(InvalidateOptionsMenuEvent invalidateOptionsMenuEvent) {
    invalidateOptionsMenu();
  }

  /**
   * Skipping the invitation link closes it and opens the note screen for the current product
   * flavor.
   */
  @Subscribe
  public void onEvent(InvitationLinkSkippedEvent invitationLinkSkippedEvent) {
    removeFragment(FragmentTag.INVITATION_LINK);
    attachPostNoteFragment(ApplicationConstants.PRODUCT_FLAVOR);
  }

  /**
   * Request code 7 comes from the update prompt and opens the update; any other code, such as 1
   * from the create-failed dialog, clears the create-cluster screens.
   */
  @Subscribe
  public void onEvent(AcknowledgementClickedEvent acknowledgementClickedEvent) {
    if (acknowledgementClickedEvent.getRequestCode() == REQUEST_CODE_UPDATE_APP) {
      updateApp();
    } else {
      resetCreateClusterFlow();
    }
  }

  /**
   * Accepts a code entered in the dialog; on success the list refreshes after a toast, while a
   * failure is silent.
   */
  @Subscribe
  public void onEvent(AcceptInvitationCodeEvent acceptInvitationCodeEvent) {
    new AcceptInvitationCodeRequest(acceptInvitationCodeEvent.getInvitationCode()).post(new ApiRequest.ApiResponseListener() {
      @Override
      public void onSuccess(ApiResponse apiResponse) {
        Toast.makeText(ClustersActivity.this, "Successfully accepted invitation!", Toast.LENGTH_SHORT).show();
        refreshClustersList();
      }

      @Override
      public void onFailure(ApiResponse apiResponse) {
      }
    });
  }

  /**
   * SCREEN_ORIENTATION_LOCKED keeps the current orientation; unlocking hands rotation back to the
   * sensor.
   */
  @Subscribe
  public void onEvent(LockOrientationEvent lockOrientationEvent) {
    if (lockOrientationEvent.isShouldLock()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
  }

  @Subscribe
  public void onEvent(SendInvitationsEvent event) {
    switch (event.getAction()) {
      case INVITE_MORE_MEMBERS:
        attachAddMembersFragment(true);
        break;
      case ADD_MORE_PHOTOS:
        attachPostOptionsFragment();
        break;
    }
  }

  /**
   * The camera needs READ_EXTERNAL_STORAGE here: with it the capture starts at once, without it a
   * request is made and onRequestPermissionsResult starts the capture after a grant.
   */
  @Subscribe
  public void onEvent(StartCameraEvent event) {
    L.i("onEvent");
    Events.trackCameraProblem("onEvent");

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.READ_EXTERNAL_STORAGE)
      == PackageManager.PERMISSION_GRANTED) {
      Events.trackCameraProblem("onEvent - have permission, starting activity");
      startCameraActivity();
    } else {
      Events.trackCameraProblem("onEvent - have NO permission, asking for it");
      ActivityCompat.requestPermissions(this,
        new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
        REQUEST_CAMERA_PERMISSION_CODE);
    }
  }

  public FragmentManager getPrimaryFragmentManager() {
    return fragmentManager;
  }

  /**
   * Reuses a settings screen already in the manager; on non-big-tablet layouts the action bar
   * shows the up arrow while it is open.
   */
  private void attachSettingsFragment() {
    Fragment settingsFragment = fragmentManager.findFragmentByTag(FragmentTag.SETTINGS);
    if (settingsFragment == null) {
      settingsFragment = new SettingsFragment();
    }

    if (!isBigTablet && getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    attachChildFragment(getSlideUpFragmentTransaction(), settingsFragment, FragmentTag.SETTINGS);
  }

  private void attachJoinSpaceFragment() {
    Fragment joinSpaceFragment = fragmentManager.findFragmentByTag(FragmentTag.JOIN_SPACE);
    if (joinSpaceFragment == null) {
      joinSpaceFragment = new EnterInvitationCodeFragment();
    }
    attachChildFragment(getSlideLeftFragmentTransaction(), joinSpaceFragment, FragmentTag.JOIN_SPACE);
  }

  private void attachNotificationsSettingsFragment() {
    Fragment notificationsSettingsFragment = fragmentManager.findFragmentByTag(FragmentTag.NOTIFICATIONS);
    if (notificationsSettingsFragment == null) {
      notificationsSettingsFragment = new NotificationsSettingsFragment();
    }
    attachChildFragment(getSlideLeftFragmentTransaction(), notificationsSettingsFragment, FragmentTag.NOTIFICATIONS);
  }

  private void attachMyProfileFragment() {
    Fragment myProfileFragment = fragmentManager.findFragmentByTag(FragmentTag.MY_PROFILE);
    if (myProfileFragment == null) {
      myProfileFragment = new MyProfileFragment();
    }
    attachChildFragment(getSlideLeftFragmentTransaction(), myProfileFragment, FragmentTag.MY_PROFILE);
  }

  /**
   * Places a screen in childFragmentContainer with replace: a null transaction gets a plain one
   * with no animation, and when added to the back stack the entry name is the tag. Commit errors,
   * such as a commit after state was saved, are reported as a tracking event and not rethrown, so
   * the screen simply does not appear.
   */
  private void attachChildFragment(FragmentTransaction transaction, Fragment fragment, String fragmentTag, boolean shouldAddToBackStack) {

    if (transaction == null) {
      transaction = fragmentManager.beginTransaction();
    }

    if (shouldAddToBackStack) {
      transaction.addToBackStack(fragmentTag);
    }

    try {
      transaction
        .replace(childFragmentContainer, fragment, fragmentTag)
        .commit();
    } catch (Exception e) {
      HashMap<String, String> properties = new HashMap<>();
      properties.put("fragmentTag", fragmentTag);
      properties.put("fragmentName", fragmentTag);
      properties.put("exception", e.getMessage());
      ClusterApplication.getInstance().trackEvent("AttachChildFragmentException", properties);
    }
  }

  private void attachChildFragment(FragmentTransaction transaction, Fragment fragment, String fragmentTag) {
    attachChildFragment(transaction, fragment, fragmentTag, true);
  }

  /**
   * Same as attachChildFragment but targets mainChildFragmentContainer, the container for screens
   * tied to the current cluster; errors are tracked under the same event name.
   */
  private void attachMainChildFragment(FragmentTransaction transaction, Fragment fragment, String fragmentTag, boolean shouldAddToBackStack) {

    if (transaction == null) {
      transaction = fragmentManager.beginTransaction();
    }

    if (shouldAddToBackStack) {
      transaction.addToBackStack(fragmentTag);
    }

    try {
      transaction
        .replace(mainChildFragmentContainer, fragment, fragmentTag)
        .commit();
    } catch (Exception e) {
      HashMap<String, String> properties = new HashMap<>();
      properties.put("fragmentTag", fragmentTag);
      properties.put("fragmentName", fragmentTag);
      properties.put("exception", e.getMessage());
      ClusterApplication.getInstance().trackEvent("AttachChildFragmentException", properties);
    }
  }

  private void attachMainChildFragment(FragmentTransaction transaction, Fragment fragment, String fragmentTag) {
    attachMainChildFragment(transaction, fragment, fragmentTag, true);
  }

  /**
   * Needs a selected cluster; a new instance gets the cluster and its permission settings, while
   * an existing one keeps what it was built with.
   */
  private void attachSpaceSettingsFragment() {
    if (currentCluster == null) {
      return;
    }

    Fragment spaceSettingsFragment = fragmentManager.findFragmentByTag(FragmentTag.SPACE_SETTINGS);
    if (spaceSettingsFragment == null) {
      spaceSettingsFragment = SpaceSettingsFragment.newInstance(currentCluster, currentClusterPermissionSettings);
    }
    attachMainChildFragment(getSlideUpFragmentTransaction(), spaceSettingsFragment, FragmentTag.SPACE_SETTINGS);
  }

  /**
   * The post options screen has no enter animation and fades out on exit and pop; on
   * non-big-tablet layouts a NavigationHideEvent is posted before it appears.
   */
  private void attachPostOptionsFragment() {
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.setCustomAnimations(
      0,
      R.anim.fade_out,
      0,
      R.anim.fade_out
    );
    Fragment postOptionsFragment = fragmentManager.findFragmentByTag(FragmentTag.POST_OPTIONS);
    if (postOptionsFragment == null) {
      postOptionsFragment = PostOptionsFragment.newInstance(currentClusterMembers);
    }

    if (!isBigTablet) {
      EventBus.getDefault().post(new NavigationHideEvent(true));
    }

    attachMainChildFragment(transaction, postOptionsFragment, FragmentTag.POST_OPTIONS);
  }

  private void attachPostLocationFragment() {
    if (currentCluster == null) {
      return;
    }

    Fragment postLocationFragment = fragmentManager.findFragmentByTag(FragmentTag.POST_LOCATION);
    if (postLocationFragment == null) {
      postLocationFragment = PostLocationFragment.newInstance(currentCluster.getName());
    }
    attachMainChildFragment(getSlideLeftFragmentTransaction(), postLocationFragment, FragmentTag.POST_LOCATION);
  }

  private void attachSelectPhotosFragment(String photoId) {
    if (currentCluster == null) {
      return;
    }

    Fragment selectPhotosFragment = fragmentManager.findFragmentByTag(FragmentTag.SELECT_PHOTOS);
    if (selectPhotosFragment == null) {
      selectPhotosFragment = SelectClusteredPhotosFragment.newInstance(photoId, false);
    }
    attachMainChildFragment(getSlideLeftFragmentTransaction(), selectPhotosFragment, FragmentTag.SELECT_PHOTOS);
  }

  private void attachSelectVideoFragment() {
    if (currentCluster == null) {
      return;
    }

    Fragment selectVideoFragment = fragmentManager.findFragmentByTag(FragmentTag.SELECT_VIDEO);
    if (selectVideoFragment == null) {
      selectVideoFragment = SelectVideoFragment.newInstance(currentCluster.getId());
    }
    attachMainChildFragment(getSlideLeftFragmentTransaction(), selectVideoFragment, FragmentTag.SELECT_VIDEO);
  }

  private void attachPostNoteFragment() {
    if (currentCluster == null) {
      return;
    }

    Fragment postNoteFragment = fragmentManager.findFragmentByTag(FragmentTag.POST_NOTE);
    if (postNoteFragment == null) {
      postNoteFragment = new PostNoteFragment();
    }
    attachMainChildFragment(getSlideLeftFragmentTransaction(), postNoteFragment, FragmentTag.POST_NOTE);
  }

  /**
   * Variant of the note screen used after skipping the invitation link and after creating a
   * cluster; it passes the cluster name and flavor and hides the toolbar and navigation bar on
   * non-big-tablet layouts.
   */
  private void attachPostNoteFragment(ClusterApplication.PRODUCT_FLAVOR flavor) {
    if (currentCluster == null) {
      return;
    }

    Fragment postNoteFragment = fragmentManager.findFragmentByTag(FragmentTag.POST_NOTE);
    if (postNoteFragment == null) {
      postNoteFragment = PostNoteFragment.newInstance(currentCluster.getName(), flavor);
    }

    if (!isBigTablet) {
      navigationAnimationManager.hideToolbarAndNavigationBar();
    }

    attachMainChildFragment(getSlideLeftFragmentTransaction(), postNoteFragment, FragmentTag.POST_NOTE);
  }

  /**
   * Three overloads build the comments screen for photos, a video or a location; each reuses an
   * existing instance tagged PHOTO_COMMENTS_UPLOAD.
   */
  private void attachPhotoCommentUploadFragment(String uploadSetId, TreeSet<PhotoInformation> photos) {
    Fragment photoCommentsFragment = fragmentManager.findFragmentByTag(FragmentTag.PHOTO_COMMENTS_UPLOAD);
    if (photoCommentsFragment == null) {
      photoCommentsFragment = AssetFileCommentsFragment.createAssetFileCommentsFragmentForPhoto(uploadSetId, photos);
    }
    attachMainChildFragment(getSlideLeftFragmentTransaction(), photoCommentsFragment, FragmentTag.PHOTO_COMMENTS_UPLOAD);
  }

  /**
   * For shares the comments screen replaces the whole fragment_container, under the CLUSTERS tag
   * and without a back-stack entry, so attachClustersFragment will then find a fragment with that
   * tag.
   */
  private void attachSharePhotoCommentUploadFragment(String uploadSetId, TreeSet<PhotoInformation> photos) {
    Fragment photoCommentsFragment = fragmentManager.findFragmentByTag(FragmentTag.PHOTO_COMMENTS_UPLOAD);
    if (photoCommentsFragment == null) {
      photoCommentsFragment = AssetFileCommentsFragment.createAssetFileCommentsFragmentForPhoto(uploadSetId, photos);
    }
    fragmentManager
      .beginTransaction()
      .replace(R.id.fragment_container, photoCommentsFragment, FragmentTag.CLUSTERS)
      .commit();
  }

  private void attachPhotoCommentUploadFragment(String uploadSetId, VideoInformation videoInformation) {
    Fragment photoCommentsFragment = fragmentManager.findFragmentByTag(FragmentTag.PHOTO_COMMENTS_UPLOAD);
    if (photoCommentsFragment == null) {
      photoCommentsFragment = AssetFileCommentsFragment.createAssetFileCommentsFragmentForVideo(uploadSetId, videoInformation);
    }
    attachMainChildFragment(getSlideLeftFragmentTransaction(), photoCommentsFragment, FragmentTag.PHOTO_COMMENTS_UPLOAD);
  }

  private void attachPhotoCommentUploadFragment(String uploadSetId, LocationPostedEvent locationPostedEvent) {
    Fragment photoCommentsFragment = fragmentManager.findFragmentByTag(FragmentTag.PHOTO_COMMENTS_UPLOAD);
    if (photoCommentsFragment == null) {
      photoCommentsFragment = AssetFileCommentsFragment.newInstance(uploadSetId, locationPostedEvent);
    }
    attachMainChildFragment(getSlideLeftFragmentTransaction(), photoCommentsFragment, FragmentTag.PHOTO_COMMENTS_UPLOAD);
  }

  /**
   * isModal picks the transition: slide up for a direct open, slide left when reached from another
   * screen.
   */
  private void attachAddMembersFragment(boolean isModal) {
    if (currentCluster == null) {
      return;
    }

    Fragment addMembersFragment = fragmentManager.findFragmentByTag(FragmentTag.ADD_MEMBERS);
    if (addMembersFragment == null) {
      addMembersFragment = AddMembersFragment.newInstance(
        currentCluster.getName(),
        currentCluster.getPhotosCount(),
        currentClusterMembers,
        isModal);
    }
    FragmentTransaction transaction = isModal ?
      getSlideUpFragmentTransaction() :
      getSlideLeftFragmentTransaction();
    attachMainChildFragment(transaction, addMembersFragment, FragmentTag.ADD_MEMBERS);

    HashMap<String, String> properties = new HashMap<>();
    ClusterApplication.getInstance().trackEvent("Add Members to Cluster Started", properties);
  }

  private void attachClusterMembersFragment(boolean isModal) {
    if (currentCluster == null) {
      return;
    }

    Fragment clusterMembersFragment = fragmentManager.findFragmentByTag(FragmentTag.CLUSTER_MEMBERS);

    if (clusterMembersFragment == null) {
      clusterMembersFragment = ClusterMembersFragment.newInstance(currentCluster.getId(), currentClusterMembers, isModal);
    }
    FragmentTransaction transaction = isModal ?
      getSlideUpFragmentTransaction() :
      getSlideLeftFragmentTransaction();
    attachMainChildFragment(transaction, clusterMembersFragment, FragmentTag.CLUSTER_MEMBERS);
  }

  private void attachChangeCoverPhotoFragment(boolean isModal) {
    if (currentCluster == null) {
      return;
    }

    Fragment changeCoverPhotoFragment = fragmentManager.findFragmentByTag(FragmentTag.CHANGE_COVER_PHOTO);
    if (changeCoverPhotoFragment == null) {
      changeCoverPhotoFragment = ChangeCoverPhotoFragment.newInstance(currentCluster.getId(), isModal);
    }
    FragmentTransaction transaction = isModal ?
      getSlideUpFragmentTransaction() :
      getSlideLeftFragmentTransaction();
    attachMainChildFragment(transaction, changeCoverPhotoFragment, FragmentTag.CHANGE_COVER_PHOTO);
  }

  private void attachInvitationLinkFragment() {
    attachInvitationLinkFragment(false);
  }

  private void attachInvitationLinkFragment(boolean isModal) {
    if (currentCluster == null) {
      return;
    }

    Fragment invitationLinkFragment = fragmentManager.findFragmentByTag(FragmentTag.INVITATION_LINK);
    if (invitationLinkFragment == null) {
      invitationLinkFragment = InvitationLinkFragment.newInstance(currentCluster.getInvitationCodeId(), currentCluster.getName(), isModal);
    }

    attachMainChildFragment(getSlideLeftFragmentTransaction(), invitationLinkFragment, FragmentTag.INVITATION_LINK);
  }

  private void attachProfilePhotoFragment(ClusterMember clusterMember, boolean attachedDirectly) {
    if (currentCluster == null) {
      return;
    }

    Fragment profilePhotoFragment = fragmentManager.findFragmentByTag(FragmentTag.PROFILE_PHOTO);
    if (profilePhotoFragment == null) {
      profilePhotoFragment = ProfilePhotoFragment.newInstance(clusterMember, currentCluster.getId(), attachedDirectly);
    }

    FragmentTransaction transaction = attachedDirectly ?
      getSlideUpFragmentTransaction() :
      getSlideLeftFragmentTransaction();
    attachMainChildFragment(transaction, profilePhotoFragment, FragmentTag.PROFILE_PHOTO);
  }

  private void attachProfilePhotoFragment(ClusterUser clusterUser, boolean attachedDirectly) {
    if (currentCluster == null) {
      return;
    }

    Fragment profilePhotoFragment = fragmentManager.findFragmentByTag(FragmentTag.PROFILE_PHOTO);
    if (profilePhotoFragment == null) {
      profilePhotoFragment = ProfilePhotoFragment.newInstance(clusterUser, currentCluster.getId(), attachedDirectly);
    }

    FragmentTransaction transaction = attachedDirectly ?
      getSlideUpFragmentTransaction() :
      getSlideLeftFragmentTransaction();
    attachMainChildFragment(transaction, profilePhotoFragment, FragmentTag.PROFILE_PHOTO);
  }

  private void attachPromoteDemoteMemberFragment(ClusterMember clusterMember) {
    if (currentCluster == null) {
      return;
    }

    Fragment promoteDemoteMemberFragment = fragmentManager.findFragmentByTag(FragmentTag.PROMOTE_DEMOTE_MEMBER);
    if (promoteDemoteMemberFragment == null) {
      promoteDemoteMemberFragment = PromoteDemoteMemberFragment.newInstance(currentCluster.getId(), clusterMember);
    }
    attachMainChildFragment(getSlideLeftFragmentTransaction(), promoteDemoteMemberFragment, FragmentTag.PROMOTE_DEMOTE_MEMBER);
  }

  private void attachClustersFragment() {
    if (fragmentManager.findFragmentByTag(FragmentTag.CLUSTERS) == null) {
      ClustersFragment clustersFragment = new ClustersFragment();
      fragmentManager.beginTransaction().replace(R.id.fragment_container, clustersFragment, FragmentTag.CLUSTERS).commit();
    }
  }

  private void refreshClustersList() {
    eventBus.post(new RefreshClustersListEvent());
  }

  /**
   * On a big tablet the tablet bar and welcome text are updated and the detail screen is only
   * replaced when a different cluster id is chosen; on other layouts attachClusterDetailFragment
   * decides whether to replace it.
   */
  private void newClusterSelected(Cluster selectedCluster) {
    if (selectedCluster == null) {
      return;
    }

    if (isBigTablet) {
      setupNonEmptyClusterDetail();
      if (currentCluster == null || !selectedCluster.getId().equals(currentCluster.getId())) {
        attachClusterDetailFragment(selectedCluster);
      }
      return;
    } else {
      attachClusterDetailFragment(selectedCluster);
    }
  }

  /**
   * Ignored when a cluster is already selected, so the list's first item does not replace the
   * user's current choice.
   */
  private void firstClusterSelected(Cluster selectedCluster) {
    if (selectedCluster == null || currentCluster != null) {
      return;
    }

    if (isBigTablet) {
      setupNonEmptyClusterDetail();
    }

    attachClusterDetailFragment(selectedCluster);
  }

  /**
   * Shows the detail screen for a cluster and makes it current. A cluster with non-null unread
   * kinds is flagged as new, and a cover URL is passed only when a banner photo id is set and
   * banner images exist. On a big tablet the detail goes into the side container without a
   * back-stack entry; elsewhere it replaces the list in fragment_container and is added to the
   * back stack.
   */
  private void attachClusterDetailFragment(Cluster selectedCluster) {
    if (selectedCluster == null) {
      return;
    }

    boolean isNewClusterSelected = selectedCluster.getUnreadKinds() != null;

    String coverUrl = null;
    if (selectedCluster.getBannerPhotoId() != null && !selectedCluster.getBannerPhotoId().isEmpty()) {
      if (selectedCluster.getBannerImages() != null) {
        coverUrl = selectedCluster.getBannerImages().getBanner();
      }
    }

    FragmentTransaction transaction = fragmentManager.beginTransaction();
    if (isBigTablet) {
      Fragment clusterDetailFragment = null;

      if (fragmentManager.findFragmentByTag(FragmentTag.CLUSTER_DETAIL) != null) {
        removeFragment(FragmentTag.CLUSTER_DETAIL);
      }

      // A new tablet detail is built only when none exists or the selected id differs from the
      // current one; reselecting the same cluster keeps the existing screen.
      if (fragmentManager.findFragmentByTag(FragmentTag.CLUSTER_DETAIL_BIG) == null || (currentCluster != null && !currentCluster.getId().equals(selectedCluster.getId()))) {
        clusterDetailFragment = ClusterDetailFragment.newInstance(
          selectedCluster.getId(),
          true,
          coverUrl,
          isNewClusterSelected
        );
        try {
          transaction
            .replace(R.id.cluster_detail_container, clusterDetailFragment, FragmentTag.CLUSTER_DETAIL_BIG)
            .commit();
        } catch (Exception e) {
          HashMap<String, String> properties = new HashMap<>();
          properties.put("exception", e.getMessage());
          properties.put("container", "cluster_detail_container");
          ClusterApplication.getInstance().trackEvent("AttachClusterDetailFragmentException", properties);
        }
      }
    } else {
      Fragment clusterDetailFragment = null;

      if (fragmentManager.findFragmentByTag(FragmentTag.CLUSTER_DETAIL_BIG) != null) {
        removeFragment(FragmentTag.CLUSTER_DETAIL_BIG);
      }

      // Same rule on phones: a detail for the same cluster id is kept, and a different id replaces
      // it with the count and name fields taken from the selected cluster.
      if (fragmentManager.findFragmentByTag(FragmentTag.CLUSTER_DETAIL) == null || (currentCluster != null && !currentCluster.getId().equals(selectedCluster.getId()))) {
        clusterDetailFragment = ClusterDetailFragment.newInstance(
          selectedCluster.getId(),
          selectedCluster.getUserId(),
          true,
          coverUrl,
          isNewClusterSelected,
          selectedCluster.getName(),
          selectedCluster.getMembersCount(),
          selectedCluster.getPhotosCount()
        );
        transaction.addToBackStack(FragmentTag.CLUSTER_DETAIL);
        try {
          transaction
            .replace(R.id.fragment_container, clusterDetailFragment, FragmentTag.CLUSTER_DETAIL)
            .commit();

        } catch (Exception e) {
          HashMap<String, String> properties = new HashMap<>();
          properties.put("exception", e.getMessage());
          properties.put("container", "fragment_container");
          ClusterApplication.getInstance().trackEvent("AttachClusterDetailFragmentException", properties);
        }
      }
    }

    // Runs whether or not a screen was replaced: the draft is dropped and the selected cluster
    // becomes current.
    newCluster = null;
    currentCluster = selectedCluster;
  }

  /**
   * Opens a detail screen from only a cluster id, always flagged as new and without a cover; it
   * does not change currentCluster.
   */
  private void attachClusterDetailFragmentWithId(String clusterId) {
    FragmentTransaction transaction = fragmentManager.beginTransaction();

    ClusterDetailFragment clusterDetailFragment = ClusterDetailFragment.newInstance(
      clusterId,
      true,
      null,
      true
    );
    if (isBigTablet) {
      try {
        transaction
          .replace(R.id.cluster_detail_container, clusterDetailFragment, FragmentTag.CLUSTER_DETAIL)
          .commit();
      } catch (Exception e) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("exception", e.getMessage());
        properties.put("container", "cluster_detail_container");
        ClusterApplication.getInstance().trackEvent("AttachClusterDetailFragmentIdException", properties);
      }
    } else {
      // On phones it is skipped when a detail screen already exists, except on a small tablet in
      // portrait where it is always replaced.
      if (fragmentManager.findFragmentByTag(FragmentTag.CLUSTER_DETAIL) == null || isSmallTabletPortrait) {
        transaction.setCustomAnimations(
          R.anim.fade_in,
          R.anim.fade_out,
          R.anim.fade_in,
          R.anim.fade_out
        );

        transaction.addToBackStack(FragmentTag.CLUSTER_DETAIL);

        try {
          transaction
            .replace(R.id.fragment_container, clusterDetailFragment, FragmentTag.CLUSTER_DETAIL)
            .commit();
        } catch (Exception e) {
          HashMap<String, String> properties = new HashMap<>();
          properties.put("exception", e.getMessage());
          properties.put("container", "fragment_container");
          ClusterApplication.getInstance().trackEvent("AttachClusterDetailFragmentIdException", properties);
        }
      }
    }
  }

  private void refreshClusterDetails(String clusterId) {
    eventBus.post(new RefreshClusterDetailsEvent(clusterId));
  }

  private void refreshClusterPhotos(String clusterId) {
    eventBus.post(new RefreshClusterPhotosEvent(clusterId));
  }

  /**
   * Worked example: three selected photos give a count of 3, which is tracked; the set is stored
   * for the current cluster, the comments screen opens for the returned upload id and the upload
   * starts. A null or empty set is only tracked. A selected cluster is required.
   */
  private void uploadPhotos(TreeSet<PhotoInformation> photos) {
    totalPhotosToUploadSize = photos == null ? 0 : photos.size();

    HashMap<String, String> properties = new HashMap<>();
    properties.put("Count", Integer.toString(totalPhotosToUploadSize));
    ClusterApplication.getInstance().trackEvent("Add More Photos Finished", properties);

    if (totalPhotosToUploadSize > 0) {
      DatabaseHelper databaseHelper = new DatabaseHelper();
      String uploadId = databaseHelper.insertLibraryPhotos(currentCluster.getId(), photos);
      attachPhotoCommentUploadFragment(uploadId, photos);
      startUploadServiceUploadingSet(uploadId);
    }
  }

  private void startUploadServiceUploadingSet(String uploadId) {
    AssetUploadService.Companion.startUpload(this, uploadId);
  }

  /**
   * Stores the video as an upload set for the current cluster, opens its comments screen and
   * starts the upload; a selected cluster is required.
   */
  private void uploadVideo(VideoInformation videoInformation) {
    DatabaseHelper databaseHelper = new DatabaseHelper();
    String uploadId = databaseHelper.insertVideo(currentCluster.getId(), videoInformation);
    attachPhotoCommentUploadFragment(uploadId, videoInformation);
    startUploadServiceUploadingSet(uploadId);
  }

  private void resetPostNoteFlow() {
    removeFragment(FragmentTag.POST_NOTE);
    removeFragment(FragmentTag.POST_OPTIONS);

    if (!isBigTablet) {
      updateClusterDetailActionbar();
    }
  }

  /**
   * The cluster id is captured before the note screens close, and the detail and photo lists
   * refresh only after the server accepts the note.
   */
  private void postNote(String note) {
    if (currentCluster == null) {
      return;
    }

    final String clusterId = currentCluster.getId();
    resetPostNoteFlow();
    new PostNoteRequest(clusterId, note).post(new ApiRequest.ApiResponseListener() {
      @Override
      public void onSuccess(ApiResponse apiResponse) {
        refreshClusterDetails(clusterId);
        refreshClusterPhotos(clusterId);
      }

      @Override
      public void onFailure(ApiResponse apiResponse) {
        Toast.makeText(ClustersActivity.this, "Unable to post note. Please try again.", Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Names the location from a reverse geocoder lookup of at most five addresses: with two or more
   * results the second one's feature name is used, with one result the first, and with none or an
   * IOException the name stays "-". Then it posts the name, coordinates and accuracy for the
   * current cluster.
   */
  private void postLocation(LocationPostedEvent event) {
    LatLng latLng = event.getLatLng();
    double latitude = latLng.latitude;
    double longitude = latLng.longitude;
    Geocoder geoCoder = new Geocoder(this);
    List<Address> matches = null;
    String name = "-";
    try {
      matches = geoCoder.getFromLocation(latitude, longitude, 5);
      if (matches != null && matches.size() > 0) {
        if (matches.size() > 1) {
          name = matches.get(1).getFeatureName();
        } else {
          name = matches.get(0).getFeatureName();
        }
      }
    } catch (IOException ignored) {
    }

    final String clusterId = currentCluster.getId();

    PostLocationRequest postLocationRequest = new PostLocationRequest(clusterId, name, new LatLng(latitude, longitude), event.getAccuracy());
    postLocationRequest.post(new ApiRequest.ApiResponseListener() {
      @Override
      public void onSuccess(ApiResponse apiResponse) {
        refreshClusterDetails(clusterId);
        refreshClusterPhotos(clusterId);
      }

      @Override
      public void onFailure(ApiResponse apiResponse) {
        Toast.makeText(ClustersActivity.this.getApplicationContext(), "We had trouble posting your location. Please try again.", Toast.LENGTH_SHORT).show();
      }
    });
  }

  @Subscribe
  public void onEvent(ClusterAssetPostCompletedEvent clusterAssetPostCompletedEvent) {
    refreshClusterDetails(clusterAssetPostCompletedEvent.getClusterId());
    refreshClusterPhotos(clusterAssetPostCompletedEvent.getClusterId());
  }

  private void updateClusterDetailActionbar() {
    eventBus.post(new UpdateClusterDetailActionbarEvent());
  }

  private void updateClustersListActionbar() {
    eventBus.post(new UpdateClustersListActionbarEvent());
  }

  /**
   * Used for invitation codes found in preferences at startup; the list refreshes whether the
   * server accepts the code or not.
   */
  private void addUserToCluster(String invitationCode) {
    AcceptInvitationCodeRequest acceptInvitationCodeRequest = new AcceptInvitationCodeRequest(invitationCode);
    acceptInvitationCodeRequest.post(new ApiRequest.ApiResponseListener() {
      @Override
      public void onSuccess(ApiResponse apiResponse) {
        refreshClustersList();
      }

      @Override
      public void onFailure(ApiResponse apiResponse) {
        refreshClustersList();
      }
    });
  }

  /**
   * Sends invitations for the current cluster with the given message and pending flag; the contact
   * count is captured before the request for the success tracking event.
   */
  private void addMembersToCluster(ArrayList<Contact> contacts, String invitationMessage, boolean isPending) {
    if (currentCluster == null) {
      return;
    }

    final String clusterId = currentCluster.getId();
    final int countContacts = contacts.size();
    new AddMembersToClusterRequest(clusterId, contacts, invitationMessage, isPending).post(new ApiRequest.ApiResponseListener() {
      @Override
      public void onSuccess(ApiResponse apiResponse) {
        refreshClusterDetails(clusterId);
        Toast.makeText(ClustersActivity.this, "Added members to the space", Toast.LENGTH_SHORT).show();

        HashMap<String, String> properties = new HashMap<>();
        properties.put("Outcome", "Success");
        properties.put("Count", Integer.toString(countContacts));
        ClusterApplication.getInstance().trackEvent("Add Members to Cluster Finished", properties);
      }

      @Override
      public void onFailure(ApiResponse apiResponse) {
        Toast.makeText(ClustersActivity.this, "Sorry! We ran into an issue adding members. Please try again.", Toast.LENGTH_SHORT).show();

        HashMap<String, String> properties = new HashMap<>();
        properties.put("Outcome", "Cluster API Failure");
        ClusterApplication.getInstance().trackEvent("Add Members to Cluster Finished", properties);
      }
    });
  }

  /**
   * Second stage of creation, after the cluster exists: with no invited contacts it goes straight
   * to finalizing, otherwise it finalizes only after the server adds them. On failure the add
   * members step opens again, and the next contacts event adds members without creating the
   * cluster again.
   */
  private void addPendingMembersToCluster() {
    if (newCluster == null || newCluster.getCluster() == null) {
      return;
    }

    if (newCluster.getInvitedContacts() == null) {
      finalizeCreateClusterFlow();
    } else {
      new AddMembersToClusterRequest(newCluster.getCluster().getId(), newCluster.getInvitedContacts()).post(new ApiRequest.ApiResponseListener() {
        @Override
        public void onSuccess(ApiResponse apiResponse) {
          int countContacts = newCluster.getInvitedContacts().size();

          HashMap<String, String> properties = new HashMap<>();
          properties.put("Outcome", "Success");
          properties.put("Count", Integer.toString(countContacts));
          ClusterApplication.getInstance().trackEvent("Add Pending Members to Cluster Finished", properties);

          finalizeCreateClusterFlow();
        }

        @Override
        public void onFailure(ApiResponse apiResponse) {
          Toast.makeText(ClustersActivity.this, "Sorry! We ran into an issue adding members. Please try again.", Toast.LENGTH_SHORT).show();

          attachCreateAddMembersFragment();

          HashMap<String, String> properties = new HashMap<>();
          properties.put("Outcome", "Cluster API Failure");
          ClusterApplication.getInstance().trackEvent("Add Pending Members to Cluster Finished", properties);
        }
      });
    }
  }

  /**
   * Sends the push token only when it is non-empty and the stored flag shows it was not sent; the
   * flag is set only after a successful request, so a failed send is retried on the next onCreate.
   */
  private void checkFCMSent() {
    String fcmToken = FirebaseInstanceId.getInstance().getToken();
    if (!TextUtils.isEmpty(fcmToken)) {
      boolean fcmSent = prefs.getFcmSent();
      if (!fcmSent) {
        sendFCM(fcmToken);
      }
    }
  }

  private void sendFCM(String fcmToken) {
    new RegisterPushNotificationsRequest(fcmToken).post(new ApiRequest.ApiResponseListener() {
      @Override
      public void onSuccess(ApiResponse apiResponse) {
        prefs.setFcmSent(true);
      }

      @Override
      public void onFailure(ApiResponse apiResponse) {

      }
    });
  }

  /**
   * Order matters: the create screens are cleared, the list refreshes, then the new cluster is
   * selected while newCluster still holds it; attachClusterDetailFragment makes it current and
   * clears the draft, so the note screen opens for the new cluster.
   */
  private void finalizeCreateClusterFlow() {
    resetCreateClusterFlow();
    refreshClustersList();
    newClusterSelected(newCluster.getCluster());
    attachPostNoteFragment(ApplicationConstants.PRODUCT_FLAVOR);
  }

  /**
   * The finished screen was added without a back-stack entry, so it is removed without popping;
   * the other three pop one entry each.
   */
  private void resetCreateClusterFlow() {
    removeFragment(FragmentTag.CREATE_CLUSTER_FINISHED, false);
    removeFragment(FragmentTag.ADD_MEMBERS);
    removeFragment(FragmentTag.CREATE_CLUSTER_NAME);
    removeFragment(FragmentTag.CREATE_CLUSTER_CHOOSE_TYPE);
  }

  /**
   * Clears upload progress and closes every screen of the posting flow, then updates the detail
   * action bar 100 ms later on non-big-tablet layouts, after the removals have been committed.
   */
  private void resetUploadingFlow() {
    isUploadFinished = false;
    areCommentsFinished = false;
    totalPhotosToUploadSize = 0;
    if (photoIds != null) {
      photoIds.clear();
    }
    removeFragment(FragmentTag.PHOTO_COMMENTS_UPLOAD);
    removeFragment(FragmentTag.SELECT_PHOTOS);
    removeFragment(FragmentTag.SELECT_VIDEO);
    removeFragment(FragmentTag.POST_LOCATION);
    removeFragment(FragmentTag.POST_OPTIONS);

    if (!isBigTablet) {
      Handler handler = new Handler();
      handler.postDelayed(updateActionbarRunnable, 100);
    }
  }

  Runnable updateActionbarRunnable = () -> updateClusterDetailActionbar();

  private void resetChangeCoverPhotoFlow() {
    removeFragment(FragmentTag.CHANGE_COVER_PHOTO);
    removeFragment(FragmentTag.SPACE_SETTINGS);
  }

  /**
   * Closes the settings and both detail screens of the deleted cluster and reloads the list;
   * currentCluster is left as it was.
   */
  private void resetAfterClusterDeleted() {
    removeFragment(FragmentTag.SPACE_SETTINGS);
    removeFragment(FragmentTag.CLUSTER_DETAIL);
    removeFragment(FragmentTag.CLUSTER_DETAIL_BIG);
    refreshClustersList();
  }

  private void removeFragment(String fragmentTag) {
    removeFragment(fragmentTag, true);
  }

  /**
   * Removes the tagged fragment if present and, when asked, pops the topmost back-stack entry,
   * whichever it is; then it posts whether the action bar is hidden. Errors are tracked rather
   * than thrown.
   */
  private void removeFragment(String fragmentTag, boolean shouldPopStack) {
    Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);

    if (fragment != null) {
      try {
        fragmentManager
          .beginTransaction()
          .remove(fragment)
          .commit();

        if (shouldPopStack) {
          fragmentManager.popBackStack();
        }

        EventBus.getDefault().post(new NavigationHideEvent(!getSupportActionBar().isShowing()));
      } catch (Exception e) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("fragmentTag", fragmentTag);
        properties.put("fragmentName", fragmentTag);
        properties.put("exception", e.getMessage());
        ClusterApplication.getInstance().trackEvent("RemoveFragmentException", properties);
      }
    }
  }

  /**
   * Creates the drafted cluster on the server; on success the returned cluster is stored in the
   * draft before members are added, and on failure an acknowledgement dialog with request code 1
   * is shown.
   */
  private void createCluster() {
    new CreateClusterRequest(newCluster.getClusterName()).post(new ApiRequest.ApiResponseListener() {
      @Override
      public void onSuccess(ApiResponse apiResponse) {
        CreateClusterResponse createClusterResponse = (CreateClusterResponse) apiResponse.getDeserializedResult();
        newCluster.setCluster(createClusterResponse.getCluster());
        addPendingMembersToCluster();

        HashMap<String, String> properties = new HashMap<>();
        properties.put("Outcome", "Success");
        ClusterApplication.getInstance().trackEvent("Create Cluster Finished", properties);
      }

      @Override
      public void onFailure(ApiResponse apiResponse) {
        showClusterCreationFailedDialog();

        HashMap<String, String> properties = new HashMap<>();
        properties.put("Outcome", "Cluster API Failure");
        ClusterApplication.getInstance().trackEvent("Create Cluster Finished", properties);
      }
    });
  }

  /**
   * Request code 1 makes its acknowledgement clear the create screens; a show that throws, for
   * example after state was saved, is ignored.
   */
  private void showClusterCreationFailedDialog() {
    AcknowledgementDialog acknowledgementDialog = AcknowledgementDialog.newInstance(
      resources.getString(R.string.yikes),
      resources.getString(R.string.generic_error),
      1
    );
    try {
      acknowledgementDialog.show(fragmentManager, "AcknowledgementDialog");
    } catch (Exception ignore) {
    }
  }

  /**
   * An update is offered only when preferences hold a non-empty update URL; promptUpdate shows at
   * most one dialog with its tag.
   */
  private void checkShouldPromptUpdate() {
    SharedPreferences sharedPreferences = ClusterApplication.getInstance().getApplicationPreferences();
    if (sharedPreferences.contains("update_url")) {
      String url = sharedPreferences.getString("update_url", null);
      if (url != null && !url.isEmpty()) {
        promptUpdate();
      }
    }
  }

  private void promptUpdate() {
    if (fragmentManager == null) {
      return;
    }

    Fragment existingFragment = fragmentManager.findFragmentByTag("AcknowledgementDialog");

    if (existingFragment == null) {
      AcknowledgementDialog acknowledgementDialog = AcknowledgementDialog.newInstance(
        "Update",
        resources.getString(R.string.upgrade_application),
        "Update",
        REQUEST_CODE_UPDATE_APP
      );
      acknowledgementDialog.show(fragmentManager, "AcknowledgementDialog");
    }
  }

  /**
   * Opens the stored update URL with ACTION_VIEW and then clears it, so the prompt is not shown
   * again.
   */
  private void updateApp() {
    SharedPreferences sharedPreferences = ClusterApplication.getInstance().getApplicationPreferences();
    if (sharedPreferences.contains("update_url")) {
      String url = sharedPreferences.getString("update_url", null);
      if (url != null && !url.isEmpty()) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        ClusterApplication.getInstance().getApplicationPreferences().edit().putString("update_url", null).apply();
      }
    }
  }

  /**
   * Animations are passed as enter, exit, pop enter and pop exit, so a back press reverses the
   * upward slide.
   */
  private FragmentTransaction getSlideUpFragmentTransaction() {
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.setCustomAnimations(
      R.anim.slide_in_up,
      R.anim.slide_out_up,
      R.anim.slide_in_down,
      R.anim.slide_out_down
    );

    return transaction;
  }

  private FragmentTransaction getSlideLeftFragmentTransaction() {
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.setCustomAnimations(
      R.anim.slide_in_left,
      R.anim.slide_out_left,
      R.anim.slide_in_right,
      R.anim.slide_out_right
    );

    return transaction;
  }

  /**
   * Worked example: going from 2 to 3 entries posts an event with previous 2 and current 3, then
   * stores 3 as the previous count for the next change.
   */
  private void initOnBackStackChangeListener() {
    if (onBackStackChangedListener == null) {
      onBackStackChangedListener = () -> {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        eventBus.post(new ClusterDetailsFragmentBackStackChanged(childFragmentManagerPreviousBackStackCount, backStackEntryCount));
        childFragmentManagerPreviousBackStackCount = backStackEntryCount;
      };
    }

    fragmentManager.addOnBackStackChangedListener(onBackStackChangedListener);
  }

  private void destroyOnBackStackChangeListener() {
    L.i("destroyOnBackStackChangeListener");
    fragmentManager.removeOnBackStackChangedListener(onBackStackChangedListener);
  }

  /**
   * Checks the start extras in a fixed order and acts on the first present one: open a cluster by
   * the "cluster_id" extra, offer an invitation code, or go to login and finish. Returns true when
   * one of them ran.
   */
  private boolean redirectScreenFlow(Intent startIntent) {
    if (startIntent.hasExtra(SHOULD_START_CLUSTER_DETAIL)) {
      attachClusterDetailFragmentWithId(startIntent.getStringExtra("cluster_id"));
      return true;
    }

    if (startIntent.hasExtra(SHOULD_START_INVITE_CODE)) {
      showAcceptInvitationCodeDialog(startIntent.getStringExtra(INVITATION_CODE));
      return true;
    }

    if (startIntent.hasExtra(FINISH)) {
      startActivity(new Intent(this, LoginActivity.class));
      finish();
      return true;
    }

    return false;
  }

  private void showAcceptInvitationCodeDialog(String invitationCode) {
    AcceptInvitationCodeDialog.newInstance(invitationCode).show(fragmentManager, "AcceptInvitationCodeDialog");
  }

  /**
   * Big-tablet header: the profile icon opens settings and the settings icon opens the current
   * cluster's space settings.
   */
  private void initializeTabletActionbarIcons() {
    View profileIcon = findViewById(R.id.profile_icon);

    welcomeTextContainer = findViewById(R.id.no_clusters_container);
    settingsIcon = findViewById(R.id.settings_icon);

    profileIcon.setOnClickListener(view -> {
      attachSettingsFragment();
    });

    settingsIcon.setOnClickListener(view -> {
      attachSpaceSettingsFragment();
    });
  }

  /**
   * Used when there is no cluster to show: hides the settings icon, shows the welcome text and
   * removes both detail screens.
   */
  private void setupEmptyClusterDetail() {
    disableTabletActionbar();
    showWelcomeText();

    removeFragment(FragmentTag.CLUSTER_DETAIL);
    removeFragment(FragmentTag.CLUSTER_DETAIL_BIG);
  }

  private void setupNonEmptyClusterDetail() {
    enableTabletActionbar();
    hideWelcomeText();
  }

  /**
   * settingsIcon is found only on big tablets, so these two are only reached through the
   * big-tablet paths that set it.
   */
  private void disableTabletActionbar() {
    settingsIcon.setVisibility(View.INVISIBLE);
  }

  private void enableTabletActionbar() {
    settingsIcon.setVisibility(View.VISIBLE);
  }

  private void showWelcomeText() {
    if (welcomeTextContainer != null) {
      welcomeTextContainer.setVisibility(View.VISIBLE);
    }
  }

  private void hideWelcomeText() {
    if (welcomeTextContainer != null) {
      welcomeTextContainer.setVisibility(View.GONE);
    }
  }

  /**
   * First step of the create flow, sliding up as a child screen; the next steps slide left on top
   * of it.
   */
  private void attachCreateClusterChooseTypeFragment(boolean isFirstCluster) {
    Fragment createClusterChooseTypeFragment = fragmentManager.findFragmentByTag(FragmentTag.CREATE_CLUSTER_CHOOSE_TYPE);
    if (createClusterChooseTypeFragment == null) {
      createClusterChooseTypeFragment = CreateClusterChooseTypeFragment.newInstance(isFirstCluster);
    }
    attachChildFragment(getSlideUpFragmentTransaction(), createClusterChooseTypeFragment, FragmentTag.CREATE_CLUSTER_CHOOSE_TYPE);
  }

  private void attachCreateClusterNameFragment(String clusterType) {
    Fragment createClusterNameFragment = fragmentManager.findFragmentByTag(FragmentTag.CREATE_CLUSTER_NAME);
    if (createClusterNameFragment == null) {
      createClusterNameFragment = CreateClusterNameFragment.newInstance(clusterType);
    }
    attachChildFragment(getSlideLeftFragmentTransaction(), createClusterNameFragment, FragmentTag.CREATE_CLUSTER_NAME);
  }

  /**
   * The add members screen of the create flow is built without arguments, unlike the one opened
   * for an existing cluster.
   */
  private void attachCreateAddMembersFragment() {
    Fragment addMembersFragment = fragmentManager.findFragmentByTag(FragmentTag.ADD_MEMBERS);
    if (addMembersFragment == null) {
      addMembersFragment = new AddMembersFragment();
    }
    attachChildFragment(getSlideLeftFragmentTransaction(), addMembersFragment, FragmentTag.ADD_MEMBERS);

    HashMap<String, String> properties = new HashMap<>();
    ClusterApplication.getInstance().trackEvent("Add Members to Cluster Started", properties);
  }

  private void attachCreateClusterFinishedFragment() {
    Fragment createClusterFinishedFragment = fragmentManager.findFragmentByTag(FragmentTag.CREATE_CLUSTER_FINISHED);
    if (createClusterFinishedFragment == null) {
      createClusterFinishedFragment = new CreateClusterFinishedFragment();
    }

    // The finished screen is added once and without a back-stack entry, so a second contacts event
    // or a retry does not stack a second copy.
    if (!createClusterFinishedFragment.isAdded()) {
      attachChildFragment(getSlideLeftFragmentTransaction(), createClusterFinishedFragment, FragmentTag.CREATE_CLUSTER_FINISHED, false);
    }
  }

  /**
   * Matched in onRequestPermissionsResult. It must differ from the request codes 5, 6 and
   * 7.
   */
  private static final int REQUEST_CAMERA_PERMISSION_CODE = 9114;

  /**
   * Reads only the image bounds and MIME type without decoding pixels, then uploads the photo as a
   * one-item set; the photo time is in seconds.
   */
  private void uploadCameraPhoto(String path) {
    int width;
    int height;
    String mimeType;
    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    bitmapOptions.inJustDecodeBounds = true;

    BitmapFactory.decodeFile(path, bitmapOptions);

    width = bitmapOptions.outWidth;
    height = bitmapOptions.outHeight;
    mimeType = bitmapOptions.outMimeType;

    PhotoInformation photoInformation = new PhotoInformation();
    photoInformation.setOriginalAssetUrl(path);
    photoInformation.setOriginalWidth(width);
    photoInformation.setOriginalHeight(height);
    photoInformation.setMimeType(mimeType);
    photoInformation.setPhotoTime(System.currentTimeMillis() / 1000);
    photoInformation.setCameraPhoto(true);
    TreeSet<PhotoInformation> photos = new TreeSet<>();
    photos.add(photoInformation);

    uploadPhotos(photos);
  }

  /**
   * Starts the system camera writing to a new file in the app's private files directory, named
   * with the current time in milliseconds plus ".png". The path is stored before launch, and the
   * FileProvider URI lets the camera app write into that private file. Toasts report when no
   * camera app or file is available.
   */
  private void startCameraActivity() {

    Events.trackCameraProblem("startCameraActivity");
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Ensure that there's a camera activity to handle the intent
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
      // Create the File where the photo should go
      File imgFile = null;
      try {
        imgFile = new File(getFilesDir(), String.valueOf(System.currentTimeMillis()).concat(PNG_EXTENSION));
      } catch (Exception e) {
        L.e("startCameraActivity - IOException - " + Log.getStackTraceString(e));
      }
      // Continue only if the File was successfully created
      if (imgFile != null) {
        cameraPath = imgFile.getAbsolutePath();
        Uri photoURI = FileProvider.getUriForFile(this,
          getString(R.string.file_provider_authorities),
          imgFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
      } else {
        Toast.makeText(this, "Can not take a picture for internal reason", Toast.LENGTH_SHORT)
          .show();
      }
    } else {
      Toast.makeText(this, "You have no camera app", Toast.LENGTH_SHORT)
        .show();
    }
    Events.trackCameraProblem("startCameraActivity - finished");
  }

  /**
   * Returns true unless some entry differs from PERMISSION_GRANTED, so an empty array gives true.
   */
  private boolean granted(@NonNull int[] grantResults) {
    boolean grantedBoolean = true;
    for (int grantResult : grantResults) {
      if (grantResult != PackageManager.PERMISSION_GRANTED) {
        grantedBoolean = false;
      }
    }
    return grantedBoolean;
  }
}
