/*
 * Shows a screen from which the user asks to join a cluster, with one of two layouts depending on
 * whether a request is already on record. The cluster id and the requested flag arrive in the
 * argument bundle built by newInstance, and onActivityCreated reads them back before touching any
 * view. A tap on the request button posts a RequestClusterAccessRequest, and on success the flag,
 * the bundle and the visible layout all change together. A tap on the invitation link opens an
 * AcknowledgementDialog whose texts come from the static resources field.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.RequestClusterAccessRequest;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.responses.ApiResponse;

public class ClusterAccessFragment extends Fragment {

    private static final String CLUSTER_ID = "cluster_id";
    private static final String HAS_REQUESTED_ACCESS = "has_requested_access";
    private static Resources resources;

    private String clusterId;

    private View requestAccessButton;
    private View hasRequestedAccessContainer;
    private View hasNotRequestedAccessContainer;
    private View wasInvited;
    private boolean hasRequestedAccess;

    private Context context;

    /**
     * Both values travel in the argument bundle, so the fragment can be rebuilt from its arguments
     * alone.
     */
    public static ClusterAccessFragment newInstance(String clusterId, boolean hasRequestedAccess) {

        ClusterAccessFragment fragment = new ClusterAccessFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putString(CLUSTER_ID, clusterId);
        args.putBoolean(HAS_REQUESTED_ACCESS, hasRequestedAccess);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stored in a static field that showInformationDialog reads, so this must run before any
        // click can reach that method.
        ClusterAccessFragment.resources = getResources();

        context = getActivity();

        // Assumes the fragment was built through newInstance; without arguments, args is null and
        // the next line throws.
        Bundle args = getArguments();
        clusterId = args.getString(CLUSTER_ID);
        hasRequestedAccess = args.getBoolean(HAS_REQUESTED_ACCESS);

        // Order matters: checkHasRequestedAccess and setupListeners use the view fields set here,
        // and getView is non-null only because onCreateView has already returned the inflated
        // layout.
        initializeViews();
        checkHasRequestedAccess();
        setupListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cluster_access, container, false);
    }

    private void initializeViews() {
        View view = getView();
        requestAccessButton = view.findViewById(R.id.request_access_button);
        hasRequestedAccessContainer = view.findViewById(R.id.has_requested_layout);
        hasNotRequestedAccessContainer = view.findViewById(R.id.has_not_requested_layout);
        wasInvited = view.findViewById(R.id.was_invited);
    }

    /**
     * Keeps exactly one of the two containers visible, so the request button is hidden once a
     * request is on record.
     */
    private void checkHasRequestedAccess() {
        if (hasRequestedAccess) {
            hasNotRequestedAccessContainer.setVisibility(View.GONE);
            hasRequestedAccessContainer.setVisibility(View.VISIBLE);
        } else {
            hasRequestedAccessContainer.setVisibility(View.GONE);
            hasNotRequestedAccessContainer.setVisibility(View.VISIBLE);
        }
    }

    private void setupListeners() {
        requestAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAccess();
            }
        });
        wasInvited.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInformationDialog();
            }
        });
    }

    private void showInformationDialog() {
        AcknowledgementDialog dialog = AcknowledgementDialog.newInstance(
                resources.getString(R.string.invitation_help),
                resources.getString(R.string.invitation_help_explanation),
                resources.getString(R.string.okay));
        dialog.show(getFragmentManager(), "InfoDialog");
    }

    /**
     * On failure only a toast is shown and no state changes, so the button stays visible and the
     * user can try again.
     */
    private void requestAccess() {
        new RequestClusterAccessRequest(clusterId).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                Toast.makeText(context, R.string.requested_access, Toast.LENGTH_SHORT).show();
                // The arguments change with the field, so a fragment rebuilt from them shows the
                // request as made.
                hasRequestedAccess = true;
                getArguments().putBoolean(HAS_REQUESTED_ACCESS, true);
                checkHasRequestedAccess();
            }

            @Override
            public void onFailure(ApiResponse response) {
                Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public interface AccessRequestedListener {
        public void onAccessRequested();
    }
}
