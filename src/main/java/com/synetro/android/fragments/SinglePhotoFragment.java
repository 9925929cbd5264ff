/*
 * Shows one post full screen: a photo, an animated GIF, a video poster or a location map. It lets
 * the user favorite, flag, delete, save or comment on it. onActivityCreated binds the views and
 * measures the screen. It then shows the cached post from the arguments, if its id matches, and
 * fetches the full detail, which populateView renders and uses to attach the listeners. Choices
 * made in dialogs return on the default EventBus and are matched to this page by its photo id.
 * Favorite and flag changes are applied to the local post first and reverted if the request fails.
 */
package com.synetro.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;
import com.synetro.android.R;
import com.synetro.android.activities.VideoPlayerActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.DeletePhotoRequest;
import com.synetro.android.api.FavoritePhotoRequest;
import com.synetro.android.api.FlagPhotoRequest;
import com.synetro.android.api.GetPhotoDetailRequest;
import com.synetro.android.api.SetClusterBannerRequest;
import com.synetro.android.api.UnfavoritePhotoRequest;
import com.synetro.android.api.UnflagPhotoRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.dialogs.ListDialog;
import com.synetro.android.events.ActionSelectedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.ReloadPhotoInformationEvent;
import com.synetro.android.fragments.base.BaseFragment;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.ImageUrls;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.PhotoDetailResponse;
import com.synetro.android.utils.GifDownloader;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.L;
import com.synetro.android.utils.PermissionUtils;
import com.synetro.android.utils.PhotoDownloader;
import com.synetro.android.utils.PhotoOptionsDialogBuilder;
import com.synetro.android.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SinglePhotoFragment extends BaseFragment {

    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String CACHED_PHOTO = "cached_photo";
    private static final String CLUSTER_ID = "cluster_id";
    private static final String CLUSTER_OWNER_ID = "cluster_owner_id";
    private static final String SINGLE_PHOTO_ID = "single_photo_id";
    private static final String IS_SHOWN = "is_shown";
    private static final String SHOULD_LAUNCH_COMMENTS = "should_launch_comments";
    /**
     * Prefix of the caller id handed to dialogs. For photo id "42" the id is
     * "SinglePhotoFragment42". onEvent(ActionSelectedEvent) compares it so that only the page
     * whose photo produced the dialog acts on the choice.
     */
    private static final String CALLER_ID = "SinglePhotoFragment";

    /**
     * Tag under which the comments fragment is placed in the activity's fragment manager.
     */
    public static final String PHOTO_COMMENTS_FRAGMENT_TAG = PhotoCommentsFragment.class.getSimpleName();

    private PhotoViewAttacher photoViewAttacher;
    private EventBus eventBus = EventBus.getDefault();

    private ClusterUser currentUser;
    /**
     * Screen size taken as if in portrait. In landscape the display's x and y are swapped, so a
     * 1920x1080 landscape display gives screenWidth 1080 and screenHeight 1920.
     */
    private int screenWidth;
    private int screenHeight;
    private Context context;

    private Animation showPhotoInformation;
    private Animation hidePhotoInformation;

    /**
     * Wanted visibility of the information bar, taken from the arguments and from Boolean bus
     * events; checkShouldToggle compares it with the bar's actual state.
     */
    private boolean isShown;
    /**
     * Checked after each successful detail load; when true, the comments fragment is opened right
     * after the post is rendered.
     */
    private boolean shouldLaunchComments = false;

    private String clusterPhotoId;
    private String clusterId;

    /**
     * Static, so every instance shares it; each initializeViews call sets it again from the
     * current context.
     */
    private static Resources resources;

    /**
     * cachedPhoto is the caller's copy, used only for a quick first image. post is the server
     * detail and stays null until loadPhotoInformation succeeds. Listeners that read post are
     * attached only in populateView, after it is set.
     */
    private ClusterPost cachedPhoto;
    private ClusterPost post;

    private GifImageView gifImageView;
    private ImageView mainPhoto;
    private View videoIcon;
    private ImageView photoOptionsImage;
    private TextView overlayText;
    private TextView lowResolutionAlert;
    private FrameLayout photoInformationContainer;
    private ImageView favoriteStar;
    private View loadingSpinner;

    /**
     * Save option held while the storage permission request is pending; onRequestPermissionsResult
     * uses it and then clears it.
     */
    private PhotoDownloader.SavePhotoOptions savePhotoOptions;
    private View commentsBubble;

    private LinearLayout flaggedContainer;
    private TextView flaggedPhotoHeader;
    private TextView flaggedPhotoDescription;
    private Button unflagButton;

    /**
     * Glide target that draws the decoded bitmap into mainPhoto. getSize never reports a size, so
     * every load into this target passes override() with explicit dimensions. The photo and map
     * loads both use this one target, so a newer load into it takes over from the earlier one.
     */
    private BaseTarget target = new BaseTarget<BitmapDrawable>() {
        @Override
        public void onResourceReady(@NonNull BitmapDrawable resource, @Nullable Transition<? super BitmapDrawable> transition) {
            mainPhoto.setImageBitmap(resource.getBitmap());
            // Makes the zoom attacher recompute its scale for the new drawable; without it the old
            // image's matrix would apply to the new bitmap.
            photoViewAttacher.update();
        }

        @Override
        public void getSize(@NonNull SizeReadyCallback cb) {}

        @Override
        public void removeCallback(@NonNull SizeReadyCallback cb) {}
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_single_photo, container, false);
    }

    /**
     * cachedPhoto may be null; loadCachedImage then shows nothing and the page waits for the
     * detail request.
     */
    public static SinglePhotoFragment newInstance(String clusterID, String clusterOwnerId, String singlePhotoId, int photoCount, int photoNumber, ClusterPost cachedPhoto, boolean isShown, boolean shouldLaunchComments) {
        SinglePhotoFragment fragment = new SinglePhotoFragment();
        Bundle args = new Bundle();
        // Filling the bundle after setArguments still works because the fragment keeps a reference
        // to this same Bundle.
        fragment.setArguments(args);
        args.putString(CLUSTER_ID, clusterID);
        args.putString(CLUSTER_OWNER_ID, clusterOwnerId);
        args.putString(SINGLE_PHOTO_ID, singlePhotoId);
        args.putSerializable(CACHED_PHOTO, cachedPhoto);
        args.putBoolean(IS_SHOWN, isShown);
        args.putBoolean(SHOULD_LAUNCH_COMMENTS, shouldLaunchComments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers before the null-arguments return, so onDestroy's unregister is always balanced
        // by this call.
        eventBus.register(this);
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        clusterId = args.getString(CLUSTER_ID);
        clusterPhotoId = args.getString(SINGLE_PHOTO_ID);
        cachedPhoto = (ClusterPost) args.getSerializable(CACHED_PHOTO);
        isShown = args.getBoolean(IS_SHOWN);
        shouldLaunchComments = args.getBoolean(SHOULD_LAUNCH_COMMENTS);
        ClusterApplication clusterApplication = ClusterApplication.getInstance();
        // currentUser is passed to decorateWithUserMap and to every mark* call that changes
        // favorite or flag state locally.
        currentUser = clusterApplication.getUser();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        photoViewAttacher.cleanup();
        eventBus.unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // context is the host activity; loadGif and deletePhoto cast it back to Activity.
        context = getActivity();

        // Views, resources and screen size must exist before anything else runs. The cached image
        // gives an immediate picture, and the asynchronous detail request later replaces it
        // through populateView.
        initializeViews();
        checkShouldToggle();
        loadCachedImage();
        loadPhotoInformation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // storage permission requested for saving a photo
            case 10001:
                // On a grant, sendSavePhotoRequest checks the permission again and now downloads;
                // the stored option is cleared so a later grant cannot repeat the save.
                if (PermissionUtils.allGranted(grantResults)) {
                    if (savePhotoOptions != null) {
                        sendSavePhotoRequest(savePhotoOptions);
                        savePhotoOptions = null;
                    }
                } else {
                    toast("Can't save photo without permission");
                }
                break;

            // storage permission requested for saving a video
            case 10002:
                // No option needs storing for video, since there is only one kind of video save.
                if (PermissionUtils.allGranted(grantResults)) {
                    sendSaveVideoRequest();
                } else {
                    toast("Can't save video without permission");
                }
                break;
        }
    }

    private void initializeViews() {
        // getView is non-null here because onActivityCreated runs after onCreateView has returned
        // the inflated layout.
        View parent = getView();
        photoInformationContainer = (FrameLayout) parent.findViewById(R.id.photo_information);
        mainPhoto = (ImageView) parent.findViewById(R.id.main_photo);
        gifImageView = (GifImageView) parent.findViewById(R.id.gif_image);
        flaggedContainer = (LinearLayout) parent.findViewById(R.id.flagged_container);
        flaggedPhotoHeader = (TextView) parent.findViewById(R.id.flagged_photo_header);
        flaggedPhotoDescription = (TextView) parent.findViewById(R.id.flagged_photo_description);
        unflagButton = (Button) parent.findViewById(R.id.unflag_button);
        favoriteStar = (ImageView) parent.findViewById(R.id.favorite_star);
        videoIcon = parent.findViewById(R.id.video_icon);
        commentsBubble = parent.findViewById(R.id.comment_action);
        overlayText = (TextView) parent.findViewById(R.id.overlay_text);
        lowResolutionAlert = (TextView) parent.findViewById(R.id.low_resolution_alert);
        photoOptionsImage = (ImageView) parent.findViewById(R.id.photo_options_image);
        loadingSpinner = parent.findViewById(com.synetro.android.tripcast.R.id.loading_spinner);

        hidePhotoInformation = AnimationUtils.loadAnimation(context, R.anim.hide_photo_information);
        showPhotoInformation = AnimationUtils.loadAnimation(context, R.anim.show_photo_information);

        resources = context.getResources();

        // Wraps mainPhoto for pinch zoom; the Glide target's update call and onDestroy's cleanup
        // both depend on this instance.
        photoViewAttacher = new PhotoViewAttacher(mainPhoto);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        // In landscape the display reports the long side as x, so x and y are swapped to keep
        // screenWidth as the portrait width.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenWidth = screenSize.x;
            screenHeight = screenSize.y;
        } else {
            screenWidth = screenSize.y;
            screenHeight = screenSize.x;
        }
    }

    private void setupListeners() {
        // Passing null still makes the view clickable, so taps on the information bar are consumed
        // by it instead of reaching views beneath.
        photoInformationContainer.setOnClickListener(null);
        // Returning true consumes the long press, so the click listener's bar toggle does not fire
        // as well.
        mainPhoto.setOnLongClickListener((View v) -> {
            showPhotoOptionsDialog();
            return true;
        });
        // The tap posts the flipped visibility on the bus instead of toggling here, so every
        // registered page, this one included, moves its bar to the same state.
        mainPhoto.setOnClickListener((View v) -> notifyControlsStateChanged());
        commentsBubble.setOnClickListener((View view) -> showCommentsFragment());
        favoriteStar.setOnClickListener((View v) -> {
            // Decides from the post's current favorite state, which favoritePhoto and
            // unfavoritePhoto change before their requests finish.
            if (post.currentUserHasFavorited()) {
                unfavoritePhoto();
            } else {
                favoritePhoto();
            }
        });

        photoOptionsImage.setOnClickListener((View v) -> showPhotoOptionsDialog());
        // On the owner's own flagged post the button reads "Delete Post" (checkHasFlagged).
        unflagButton.setOnClickListener((View view) -> {
            if (post.isMyPost()) {
                confirmDeletePhoto();
            } else {
                unflagPhoto();
            }
        });
    }

    private void loadCachedImage() {
        // The cached post is shown only when its id matches this page's photo id, so a cached post
        // for another photo is never drawn here.
        if (cachedPhoto != null && cachedPhoto.getId().equals(clusterPhotoId)) {
            loadPhoto(cachedPhoto);
        }
    }

    /**
     * Chooses the URL as fullscreen, else fullsize, else thumbnail; the "v" kind and every other
     * kind use the same fallback. It fits the image to the screen by aspect ratio (width over
     * height). It returns false, so populateView takes the branch that hides lowResolutionAlert.
     */
    private boolean loadPhoto(ClusterPost post) {
        L.i("loadPhoto", post.getKind(), post.isAnimatedGif());
        String imageUrl;
        ImageUrls imageUrls = post.getImageUrls();

        if (imageUrls.getFullscreen() != null) {
            imageUrl = imageUrls.getFullscreen();
        } else if (post.getKind().equals("v")) {
            imageUrl = imageUrls.getFullsize() != null ? imageUrls.getFullsize() : imageUrls.getThumbnail();
        } else {
            imageUrl = imageUrls.getFullsize() != null ? imageUrls.getFullsize() : imageUrls.getThumbnail();
        }

        double aspectRatio = post.getAspectRatio();

        int width;
        int height;

        // fit the image inside the screen while keeping its aspect ratio
        if (aspectRatio > 1) {
            // Wide image example on a 1080x1920 screen with ratio 1.5: height = 1080 / 1.5 = 720
            // and width = 1080. The second check clamps only images whose height would exceed the
            // screen.
            height = (int) ((1f / aspectRatio) * screenWidth);
            width = screenWidth;

            if (height > screenHeight) {
                height = screenHeight;
                width = (int) (height * aspectRatio);
            }
        } else {
            // Tall image example with ratio 0.75: width = 1920 * 0.75 = 1440 exceeds 1080, so
            // width becomes 1080 and height becomes 1080 / 0.75 = 1440. With ratio 0.5 the width
            // is 960 and is kept, with height 1920.
            width = (int) (screenHeight * aspectRatio);
            height = screenHeight;

            if (width  > screenWidth) {
                width = screenWidth;
                height = (int) (width / aspectRatio);
            }
        }

        // A ratio of 0 lands in the tall branch with width 0 and never reaches the division. This
        // fallback then gives it the full screen width, so override never receives a zero size.
        if (width == 0 ) { width = screenWidth; }
        if (height == 0 ) { height = screenHeight; }

        // A GIF is sized through its view's layout params because it is decoded by GifDrawable; a
        // still photo is sized by Glide's override.
        if (post.isPhoto()) {
            if (post.isAnimatedGif()) {
                L.i("loadPhoto - GIF");
                ViewGroup.LayoutParams params = gifImageView.getLayoutParams();
                params.height = height;
                params.width = width;
                gifImageView.setLayoutParams(params);
                loadGif(imageUrl);
            } else {
                L.i("loadPhoto - PHOTO");
                mainPhoto.setVisibility(View.VISIBLE);
                try {
                    GlideApp.with(this).load(imageUrl).override(width, height).into(target);
                } catch (ClassCastException ex) {
                    L.e("loadPhoto - ClassCastException - " + Log.getStackTraceString(ex));
                }
            }
        }

        if (post.isVideo()) {
            L.i("loadPhoto - VIDEO");
            String videoPath = post.getVideoUrls().getFullsize();
            videoIcon.setVisibility(View.VISIBLE);
            // The listener captures the video URL and opens VideoPlayerActivity with it under the
            // "video_path" extra.
            videoIcon.setOnClickListener((View v) -> {
                Intent intent = new Intent(context, VideoPlayerActivity.class);
                intent.putExtra("video_path", videoPath);
                startActivity(intent);
            });
        } else {
            videoIcon.setVisibility(View.GONE);
            // For anything that is not a video, the icon is hidden and any photo tap listener on
            // the attacher is removed.
            photoViewAttacher.setOnPhotoTapListener(null);
        }

        if (post.isLocation()) {
            L.i("loadPhoto - LOCATION");
            String urlString = Utils.generateStaticMapImage(
                    post.getLocation().getLatitude(),
                    post.getLocation().getLongitude(),
                    screenWidth,
                    screenWidth,
                    post.getLocation().getAccuracy()
            );
            // The static map is requested as a screenWidth square and goes through the shared
            // target, so it lands in mainPhoto.
            GlideApp.with(context).load(urlString).override(screenWidth, screenWidth).into(target);
        }

        overlayText.setVisibility(View.GONE);
        return false;
    }

    /**
     * The download callback may arrive off the main thread, so all view changes are posted with
     * runOnUiThread. If decoding throws IOException, the GIF view is still shown, with a null
     * drawable, and mainPhoto stays hidden.
     */
    private void loadGif(String gifUrl) {
        new GifDownloader(gifUrl, (byte[] gifData) -> {
            GifDrawable gifDrawable = null;
            try {
                gifDrawable = new GifDrawable(gifData);
            } catch (IOException e) {
                e.printStackTrace();
            }
            final GifDrawable finalGifDrawable = gifDrawable;
            ((Activity) context).runOnUiThread(() -> {
                mainPhoto.setVisibility(View.GONE);
                gifImageView.setVisibility(View.VISIBLE);
                gifImageView.setImageDrawable(finalGifDrawable);
            });
        }).downloadGif();
    }

    /**
     * Does nothing until the detail request has set post. After drawing the image it renders the
     * flag and favorite state, then attaches the listeners that read post.
     */
    private void populateView() {
        if (post == null) {
            return;
        }

        ClusterUser user = post.getUploader();
        if (loadPhoto(post)) {
            String shortName = user.getNames().getShortName();
            // On the user's own post the alert names R.string.cluster instead of the uploader's
            // short name.
            String uploaderName = post.isMyPost() ? resources.getString(R.string.cluster) : shortName;
            lowResolutionAlert.setText(resources.getString(R.string.low_resolution, uploaderName));
            lowResolutionAlert.setVisibility(View.VISIBLE);
        } else {
            lowResolutionAlert.setVisibility(View.GONE);
        }

        updateMetadata();
        setupListeners();
        checkShouldShowFavorite();
    }

    /**
     * Redraws both the flag overlay and the heart from post; it is called again after each local
     * favorite change and after each rollback.
     */
    private void updateMetadata() {
        checkHasFlagged();
        checkHasFavorited();
    }

    private void checkShouldShowFavorite() {
        ArrayList<ClusterPost.ClusterPhotoPermissions> permissions = post.getPermissions();
        // With null or empty permissions the star keeps the visibility it already had, from the
        // layout or an earlier call.
        if (permissions == null || permissions.isEmpty()) {
            return;
        }

        if (permissions.contains(ClusterPost.ClusterPhotoPermissions.FAVORITE)) {
            favoriteStar.setVisibility(View.VISIBLE);
        } else {
            favoriteStar.setVisibility(View.GONE);
        }

    }

    private void checkHasFlagged() {
        int visibility = (post.hasBeenFlagged()) ? View.VISIBLE : View.GONE;
        // The overlay takes mainPhoto's layout params so it is sized like the photo.
        flaggedContainer.setLayoutParams(mainPhoto.getLayoutParams());
        flaggedContainer.setVisibility(visibility);
        // Like the information bar, a null listener makes the overlay clickable, so taps on it are
        // consumed there.
        flaggedContainer.setOnClickListener(null);

        if (post.hasBeenFlagged()) {
            // When someone else owns the post, the flag must be the current user's, and the button
            // unflags. On the user's own post the flagger is named, and the button, through
            // setupListeners, asks to delete the post.
            if (!post.isMyPost()) {
                String uploaderName = post.getUploader().getNames().getShortName();
                flaggedPhotoHeader.setText(resources.getString(R.string.you_flagged_post));
                flaggedPhotoDescription.setText(resources.getString(R.string.you_flagged_for_removal, uploaderName));
                unflagButton.setText(resources.getString(R.string.unflag_post));
            } else {
                String flaggerName = post.getFlaggedByUser().getNames().getShortName();
                flaggedPhotoHeader.setText(resources.getString(R.string.someone_flagged_post));
                flaggedPhotoDescription.setText(resources.getString(R.string.someone_flagged_for_removal, flaggerName));
                unflagButton.setText(resources.getString(R.string.delete_post));
            }

            // Bars are hidden while a post is flagged; unflagPhoto shows them again once the
            // server confirms.
            togglePhotoBars(View.GONE);
        }
    }

    private void checkHasFavorited() {
        if (post.currentUserHasFavorited()) {
            favoriteStar.setImageDrawable(resources.getDrawable(R.drawable.ic_heart_filled));
        } else {
            favoriteStar.setImageDrawable(resources.getDrawable(R.drawable.ic_heart));
        }
    }

    private void togglePhotoBars() {
        // isShown is false when the container or any ancestor is hidden or detached, and in that
        // case the bar is shown.
        int willSetVisibility = photoInformationContainer.isShown() ? View.GONE : View.VISIBLE;
        togglePhotoBars(willSetVisibility);
    }

    /**
     * For hiding, GONE is applied only when the animation ends, so the slide-out stays visible.
     * For showing, VISIBLE is applied when it starts, so the slide-in can be seen. Each call
     * replaces the listener on the shared animation object.
     */
    private void togglePhotoBars(int willSetVisibility) {
        if (willSetVisibility == View.GONE) {
            hidePhotoInformation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    photoInformationContainer.setVisibility(willSetVisibility);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            photoInformationContainer.startAnimation(hidePhotoInformation);
        } else {
            showPhotoInformation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    photoInformationContainer.setVisibility(willSetVisibility);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            photoInformationContainer.startAnimation(showPhotoInformation);
        }
    }

    private void notifyControlsStateChanged() {
        // If isShown is true this posts false. Every subscriber for Boolean on the default bus,
        // including this page, then receives it.
        eventBus.post(!isShown);
    }

    @Subscribe
    public void onEvent(Boolean visible) {
        // Records the wanted state from the bus and moves the bar only if it differs from what is
        // on screen.
        isShown = visible;
        checkShouldToggle();
    }

    private void checkShouldToggle() {
        boolean currentShouldShowVisibility = photoInformationContainer.isShown();
        // togglePhotoBars picks the opposite of the current state, so toggling only on a mismatch
        // always leaves the bar matching isShown.
        if (isShown != currentShouldShowVisibility) {
            togglePhotoBars();
        }
    }

    private void showPhotoOptionsDialog() {
        ArrayList<ClusterPost.ClusterPhotoPermissions> permissions = post.getPermissions();
        // The dialog carries this caller id back in its ActionSelectedEvent, along with the chosen
        // option.
        final String callerIdString = CALLER_ID.concat(clusterPhotoId);

        boolean isFlagged = post.hasBeenFlagged();
        String kind = post.getKind();
        new PhotoOptionsDialogBuilder(callerIdString, permissions, isFlagged, kind, resources)
                .build().show(getFragmentManager(), "PhotoOptionsDialog");
    }

    /**
     * Marks the post first and redraws, so the heart changes at once. A failed request reverts the
     * mark and redraws, and success needs no work.
     */
    private void favoritePhoto() {
        post.markFavorited(currentUser);
        updateMetadata();

        new FavoritePhotoRequest(clusterPhotoId).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
            }

            @Override
            public void onFailure(ApiResponse response) {
                post.markUnfavorited(currentUser);
                updateMetadata();
            }
        });
    }

    private void unfavoritePhoto() {
        post.markUnfavorited(currentUser);
        updateMetadata();

        // Mirror of favoritePhoto: the heart empties at once and is refilled if the server
        // refuses.
        new UnfavoritePhotoRequest(clusterPhotoId).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
            }

            @Override
            public void onFailure(ApiResponse response) {
                post.markFavorited(currentUser);
                updateMetadata();
            }
        });
    }

    /**
     * Called from onActivityCreated and on each ReloadPhotoInformationEvent. Failures leave
     * whatever is already shown.
     */
    public void loadPhotoInformation() {
        new GetPhotoDetailRequest(clusterPhotoId).get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                // The response can arrive after the fragment is detached; rendering then is
                // skipped.
                if (!isAdded()) {
                    return;
                }

                PhotoDetailResponse deserializedResult = (PhotoDetailResponse) response.getDeserializedResult();
                ClusterPost clusterPost = deserializedResult.getPhoto();
                // The post is decorated with the user map before it is assigned, so populateView
                // sees uploader and flagger users already resolved.
                clusterPost.decorateWithUserMap(currentUser, deserializedResult.getUsers());
                post = clusterPost;
                populateView();

                if (shouldLaunchComments) {
                    showCommentsFragment();
                }
            }

            @Override
            public void onFailure(ApiResponse response) {
            }
        });
    }

    private void showCommentsFragment() {
        // The comments go over the slider, in the activity's container, so into the activity's
        // manager; the pages are in the slider's, so this page can't be their target fragment.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        String uploaderAvatarUrl = post != null ? post.getUploader().getAvatarUrls().getSmall() : "";
        ArrayList<ClusterPost.ClusterPhotoPermissions> permissions = post.getPermissions();
        // Commenting is allowed only when the permissions list exists, is non-empty and contains
        // COMMENT.
        boolean canComment = permissions != null && !permissions.isEmpty() && permissions.contains(ClusterPost.ClusterPhotoPermissions.COMMENT);

        PhotoCommentsFragment fragment = PhotoCommentsFragment.newInstance(clusterId, clusterPhotoId, uploaderAvatarUrl, canComment);
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up, R.anim.slide_in_down, R.anim.slide_out_down);
        // The tag lets the comments fragment be found later in the activity's manager under
        // PHOTO_COMMENTS_FRAGMENT_TAG.
        transaction.replace(R.id.child_fragment_container, fragment, PHOTO_COMMENTS_FRAGMENT_TAG).commit();
    }

    /**
     * On success the host activity is finished, closing the viewer; a failure does nothing.
     */
    private void deletePhoto() {
        new DeletePhotoRequest(clusterPhotoId).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                ((Activity) context).finish();
            }

            @Override
            public void onFailure(ApiResponse response) {
            }
        });
    }

    /**
     * One confirmation request code serves both flagging and unflagging. The current flag state
     * decides which one runs, the same state confirmFlagPhoto used for the dialog's wording.
     */
    private void flagUnflagPhoto() {
        if (post.hasBeenFlagged()) {
            unflagPhoto();
        } else {
            flagPhoto();
        }
    }

    /**
     * The post is marked before the request, but the overlay is drawn only on success. A failure
     * therefore reverts only the model, since nothing has been shown yet.
     */
    private void flagPhoto() {
        post.markFlagged(currentUser);

        new FlagPhotoRequest(clusterPhotoId).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                checkHasFlagged();
            }

            @Override
            public void onFailure(ApiResponse response) {
                post.markUnflagged(currentUser);
            }
        });
    }

    /**
     * On success the bars hidden by checkHasFlagged come back, and checkHasFlagged hides the
     * overlay for the now unflagged post. On failure only the local mark is restored.
     */
    private void unflagPhoto() {
        post.markUnflagged(currentUser);

        new UnflagPhotoRequest(clusterPhotoId).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                togglePhotoBars(View.VISIBLE);
                checkHasFlagged();
            }

            @Override
            public void onFailure(ApiResponse response) {
                post.markFlagged(currentUser);
            }
        });
    }

    /**
     * Asks the server to make this photo the cluster's banner; only failure gives feedback, a
     * toast.
     */
    private void sendSetClusterCoverRequest() {
        new SetClusterBannerRequest(clusterId, clusterPhotoId).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
            }

            @Override
            public void onFailure(ApiResponse response) {
                toast("Unable to change the cover. Sorry about that!");
            }
        });
    }

    private void showSavePhotoOptions() {
        // The insertion-ordered map shows high resolution, low resolution and cancel in that
        // order. Labels are the keys, so two equal labels would leave one entry.
        Map optionsMap = new LinkedHashMap<>();
        optionsMap.put(resources.getString(R.string.save_high_resolution), PhotoDownloader.SavePhotoOptions.HIGH_RESOLUTION);
        optionsMap.put(resources.getString(R.string.save_low_resolution), PhotoDownloader.SavePhotoOptions.LOW_RESOLUTION);
        optionsMap.put(resources.getString(R.string.cancel), PhotoDownloader.SavePhotoOptions.CANCEL);
        String callerIdString = CALLER_ID.concat(clusterPhotoId);
        ListDialog savePhotoDialog = ListDialog.newInstance(optionsMap, callerIdString, 0);
        savePhotoDialog.show(getFragmentManager(), "SavePhotoOptions");
    }

    /**
     * Without storage permission, the option is stored and permission is requested with code
     * 10001. onRequestPermissionsResult then calls back in with that option.
     */
    private void sendSavePhotoRequest(PhotoDownloader.SavePhotoOptions option) {
        if (post == null) {
            toast("Unable to save photo. Please try again.");
            return;
        }

        if (PermissionUtils.writeExternalStorageGranted(context)) {
            new PhotoDownloader(context, option, post.getImageUrls()).downloadPhoto();
        } else {
            savePhotoOptions = option;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10001);
        }
    }

    /**
     * Without permission, code 10002 is requested and the grant path calls this method again.
     */
    private void sendSaveVideoRequest() {
        if (post == null) {
            toast("Unable to save video. Please try again.");
            return;
        }

        if (PermissionUtils.writeExternalStorageGranted(context)) {
            new PhotoDownloader(context, post.getVideoUrls()).downloadVideo();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10002);
        }
    }

    private void confirmDeletePhoto() {
        int titleResource = R.string.confirm_delete_post;
        int actionResource = R.string.delete_post;
        int cancelResource = R.string.cancel;
        int requestCode = ConfirmationDialog.REQUEST_CODE_DELETE_PHOTO;
        // clusterPhotoId travels with the dialog and comes back in the
        // ConfirmationButtonClickedEvent, where canExecute checks it.
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(resources.getString(titleResource), resources.getString(actionResource), resources.getString(cancelResource), requestCode, clusterPhotoId);
        // Any exception from showing the dialog is logged, and the delete is then simply not
        // offered.
        try {
            dialog.show(getFragmentManager(), "ConfirmationDialog");
        } catch (Exception ex) {
            L.e("confirmDeletePhoto - Exception - " + Log.getStackTraceString(ex));
        }
    }

    private void confirmFlagPhoto() {
        int titleResource;
        int actionResource;
        int cancelResource = R.string.cancel;
        int requestCode = ConfirmationDialog.REQUEST_CODE_FLAG_PHOTO;

        // The wording follows the current flag state, while the request code is the same for both,
        // matching flagUnflagPhoto.
        if (post.hasBeenFlagged()) {
            titleResource = R.string.confirm_unflag_post;
            actionResource = R.string.unflag_post;
        } else {
            titleResource = R.string.confirm_flag_post;
            actionResource = R.string.flag_post;
        }

        ConfirmationDialog dialog = ConfirmationDialog.newInstance(resources.getString(titleResource), resources.getString(actionResource), resources.getString(cancelResource), requestCode, clusterPhotoId);
        try {
            dialog.show(getFragmentManager(), "ConfirmationDialog");
        } catch (Exception ex) {
            L.e("confirmFlagPhoto - Exception - " + Log.getStackTraceString(ex));
        }
    }

    @Subscribe
    public void onEvent(ActionSelectedEvent actionSelectedEvent) {
        Enum genericAction = actionSelectedEvent.getGenericAction();
        final String callerId = actionSelectedEvent.getCallerId();
        // Events from another page's dialogs are ignored; for example, the page for photo "7"
        // drops an event carrying "SinglePhotoFragment42".
        if (callerId == null || !callerId.equals(CALLER_ID.concat(clusterPhotoId))) {
            return;
        }

        if (genericAction instanceof PhotoOptionsDialogBuilder.PhotoOptions) {
            PhotoOptionsDialogBuilder.PhotoOptions action = (PhotoOptionsDialogBuilder.PhotoOptions)genericAction;
            switch (action) {
                case SET_PHOTO:
                    sendSetClusterCoverRequest();
                    break;
                case SAVE_PHOTO:
                    showSavePhotoOptions();
                    break;
                case SAVE_VIDEO:
                    sendSaveVideoRequest();
                    break;
                case DELETE_PHOTO:
                    confirmDeletePhoto();
                    break;
                case FLAG_PHOTO:
                    confirmFlagPhoto();
                    break;
            }
        } else if (genericAction instanceof PhotoDownloader.SavePhotoOptions) {
            PhotoDownloader.SavePhotoOptions option = (PhotoDownloader.SavePhotoOptions)genericAction;
            switch (option) {
                case LOW_RESOLUTION:
                case HIGH_RESOLUTION:
                    sendSavePhotoRequest(option);
                    break;
            }
        }
    }

    @Subscribe
    public void onEvent(ReloadPhotoInformationEvent reloadPhotoInformationEvent) {
        loadPhotoInformation();
    }

    @Subscribe
    public void onEvent(ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
        // Only a positive button press for this page's photo id reaches the switch.
        if (!canExecute(confirmationButtonClickedEvent)) {
            return;
        }

        int requestCode = confirmationButtonClickedEvent.getRequestCode();

        switch (requestCode) {
            case ConfirmationDialog.REQUEST_CODE_DELETE_PHOTO:
                deletePhoto();
                break;

            case ConfirmationDialog.REQUEST_CODE_FLAG_PHOTO:
                flagUnflagPhoto();
                break;
        }
    }

    private boolean canExecute(ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
        // Both the positive button and an id equal to clusterPhotoId are required; a tap on the
        // cancel button, or on another page's dialog, returns false.
        return confirmationButtonClickedEvent.getSelectedButton() == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON && confirmationButtonClickedEvent.getIdString().equals(clusterPhotoId);
    }

    @SuppressWarnings("unused")
    public enum FC_TYPE {
        CREATOR, FAVORITE, COMMENT
    }

}
