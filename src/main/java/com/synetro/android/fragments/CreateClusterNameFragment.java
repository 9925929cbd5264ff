/*
 * Runs the naming step of space creation. onActivityCreated takes the space type from the
 * arguments, looks up a default name in Utils.clusterTypesMap, and lets saved state replace both
 * the name and the overlay flag. Until the intro overlay is dismissed, the naming controls are
 * hidden; dismissing it (or coming back after it was dismissed) fills the name field through
 * setupClusterNameField. The next button appears only while the field has text. Tapping it posts
 * CreateClusterNameSelectedEvent with the typed text, or the hint when the field is blank, and
 * logs an analytics event. The host activity must supply the NavigationAnimationManager, or
 * attaching fails.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.CreateClusterNameSelectedEvent;
import com.synetro.android.managers.NavigationAnimationManager;
import com.synetro.android.managers.NavigationAnimationManagerProvider;
import com.synetro.android.utils.Utils;

import java.util.HashMap;

public class CreateClusterNameFragment extends TabletFragment {

    // Constants
    private static final String CLUSTER_TYPE = "cluster_type";
    /**
     * Bundle keys: CLUSTER_TYPE is read from the arguments, while CLUSTER_NAME and
     * HAS_DISMISSED_OVERLAY round-trip through the saved instance state.
     */
    private static final String CLUSTER_NAME = "cluster_name";
    /**
     * A default name equal to this value gets the stored last name put in front of it in
     * setupClusterNameField.
     */
    private static final String FAMILY = "Family";
    private static final String HAS_DISMISSED_OVERLAY = "has_dismissed_overlay";

    // Views
    private RelativeLayout overlayContainer;
    private EditText clusterNameField;
    private View nextButton;

    // Class specific variables
    private NavigationAnimationManager navigationAnimationManager;
    private String clusterType;
    private String clusterName;
    /**
     * Stays false until the overlay's dismiss button is tapped. It is saved so a recreated
     * fragment skips the overlay and goes straight to the name field.
     */
    private boolean hasDismissedOverlay;

    /**
     * Only finishCreateClusterNameHandler posts this, after a 100 ms delay; the next button calls
     * finishCreateClusterName directly instead.
     */
    private Runnable transitionRunnable = () -> finishCreateClusterName();

    @Override
    protected View getSubView() {
        return LayoutInflater.from(context).inflate(R.layout.fragment_create_cluster_name, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasDarkened = true;
        actionbarTitleResource = R.string.name_your_space;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The dismiss handler needs this manager to show the toolbar. A host without the provider
        // interface fails here at attach time, rather than later when the overlay is dismissed.
        if (context instanceof NavigationAnimationManagerProvider) {
            navigationAnimationManager = ((NavigationAnimationManagerProvider) context).getNavigationAnimationManager();

        } else {
            throw new RuntimeException(context.getClass().getSimpleName() + " should implement " + NavigationAnimationManagerProvider.class + " interface");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        //Get the cluster type
        clusterType = bundle.getString(CLUSTER_TYPE);
        // If no type argument was given, clusterName stays null; setupClusterNameField later turns
        // null into an empty field.
        if (clusterType != null) {
            //Look up the default name for the type via a map
            clusterName = Utils.clusterTypesMap.get(clusterType);
        }

        //Restore the saved state, e.g. after orientation changes
        if (savedInstanceState != null) {
            // onSaveInstanceState always writes both keys. So on recreation the saved name, which
            // may be the user's own edit, replaces the type's default looked up just above.
            clusterName = savedInstanceState.getString(CLUSTER_NAME);
            hasDismissedOverlay = savedInstanceState.getBoolean(HAS_DISMISSED_OVERLAY);
        }

        initializeViews();
        setupListeners();

        // Overlay branch: the naming container is hidden and the container's top padding is zeroed
        // so the overlay fills the screen. The original padding is captured first so the dismiss
        // handler can put it back.
        if (!hasDismissedOverlay) {
            hideKeyboard();
            final int childFragmentContainerPlainPadding = (getView().findViewById(R.id.child_fragment_container).getPaddingTop());
            // Because attachToRoot is true, inflate returns overlayContainer itself, so the lookup
            // of dismiss_overlay below searches the whole container.
            RelativeLayout createOverlay = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.create_cluster_overlay, overlayContainer, true);

            getView().findViewById(R.id.naming_container).setVisibility(View.GONE);
            getView().findViewById(R.id.child_fragment_container).setPadding(0, 0, 0, 0);
            // The example hint set here also serves as the name used by finishCreateClusterName
            // when the field is left blank. It is only set on this branch.
            clusterNameField.setHint(R.string.name_your_space_example);

            // Dismissing reverses the overlay setup: it shows the toolbar, hides the overlay
            // title, message, image and button, restores the captured padding, and reveals the
            // naming container. setupClusterNameField runs last, after the field is visible.
            createOverlay.findViewById(R.id.dismiss_overlay).setOnClickListener(v -> {
                hasDismissedOverlay = true;
                navigationAnimationManager.showToolbar();
                getView().findViewById(R.id.create_overlay_title).setVisibility(View.GONE);
                getView().findViewById(R.id.create_overlay_message).setVisibility(View.GONE);
                getView().findViewById(R.id.primary_image).setVisibility(View.GONE);
                getView().findViewById(R.id.child_fragment_container).setPadding(0, childFragmentContainerPlainPadding, 0, 0);
                getView().findViewById(R.id.dismiss_overlay).setVisibility(View.GONE);
                getView().findViewById(R.id.naming_container).setVisibility(View.VISIBLE);
                setupClusterNameField();
            });
        } else {
            setupClusterNameField();
        }

    }

    @Override
    protected void setupActionbar() {
        super.setupActionbar();
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        // The activity may be gone or may have no support action bar, and either case would make
        // the title call throw.
        if(activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(actionbarTitleResource);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Views exist only after onActivityCreated, and the field is filled only once the overlay
        // is dismissed. Before that, the last known clusterName is saved unchanged.
        if (clusterNameField != null && hasDismissedOverlay) {
            // The live text is read only once the overlay is gone, because that is when
            // setupClusterNameField has filled the field.
            clusterName = clusterNameField.getText().toString();
        }
        outState.putBoolean(HAS_DISMISSED_OVERLAY, hasDismissedOverlay);
        outState.putString(CLUSTER_NAME, clusterName);
    }

    /**
     * The type is written into the same Bundle object that was passed to setArguments, so it is
     * present when onActivityCreated reads it.
     */
    public static CreateClusterNameFragment newInstance(String clusterType) {
        CreateClusterNameFragment fragment = new CreateClusterNameFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        args.putString(CLUSTER_TYPE, clusterType);
        return fragment;
    }

    private void initializeViews() {
        View rootView = getView();

        rootView.setOnClickListener(null);
        overlayContainer = (RelativeLayout) rootView.findViewById(R.id.overlay_container);
        clusterNameField = (EditText) rootView.findViewById(R.id.cluster_name_field);
        nextButton = rootView.findViewById(R.id.next_button);
    }

    private void setupListeners() {
        clusterNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any character, including spaces, shows the button. For example, "  " shows it,
                // and finishCreateClusterName then falls back to the hint because the trimmed text
                // is empty.
                if (editable != null && editable.length() != 0) {
                    nextButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(View.GONE);
                }

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishCreateClusterName();
            }
        });
    }

    private void finishCreateClusterNameHandler() {
        Handler handler = new Handler();
        handler.postDelayed(transitionRunnable, 100);
    }

    private void finishCreateClusterName() {
        isAttachingAnother = true;

        String clusterName;
        // A blank or whitespace-only entry falls back to the hint. Otherwise the untrimmed text is
        // sent, so " Home" is posted with its leading space.
        if (clusterNameField.getText().toString().trim().length() == 0) {
            clusterName = clusterNameField.getHint().toString();
        } else {
            clusterName = clusterNameField.getText().toString();
        }

        // The event bus carries the chosen name to whatever subscriber moves the flow forward;
        // this fragment does not navigate itself.
        eventBus.post(new CreateClusterNameSelectedEvent(clusterName));

        HashMap<String, String> properties = new HashMap<>();
        properties.put("Cluster Name", clusterName);
        // clusterType is null when no type argument was supplied, and it is sent as is.
        properties.put("Cluster Category", clusterType);
        ClusterApplication.getInstance().trackEvent("Create Cluster Name Finished", properties);
    }

    private void setupClusterNameField() {
        // A missing type or saved name would otherwise reach setText and equals as null.
        clusterName = (clusterName == null) ? "" : clusterName; // Avoids setting the text to null

        // For example, a stored last name "Doe" turns "Family" into "Doe Family". A restored name
        // that already reads "Doe Family" no longer equals FAMILY, so the prefix is not added
        // twice.
        if (clusterName.equals(FAMILY)) {
            SharedPreferences applicationPreferences = ClusterApplication.getInstance().getApplicationPreferences();
            String lastName = applicationPreferences.getString("last_name", null);

            if (lastName != null) {
                clusterName = lastName.concat(" ").concat(clusterName);
            }
        }

        clusterNameField.setText(clusterName);
        clusterNameField.requestFocus();
        // The keyboard request is deferred 300 ms so it runs after the focus request above, rather
        // than in the same pass.
        clusterNameField.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(clusterNameField, 0);
            }
        }, 300);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field's window token is used, so this needs initializeViews to have run first, which
        // onActivityCreated guarantees.
        imm.hideSoftInputFromWindow(clusterNameField.getWindowToken(), 0);
    }
}
