/*
 * Shows a note field and posts its text as a NotePostedEvent on the event bus, triggered by the
 * tablet actionbar icon or the action_post_note menu item; empty text is refused with a toast.
 * When built by the product-flavor factory, an intro overlay first covers the field, which is
 * disabled and prefilled with an invite message naming the cluster. Dismissing the overlay
 * re-enables the field, shows the toolbar, hides the overlay and opens the keyboard. The dismissed
 * flag is kept in instance state, so a recreated fragment skips the overlay. The host context must
 * provide a NavigationAnimationManager.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.ChangeTabsVisibilityEvent;
import com.synetro.android.events.NotePostedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.managers.NavigationAnimationManager;
import com.synetro.android.managers.NavigationAnimationManagerProvider;

/**
 * Fragment for posting a note.
 */
public class PostNoteFragment extends TabletFragment {

    /**
     * Argument key written only by the boolean factory.
     */
    private static final String PHOTO_ADDITION_ENABLED = "photo_addition_enabled";
	private static final String CLUSTER_NAME = "cluster_name";
    /**
     * onActivityCreated checks only whether this key is present; its presence alone turns the
     * overlay on.
     */
    private static final String PRODUCT_FLAVOR = "product_flavor";
    /**
     * Instance-state key holding whether the overlay was dismissed.
     */
    private static final String HAS_DISMISSED_OVERLAY = "hasDismissedOverlay";

    private static final int NOTE_FIELD_SP = 29;

    @BindView(R.id.note_field)
    EditText noteField;
    @BindView(R.id.note_container) View noteContainer;
    @BindView(R.id.overlay_container)
    RelativeLayout overlayContainer;

    private boolean shouldShowOverlay = false;
    private boolean hasDismissedOverlay;

    private NavigationAnimationManager navigationAnimationManager;

    /**
     * Use this factory method to create a new instance of this fragment.
     * @param clusterName The name of the current cluster.
     * @param productFlavor The current flavor of the app.
     * @return A new instance of fragment PostNoteFragment.
     */
    public static PostNoteFragment newInstance(String clusterName, ClusterApplication.PRODUCT_FLAVOR productFlavor) {
        PostNoteFragment fragment = new PostNoteFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        args.putString(CLUSTER_NAME, clusterName);
        args.putSerializable(PRODUCT_FLAVOR, productFlavor);

        return fragment;
    }

    /**
     * Builds arguments without PRODUCT_FLAVOR, so fragments from this factory never show the intro
     * overlay.
     */
    public static PostNoteFragment newInstance(String clusterName, boolean isPhotoAdditionEnabled) {
        PostNoteFragment fragment = new PostNoteFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        args.putString(CLUSTER_NAME, clusterName);
        args.putBoolean(PHOTO_ADDITION_ENABLED, isPhotoAdditionEnabled);

        return fragment;
    }

    public PostNoteFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Posted at creation, before any view exists.
        eventBus.post(new ChangeTabsVisibilityEvent(true));

