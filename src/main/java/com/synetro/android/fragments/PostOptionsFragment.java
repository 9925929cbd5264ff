/*
 * Shows a darkened overlay of posting options (camera, photos, video, note, location) with
 * staggered entry animations, above a row of member faces. Each option sets isAttachingAnother and
 * posts an event or a fragment name to the event bus; the host reacts to these. Closing runs from
 * the post button or a ClosePostOptionsEvent: it plays reverse animations, and when the share
 * box's fade-out ends it posts RemoveFragmentEvent. Bus registration spans onCreate to onDestroy.
 * The view fields are bound in onActivityCreated before listeners, animations and faces use them.
 * onDestroyView releases the orientation lock and decides whether to post the post-button toggle
 * and the invite-dialog check.
 */
package com.synetro.android.fragments;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.AttachProfilePhotoFragmentEvent;
import com.synetro.android.events.CheckShowInviteNowDialogEvent;
import com.synetro.android.events.ClosePostOptionsEvent;
import com.synetro.android.events.LockOrientationEvent;
import com.synetro.android.events.RemoveFragmentEvent;
import com.synetro.android.events.StartCameraEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.utils.Events;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.PermissionUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public class PostOptionsFragment extends TabletFragment {

    private static final String CLUSTER_MEMBERS = "cluster_members";

    /**
     * Static, so every instance shares this object. It turns the plus icon from 135 degrees back
     * to 0 around its own centre, undoing rotateAnimationShowX.
     */
    private static RotateAnimation rotateAnimationShowPlus = new RotateAnimation(135, 0,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);

    /**
     * Turns the plus icon from 0 to 135 degrees about its centre, so the plus reads as an X while
     * the overlay is open.
     */
    private static RotateAnimation rotateAnimationShowX = new RotateAnimation(0, 135,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);

    private LinearLayout facesContainer;
    private View container;
    private View shareWithBox;
    private View postCamera;
    private View postPhotos;
    private View postNote;
    private View postVideo;
    private View postLocation;
    private View postContentButton;
    private View plusIcon;

    /**
     * Cleared by the delayed runnable in hideAnimateViews, which posts the post-button toggle
     * itself. onDestroyView then skips a second identical TogglePostButtonEvent.
     */
    private boolean shouldAnimateOnDestroyView = true;

    /**
     * The list is stored as a Serializable under CLUSTER_MEMBERS; a null list is tolerated because
     * setupSharingWithMembers returns early on null.
     */
    public static PostOptionsFragment newInstance(ArrayList<ClusterMember> facesToChooseFrom) {
        PostOptionsFragment fragment = new PostOptionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putSerializable(CLUSTER_MEMBERS, facesToChooseFrom);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so ClosePostOptionsEvent is received for the whole
        // life of the fragment instance.
        eventBus.register(this);
        setHasOptionsMenu(true);
        actionbarTitleResource = R.string.post;
        shouldDarkenBackground = true;
        // The rotation animations are static, so each new instance sets the same values again on
        // the shared objects.
        initializeRotationAnimations();
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    protected View getSubView() {
        return LayoutInflater.from(context).inflate(R.layout.fragment_post_options, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the container's window token, so it only acts once initializeViews has bound
        // container in onActivityCreated.
        hideKeyboard();
        eventBus.post(new TogglePostButtonEvent(false, false));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10002 must match the request code passed to requestPermissions by the video button. A
        // refusal leaves the options open.
        if (requestCode == 10002 && PermissionUtils.allGranted(grantResults)) {
            eventBus.post(ClustersActivity.FragmentName.SELECT_VIDEO_FRAGMENT);
        }
    }

    private void hideKeyboard() {
        if (container != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only layouts where the isBigTablet resource is false take this branch; big tablets keep
        // their action bar.
        if (!resources.getBoolean(R.bool.isBigTablet)) {
            hideActionbar();
        }
        // The lock stays on until onDestroyView posts the matching LockOrientationEvent(false).
        eventBus.post(new LockOrientationEvent(true));
        // Defaults to an empty list, but getSerializable can still return null when the key is
        // missing; setupSharingWithMembers treats null as nothing to show.
        ArrayList<ClusterMember> clusterMembers = new ArrayList<>();
        Bundle args = getArguments();
        if (args != null) {
            clusterMembers = (ArrayList<ClusterMember>) args.getSerializable(CLUSTER_MEMBERS);
        }
        // Order matters: listeners, the post-button animation, the faces row and the entry
        // animations all dereference the fields that initializeViews binds.
        initializeViews();
        setupListeners();
        animatePostButton();
        setupSharingWithMembers(clusterMembers);
        animateViews();
    }

    private void hideActionbar() {
    }


    private void animatePostButton() {
        // From Lollipop on, the in-overlay post button is hidden and never rotated. Only older
        // versions show it and turn its plus into an X; rotateShowPlusButton applies the same
        // version split on close.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            postContentButton.setVisibility(View.GONE);
        } else {
            rotateShowXButton();
        }
    }

    private void rotateShowPlusButton() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            plusIcon.startAnimation(rotateAnimationShowPlus);
        }
    }

    private void rotateShowXButton() {
        plusIcon.startAnimation(rotateAnimationShowX);
    }

    /**
     * Both rotations take 200 ms; the plus rotation waits 50 ms before starting. fillAfter keeps
     * the final angle, so the icon stays rotated once the animation ends.
     */
    private void initializeRotationAnimations() {
        rotateAnimationShowPlus.setDuration(200);
        rotateAnimationShowPlus.setStartOffset(50);
        rotateAnimationShowPlus.setFillAfter(true);

        rotateAnimationShowX.setDuration(200);
        rotateAnimationShowX.setFillAfter(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Drops any items added by the host, so the overlay shows no menu actions of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void initializeViews() {
        View v = getView();
        // Setting even a null click listener makes the root view clickable, so taps on the
        // darkened background are consumed instead of reaching views beneath.
        v.setOnClickListener(null);
        container = v.findViewById(R.id.container);
        facesContainer = (LinearLayout) v.findViewById(R.id.faces_container);
        shareWithBox = v.findViewById(R.id.share_with_box);
        postCamera = v.findViewById(R.id.post_camera);
        postPhotos = v.findViewById(R.id.post_photos);
        postVideo = v.findViewById(R.id.post_video);
        postNote = v.findViewById(R.id.post_note);
        postLocation = v.findViewById(R.id.post_location);
        postContentButton = v.findViewById(R.id.post_content_button);
        plusIcon = v.findViewById(R.id.plus_icon);

        // The video option appears only on API 18 and above; older devices never see it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            postVideo.setVisibility(View.VISIBLE);
        } else {
            postVideo.setVisibility(View.GONE);
        }

        postLocation.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Runs on every view teardown, matching the lock posted in onActivityCreated.
        eventBus.post(new LockOrientationEvent(false));
        if (shouldAnimateOnDestroyView) {
            eventBus.post(new TogglePostButtonEvent(false, true));
        }
        // isAttachingAnother is true after any option other than the post button, so the invite
        // check runs only when the overlay closes without moving on to an attach screen.
        if (!isAttachingAnother) {
            eventBus.post(new CheckShowInviteNowDialogEvent());
        }
        super.onDestroyView();
    }

    private void setupListeners() {
        // Every option sets isAttachingAnother before posting, so the later onDestroyView knows
        // the user went on to attach content.
        postCamera.setOnClickListener(view -> {
            Events.trackCameraProblem("postCamera button click");
            isAttachingAnother = true;
            Events.trackCameraProblem("posting event to bus");
            eventBus.post(new StartCameraEvent());
        });

        postPhotos.setOnClickListener(view -> {
            isAttachingAnother = true;
            eventBus.post(ClustersActivity.FragmentName.SELECT_PHOTOS_FRAGMENT);
        });

        // Does nothing once the fragment has no context. If storage permission is already held, it
        // opens the video picker at once. Otherwise it requests permission, and
        // onRequestPermissionsResult continues only if every permission is granted.
        postVideo.setOnClickListener(view -> {
            isAttachingAnother = true;
            if (getContext() != null) {
                if (PermissionUtils.writeReadExternalStorageGranted(this.getContext())) {
                    eventBus.post(ClustersActivity.FragmentName.SELECT_VIDEO_FRAGMENT);
                } else {
                    String[] permissions;
                    // READ_EXTERNAL_STORAGE is only requested from API 16; below that the write
                    // permission alone is requested.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                    } else {
                        permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    }
                    requestPermissions(permissions, 10002);
                }
            }
        });

        postNote.setOnClickListener(view -> {
            isAttachingAnother = true;
            eventBus.post(ClustersActivity.FragmentName.ADD_NOTE_FRAGMENT);
        });

        postLocation.setOnClickListener(view -> {
            isAttachingAnother = true;
            eventBus.post(ClustersActivity.FragmentName.POST_LOCATION_FRAGMENT);

        });

        postContentButton.setOnClickListener(view -> {
            // Closing through the post button counts as not attaching, so onDestroyView will post
            // CheckShowInviteNowDialogEvent.
            isAttachingAnother = false;
            hideAnimateViews();
        });
    }

    /**
     * Each option gets its own copy of the same animation so that each can take its own offset:
     * camera 0, photos 25, video 50, note 75, location 100 ms. The share box fades in alongside
     * them.
     */
    private void animateViews() {
        Animation postCamAnimation = AnimationUtils.loadAnimation(context, R.anim.share_option_animation);
        Animation postPhotoAnimation = AnimationUtils.loadAnimation(context, R.anim.share_option_animation);
        Animation postVideoAnimation = AnimationUtils.loadAnimation(context, R.anim.share_option_animation);
        Animation postNoteAnimation = AnimationUtils.loadAnimation(context, R.anim.share_option_animation);
        Animation postLocationAnimation = AnimationUtils.loadAnimation(context, R.anim.share_option_animation);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        postPhotoAnimation.setStartOffset(25);
        postVideoAnimation.setStartOffset(50);
        postNoteAnimation.setStartOffset(75);
        postLocationAnimation.setStartOffset(100);
        // Requires the container's background to be a TransitionDrawable; the 200 ms cross-fade
        // darkens the backdrop and is reversed on close.
        TransitionDrawable transition = (TransitionDrawable) container.getBackground();
        transition.startTransition(200);

        postCamera.startAnimation(postCamAnimation);
        postPhotos.startAnimation(postPhotoAnimation);
        postVideo.startAnimation(postVideoAnimation);
        postNote.startAnimation(postNoteAnimation);
        if (postLocation != null) {
            postLocation.startAnimation(postLocationAnimation);
        }
        shareWithBox.startAnimation(fadeInAnimation);
    }

    /**
     * Mirrors animateViews with the stagger reversed: camera 100, photos 75, video 50, note 25 ms.
     * Location keeps whatever offset the animation resource defines. Each listener sets its view
     * to GONE when its animation ends.
     */
    private void hideAnimateViews() {
        Animation postCamAnimation = AnimationUtils.loadAnimation(context, R.anim.share_option_hide_animation);
        Animation postPhotoAnimation = AnimationUtils.loadAnimation(context, R.anim.share_option_hide_animation);
        Animation postVideoAnimation = AnimationUtils.loadAnimation(context, R.anim.share_option_hide_animation);
        Animation postNoteAnimation = AnimationUtils.loadAnimation(context, R.anim.share_option_hide_animation);
        Animation postLocationAnimation = AnimationUtils.loadAnimation(context, R.anim.share_option_hide_animation);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        postCamAnimation.setStartOffset(100);
        postPhotoAnimation.setStartOffset(75);
        postVideoAnimation.setStartOffset(50);
        postNoteAnimation.setStartOffset(25);
        TransitionDrawable transition = (TransitionDrawable) container.getBackground();
        // Fades the backdrop back to the transition's first layer over 200 ms, matching the entry
        // cross-fade.
        transition.reverseTransition(200);

        // Removal of the fragment is tied to the end of the share box's fade-out, not to the
        // option animations.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shareWithBox.setVisibility(View.GONE);

                eventBus.post(new RemoveFragmentEvent(ClustersActivity.FragmentName.POST_OPTIONS_FRAGMENT));
            }
        });

        postCamAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                postCamera.setVisibility(View.GONE);
            }
        });

        postPhotoAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                postPhotos.setVisibility(View.GONE);
            }
        });

        postVideoAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                postVideo.setVisibility(View.GONE);
            }
        });

        postNoteAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                postNote.setVisibility(View.GONE);
            }
        });

        shareWithBox.startAnimation(fadeOutAnimation);
        postCamera.startAnimation(postCamAnimation);
        postPhotos.startAnimation(postPhotoAnimation);
        postVideo.startAnimation(postVideoAnimation);
        postNote.startAnimation(postNoteAnimation);
        if (postLocation != null) {
            postLocationAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    postLocation.setVisibility(View.GONE);
                }
            });
            postLocation.startAnimation(postLocationAnimation);
        }
        // Has an effect only below Lollipop, the only case where the X rotation was shown.
        rotateShowPlusButton();
        // After 50 ms it restores the post button itself while the close animation is still
        // running. Clearing the flag first keeps onDestroyView from posting the same toggle again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                shouldAnimateOnDestroyView = false;
                eventBus.post(new TogglePostButtonEvent(false, true));
            }
        }, 50);
    }

    /**
     * Builds the faces row from every member except the signed-in user: up to three faces, then a
     * "+N more" entry. For example, six other members give three faces and "+3 more". Exactly
     * three give three faces and no extra entry, because the loop ends before a fourth pass.
     */
    private void setupSharingWithMembers(ArrayList<ClusterMember> shareWithMembers) {
        if (shareWithMembers == null) {
            return;
        }

        // If no user id is stored, equals(null) is false for every member, so nobody is excluded.
        String currentUserId = ClusterApplication.getInstance().getApplicationPreferences()
                .getString("cluster_user_id", null);

        facesContainer.removeAllViews();
        int offset = 0;
        boolean breakFrom = false;

        ArrayList<ClusterMember> sortedFaces = new ArrayList<>();
        for (ClusterMember member : shareWithMembers) {
            // Members with a null user id are always kept.
            if (member.getUserId() == null || !member.getUserId().equals(currentUserId)) {
                if (member.getAvatarUrls() != null && member.getAvatarUrls().getSmall() != null) {
                    // Prepending puts members with a small avatar first, but in reverse of their
                    // input order. Input A (avatar), B (none), C (avatar) gives C, A, B.
                    sortedFaces.add(0, member);
                } else {
                    sortedFaces.add(member);
                }
            }
        }

        for (ClusterMember member : sortedFaces) {
            // offset counts the faces added. The else branch runs only on a fourth pass, which
            // needs at least four members, so remaining is at least 1 there.
            if (offset != 3) {
                View memberView = LayoutInflater.from(context).inflate(R.layout.sharing_member_row_item, facesContainer, false);
                TextView memberName = (TextView) memberView.findViewById(R.id.member_name);
                TextView avatarInitials = (TextView) memberView.findViewById(R.id.avatar_initials);
                ImageView avatar = (ImageView) memberView.findViewById(R.id.avatar);
                loadSharedWithMember(member, memberName, avatarInitials, avatar);
                facesContainer.addView(memberView);
                offset++;
            } else {
                int remaining = sortedFaces.size() - 3;
                if (remaining > 0) {
                    // show the plus more item
                    View memberView = LayoutInflater.from(context).inflate(R.layout.sharing_member_row_item, facesContainer, false);
                    TextView memberName = (TextView) memberView.findViewById(R.id.member_name);
                    ImageView avatarPlus = (ImageView) memberView.findViewById(R.id.avatar);

                    GlideApp.with(context)
                            .load(R.drawable.ic_empty_avatar)
                            .transform(new CircleCrop())
                            .into(avatarPlus);

                    memberName.setText(resources.getString(R.string.plus_x_more, remaining));
                    facesContainer.addView(memberView);
                }
                breakFrom = true;
            }

            if (breakFrom) {
                break;
            }
        }
    }

    /**
     * Leaves the row with its layout defaults when the member or their names are null. INVISIBLE
     * keeps the initials' space in the layout, so rows with and without photos line up.
     */
    private void loadSharedWithMember(ClusterMember member, TextView sharedWithName, TextView avatarInitials, ImageView avatar) {
        if (member == null || member.getNames() == null) {
            return;
        }
        sharedWithName.setText(member.getNames().getShortName());

        if (member.getAvatarUrls() != null && member.getAvatarUrls().getSmall() != null) {
            GlideApp.with(context)
                    .load(member.getAvatarUrls().getSmall())
                    .transform(new CircleCrop())
                    .into(avatar);
            avatarInitials.setVisibility(View.INVISIBLE);
        } else {
            GlideApp.with(context)
                    .load(R.drawable.ic_empty_avatar)
                    .transform(new CircleCrop())
                    .into(avatar);
            avatarInitials.setText(member.getNames().getInitials());
            avatarInitials.setVisibility(View.VISIBLE);
        }

        // Tapping a face asks the host to open that member's profile photo screen.
        avatar.setOnClickListener(v -> {
            eventBus.post(new AttachProfilePhotoFragmentEvent(member, true));
        });
    }

    /**
     * Lets other screens close the overlay through the bus. Unlike the post button, it leaves
     * isAttachingAnother unchanged.
     */
    @Subscribe
    public void onEvent(ClosePostOptionsEvent event) {
        hideAnimateViews();
    }
}
