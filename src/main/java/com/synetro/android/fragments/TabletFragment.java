/*
 * Base fragment that shows a sub-view inside a shared layout and, on big tablets, presents it as a
 * fixed-size dialog over a background that can be darkened. onAttach stores the context and the
 * static resources. onCreateView inflates fragment_tablet and adds getSubView() to it.
 * onActivityCreated finds the containers and runs checkShouldSetupTabletUI, which either sizes the
 * dialog and shows its own title bar or sets the activity's action bar title, and on small tablets
 * posts an orientation lock on the default EventBus. onDestroyView undoes the darkening and the
 * lock unless isAttachingAnother is set.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.events.CheckShowInviteNowDialogEvent;
import com.synetro.android.events.LockOrientationEvent;
import com.synetro.android.fragments.base.BaseFragment;
import com.synetro.android.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class TabletFragment extends BaseFragment{
    /**
     * Set once darkenBackground runs and never cleared here, so a view that is built again later
     * is darkened at once instead of after the delay.
     */
    protected boolean hasDarkened;

    protected boolean shouldDarkenBackground;

    /**
     * Static, so every instance shares the value from the most recent onAttach; it must be set
     * before checkShouldSetupTabletUI or onDestroyView reads it.
     */
    protected static Resources resources;

    /**
     * A string resource id; zero means no title, and then neither title path sets any text.
     */
    protected int actionbarTitleResource;

    /**
     * When true, onDestroyView skips both branches, so the background and the orientation lock
     * stay as they are for the fragment placed on top.
     */
    protected boolean isAttachingAnother;

    protected Context context;

    /**
     * Sizes in dp, converted to pixels in checkShouldSetupTabletUI.
     */
    protected static final int DIALOG_WIDTH = 540;

    protected static final int DIALOG_HEIGHT = 600;

    protected EventBus eventBus;

    protected ViewGroup dialogActionbarContainer;
    private View childFragmentContainer;

    public TabletFragment(){
        super();

        eventBus = EventBus.getDefault();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        resources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet, container, false);

        ViewGroup childContainer = (ViewGroup) v.findViewById(R.id.child_fragment_container);
        // The subclass's sub-view goes into child_fragment_container, the same view that
        // initializeViews later finds and checkShouldSetupTabletUI resizes.
        childContainer.addView(getSubView());

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because setupUI reads getView(), which exists only after onCreateView has
        // returned.
        setupUI();
    }

    protected View getSubView(){
        return null;
    }

    @Override
    public void onResume() {
        // Cleared on each resume, so the flag covers only a teardown that happens while another
        // fragment is being attached.
        isAttachingAnother = false;
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (!isAttachingAnother && shouldDarkenBackground && getView() != null) {
            getView().setBackgroundResource(android.R.color.transparent);

            eventBus.post(new LockOrientationEvent(false));

            // Closing a SelectClusteredPhotosFragment does not post the invite dialog check; every
            // other darkened fragment does.
            if (!(this instanceof SelectClusteredPhotosFragment)) {
                eventBus.post(new CheckShowInviteNowDialogEvent());
            }
        } else if (!isAttachingAnother && resources.getBoolean(R.bool.isSmallTablet)) {
            // A fragment that never darkened unlocks what checkShouldSetupTabletUI locked too.
            eventBus.post(new LockOrientationEvent(false));
        }

        super.onDestroyView();
    }

    protected void checkShouldSetupTabletUI(View childFragmentContainer, final View dialogActionbarContainer){
        if (resources.getBoolean(R.bool.isBigTablet)){
            // The fraction is kept: at 1.5 pixels per dp the container is 810 x 900 px.
            final float numberPxInDp = Utils.getNumberPxInDp(context);

            ViewGroup.LayoutParams params = childFragmentContainer.getLayoutParams();
            params.height = (int) (numberPxInDp * DIALOG_HEIGHT);
            params.width = (int) (numberPxInDp * DIALOG_WIDTH);
            childFragmentContainer.setLayoutParams(params);

            if (dialogActionbarContainer != null) {
                dialogActionbarContainer.setVisibility(View.VISIBLE);

                // Only positive ids are applied here, while setupActionbar() accepts any non-zero
                // id.
                if (actionbarTitleResource > 0) {
                    TextView actionBarTitle = (TextView) dialogActionbarContainer.findViewById(R.id.dialog_actionbar_title);
                    actionBarTitle.setText(actionbarTitleResource);
                }
            }

            // A first showing darkens 300 ms later through the Handler. A fragment that has
            // darkened before darkens immediately, even when shouldDarkenBackground is now false.
            if (shouldDarkenBackground){
                if (!hasDarkened){
                    new Handler().postDelayed(darkenBackgroundTask, 300);
                } else {
                    darkenBackground();
                }
            } else {
                if (hasDarkened){
                    darkenBackground();
                }
            }

            // Hook for subclasses, called only in the big-tablet branch, after sizing and after
            // darkening has run or been scheduled.
            setupTabletUI();
        } else {
            setupActionbar();
        }

        // The unlock for this is posted in onDestroyView, unless another fragment is attached
        // over this one.
        if (resources.getBoolean(R.bool.isSmallTablet)) {
            eventBus.post(new LockOrientationEvent(true));
        }
    }

    private Runnable darkenBackgroundTask = new Runnable() {
        @Override
        public void run() {
            darkenBackground();
        }
    };

    protected void setupTabletUI(){
        // Sub-classes should override this
    }

    protected void setupActionbar(){
        if (actionbarTitleResource != 0){
            String title = resources.getString(actionbarTitleResource);
            setupActionbar(title);
        }
    }

    protected void setupActionbar(String title){
        // Called even when the activity has no support action bar.
        setHasOptionsMenu(true);

        if (getActivity() != null && (getActivity() instanceof AppCompatActivity)){
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    private void setupUI(){
        initializeViews();

        checkShouldSetupTabletUI(childFragmentContainer, dialogActionbarContainer);
    }

    private void initializeViews(){
        View v = getView();

        childFragmentContainer = v.findViewById(R.id.child_fragment_container);
        dialogActionbarContainer = (ViewGroup) v.findViewById(R.id.dialog_actionbar_container);
    }

    private void darkenBackground() {
        if (getView() != null) {
            getView().setBackgroundResource(R.color.transparent_black);
        }

        // Set even when there is no view, so a later checkShouldSetupTabletUI darkens without the
        // delay.
        hasDarkened = true;
    }
}