        actionbarTitleResource = R.string.add_note;
        hasDarkened = true;
    }

    @Override
    public void onAttach(Context context) {
      super.onAttach(context);
      // Fails at attach time, so a host without a NavigationAnimationManager breaks immediately
      // rather than later, when the overlay is dismissed.
      if (!(context instanceof NavigationAnimationManagerProvider)) {
          throw new RuntimeException(context.getClass().getSimpleName() + " should implement " + NavigationAnimationManagerProvider.class + " interface");
      }
      navigationAnimationManager = ((NavigationAnimationManagerProvider) context).getNavigationAnimationManager();
    }

    @Override
    protected View getSubView() {

        eventBus.post(new TogglePostButtonEvent(true));

        return LayoutInflater.from(context).inflate(R.layout.fragment_post_note, null);
    }

    @Override
    public void onDestroyView() {
        // Posted as the view is torn down, counterpart to the TogglePostButtonEvent(true) sent
        // from getSubView.
        eventBus.post(new TogglePostButtonEvent(false, true));

        super.onDestroyView();
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(PRODUCT_FLAVOR)) {
            shouldShowOverlay = true;
        }

        // Restores the dismissed flag, so after a configuration change the overlay is not shown
        // again over text the user may have edited.
        if (savedInstanceState != null) {
            hasDismissedOverlay = savedInstanceState.getBoolean(HAS_DISMISSED_OVERLAY);
        }

		// Must run after shouldShowOverlay is set, because it reads that flag. It must also run
		// before the overlay code, because it binds noteField.
		initializeViews();

        if (shouldShowOverlay && !hasDismissedOverlay) {
            // arguments is non-null here, since shouldShowOverlay is set only when it is; "Group"
            // is the fallback when no cluster name was stored.
            String clusterName = arguments.containsKey(CLUSTER_NAME) ? arguments.getString(CLUSTER_NAME) : "Group";

            hideKeyboard();
            // With attachToRoot true, inflate returns overlayContainer itself, which is why the
            // RelativeLayout cast holds; the lookups that follow search the newly attached
            // overlay.
            final RelativeLayout overlayRelativeLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.create_cluster_overlay, overlayContainer, true);
            final TextView title = (TextView) overlayRelativeLayout.findViewById(R.id.create_overlay_title);
            final TextView message = (TextView) overlayRelativeLayout.findViewById(R.id.create_overlay_message);
            title.setText(R.string.create_cluster_intro_post_title);
            message.setText(R.string.create_cluster_intro_post_message);
            View okButton = overlayRelativeLayout.findViewById(R.id.dismiss_overlay);
            okButton.setOnClickListener(v -> {
                noteField.setEnabled(true);
                hasDismissedOverlay = true;

                navigationAnimationManager.showToolbar();
                // Hides the overlay
                getView().findViewById(R.id.create_trip_overlay_container).setVisibility(View.GONE);
                // The keyboard opens 250 ms after dismissal instead of immediately.
                noteField.postDelayed(() -> {
                    InputMethodManager imgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imgr.showSoftInput(noteField, 0);
                }, 250);
            });
            // The invite text stays in the field after dismissal, so posting without editing sends
            // it.
            noteField.setText(resources.getString(R.string.default_invite_message, clusterName));
            noteField.setEnabled(false);
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Persists the dismissed flag for onActivityCreated to read back.
        outState.putBoolean(HAS_DISMISSED_OVERLAY, hasDismissedOverlay);
    }

    @Override
	protected void setupTabletUI() {
		super.setupTabletUI();

		View actionbarIcon = dialogActionbarContainer
				.findViewById(R.id.dialog_actionbar_icon);
		actionbarIcon.setVisibility(View.VISIBLE);
		actionbarIcon.setOnClickListener(v -> postNote());

	}

	@Override
	protected void setupActionbar() {
		super.setupActionbar();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		// The menu_add_note menu supplies the action_post_note item handled in
		// onOptionsItemSelected.
		inflater.inflate(R.menu.menu_add_note, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_post_note) {
			postNote();
		}

		return super.onOptionsItemSelected(item);
	}

	private void initializeViews() {

		View globalView = getView();
		globalView.setOnClickListener(null);
        // Binds noteField and the other annotated views; nothing may touch them before this call.
        ButterKnife.bind(this, globalView);

		// Instantiate typefaces
		Typeface regularTypeFace = Typeface.createFromAsset(
				context.getAssets(), "Roboto-Light.ttf");

		// Apply typeface to views
		noteField.setTypeface(regularTypeFace);


        // Without the overlay, the field takes focus and the keyboard opens after 300 ms; with the
        // overlay, the keyboard opens only after dismissal.
        if (!shouldShowOverlay) {
        noteField.requestFocus();
        noteField.postDelayed(() -> {
            InputMethodManager imgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.showSoftInput(noteField, 0);
        }, 300);
        }

	}

	private void postNote() {
        String note = noteField.getText().toString();

        // Empty text, including an untouched field, shows a toast and posts nothing.
        if (note == null || note.isEmpty()) {
            Toast.makeText(context, "Please enter a note to post.", Toast.LENGTH_SHORT).show();
        } else {
            eventBus.post(new NotePostedEvent(note));
            // The keyboard is hidden only after a successful post, so after the toast the user
            // keeps typing.
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        // Uses noteField's window token, so it requires the views to be bound first.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(noteField.getWindowToken(), 0);
    }
}
