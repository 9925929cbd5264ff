/*
 * Lets the user type an invitation code to join a space. On submit, the keyboard is hidden and the
 * controls are locked behind a spinner. The code is then checked locally (at least six letters or
 * digits) before the server is asked for the matching space. On success, the fragment either
 * accepts the invitation at once and shows the joined dialog after that call succeeds, or stores
 * the code in application preferences and shows the dialog straight away. Every failure goes
 * through showAcknowledgementDialog, which unlocks the controls again.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.activities.WebViewActivity;
import com.synetro.android.api.AcceptInvitationCodeRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterInvitationCodeRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.dialogs.JoinedClusterInvitationCodeDialog;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterInvitationCodeResponse;

public class EnterInvitationCodeFragment extends TabletFragment {

    /**
     * Keys for the factory arguments. INVITATION_TO_ACCEPT is also the preferences key
     * saveInvitationCode writes the code under.
     */
    private static final String SHOULD_ACCEPT_CODE = "should_accept_code";
    /**
     * Help page opened in WebViewActivity when the help button is tapped.
     */
    private static final String INVITE_HELP_LINK = "https://app.example/ios/faq/finding-code/";
    public static final String INVITATION_TO_ACCEPT = "invitation_to_accept";

    private EditText invitationCodeField;
    private Button submitInvitation;
    private Button inviteHelp;
    private ProgressBar progressBar;
    private TextView errorMessage;
    /**
     * True applies only when there are no arguments. When arguments exist but lack the key,
     * onActivityCreated reads false.
     */
    private boolean shouldAcceptCode = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasDarkened = true;
        actionbarTitleResource = R.string.join_space;
    }

    public static EnterInvitationCodeFragment newInstance(boolean shouldAcceptCode) {
        EnterInvitationCodeFragment fragment = new EnterInvitationCodeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putBoolean(SHOULD_ACCEPT_CODE, shouldAcceptCode);

        return fragment;
    }

    /**
     * Same as the one-argument factory, but also passes a code to prefill the field.
     */
    public static EnterInvitationCodeFragment newInstance(boolean shouldAcceptCode, String invitationCode) {
        EnterInvitationCodeFragment fragment = new EnterInvitationCodeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putString(INVITATION_TO_ACCEPT, invitationCode);
        args.putBoolean(SHOULD_ACCEPT_CODE, shouldAcceptCode);

        return fragment;
    }

    @Override
    protected View getSubView() {
        return LayoutInflater.from(context).inflate(R.layout.fragment_enter_invitation_code, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String invitationToAccept = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Arguments replace the field default. A fragment built by either factory always has
            // this key, so the false fallback is used only for bundles built elsewhere.
            shouldAcceptCode = bundle.getBoolean(SHOULD_ACCEPT_CODE, false);
            invitationToAccept = bundle.getString(INVITATION_TO_ACCEPT);
        }
        initializeViews();
        setupListeners();

        // A prefilled code is only placed in the field; the user still has to tap submit for it to
        // be checked.
        if (invitationToAccept != null) {
            invitationCodeField.setText(invitationToAccept);
        }
    }

    private void initializeViews() {
        View rootView = getView();

        rootView.setOnClickListener(null);
        invitationCodeField = (EditText) rootView.findViewById(R.id.invite_code_field);
        submitInvitation = (Button) rootView.findViewById(R.id.submit_invite);
        inviteHelp = (Button) rootView.findViewById(R.id.invite_help);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_spinner);
        errorMessage = (TextView) rootView.findViewById(R.id.error_message);

        invitationCodeField.requestFocus();

        // The keyboard is shown 100 ms after the focus request rather than immediately.
        invitationCodeField.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(invitationCodeField, 0);
            }
        }, 100);
    }

    /**
     * setAllFieldsDisabled and setAllFieldsEnabled swap the submit button and spinner and lock or
     * unlock the field. Only showAcknowledgementDialog unlocks them again. After a successful
     * join, showNewClusterDialog hides the spinner but leaves submit hidden and the field
     * disabled.
     */
    private void setAllFieldsDisabled() {
        submitInvitation.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        invitationCodeField.setEnabled(false);
    }

    private void setAllFieldsEnabled() {
        progressBar.setVisibility(View.GONE);
        submitInvitation.setVisibility(View.VISIBLE);
        invitationCodeField.setEnabled(true);
    }

    private void setupListeners() {
        submitInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                setAllFieldsDisabled();
                checkInvitationCode(invitationCodeField.getText().toString());
            }
        });

        inviteHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchInviteHelp();
            }
        });
    }

    private void launchInviteHelp() {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("webview_url", INVITE_HELP_LINK);
        startActivity(intent);
    }

    private void showErrorMessage(int resourceId) {
        String message = resources.getString(resourceId);
        showAcknowledgementDialog(message);
    }

    private void showAcknowledgementDialog(String message) {
        // Unlocking first lets the user correct the code and submit again once the dialog closes.
        setAllFieldsEnabled();

        AcknowledgementDialog dialog = AcknowledgementDialog.newInstance(resources.getString(R.string.invite_code), message);
        try {
            dialog.show(getFragmentManager(), "AcknowledgementDialog");
        } catch (Exception e) {
        }

    }

    private void checkInvitationCode(String invitationCode) {
        // Codes failing the local check never reach the server and go straight to the invalid-code
        // message.
        if (isValidInvitationCode(invitationCode)) {
            getClusterWithInvitationCode(invitationCode);

        } else {
            showErrorMessage(R.string.invalid_invitation_code);
        }
    }

    private void showNewClusterDialog(String clusterId, String clusterName, String profilePictureUrl, String headerPictureUrl) {
        progressBar.setVisibility(View.GONE);

        JoinedClusterInvitationCodeDialog dialog = JoinedClusterInvitationCodeDialog.newInstance(clusterId, clusterName, profilePictureUrl, headerPictureUrl);
        try {
            dialog.show(getFragmentManager(), "JoinedClusterInvitationCodeDialog");

        } catch (Exception e) {
        }
    }

    /**
     * The joined dialog is shown once the accept succeeds; a failure shows the generic error.
     */
    private void addUserToCluster(String invitationCode, final ClusterInvitationCodeResponse invitationResponse) {
        AcceptInvitationCodeRequest request = new AcceptInvitationCodeRequest(invitationCode);
        request.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                // The dialog uses the space details from the earlier GET response; the accept
                // response itself is not read.
                showNewClusterDialog(invitationResponse.getCluster().getId(),
                        invitationResponse.getCluster().getName(),
                        invitationResponse.getClusterUser().getAvatarUrls().getSmall(),
                        invitationResponse.getCluster().getBannerImages().getBanner());
            }

            @Override
            public void onFailure(ApiResponse response) {
                // Any accept failure, whatever its response code, gets the generic message.
                showErrorMessage(R.string.generic_error);
            }
        });
    }

    private void saveInvitationCode(String invitationCode) {
        SharedPreferences applicationPreferences = ClusterApplication.getInstance().getApplicationPreferences();
        SharedPreferences.Editor editor = applicationPreferences.edit();
        editor.putString(INVITATION_TO_ACCEPT, invitationCode);
        // commit writes synchronously, so the code is stored before the dialog below is shown.
        editor.commit();
    }

    private void getClusterWithInvitationCode(final String invitationCode) {
        GetClusterInvitationCodeRequest request = new GetClusterInvitationCodeRequest(invitationCode);
        request.get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Accept now, the dialog shown once the accept succeeds, or store the code to
                // accept later and show the dialog below at once.
                if (shouldAcceptCode) {
                    // The parsed response is passed along so the dialog can be built once the
                    // accept call succeeds; the return skips the immediate dialog below.
                    addUserToCluster(invitationCode, (ClusterInvitationCodeResponse) response.getDeserializedResult());
                    return;
                } else {
                    saveInvitationCode(invitationCode);
                }

                ClusterInvitationCodeResponse invitationResponse = ((ClusterInvitationCodeResponse) response.getDeserializedResult());
                showNewClusterDialog(invitationResponse.getCluster().getId(),
                        invitationResponse.getCluster().getName(),
                        invitationResponse.getClusterUser().getAvatarUrls().getSmall(),
                        invitationResponse.getCluster().getBannerImages().getBanner());
            }

            @Override
            public void onFailure(ApiResponse response) {
                // A 404 means the server knows no such code. Every other failure gets the generic
                // message.
                if (response.getResponseCode() == 404) {
                    showErrorMessage(R.string.invalid_invitation_code);
                } else {
                    showErrorMessage(R.string.generic_error);
                }
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The root view's token is used, so this works whichever child currently has focus.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Requires length of 6 or more and only characters that Character.isLetterOrDigit accepts,
     * which includes non-Latin letters. For example, "ab12cd" passes, "ab-12c" fails on the
     * hyphen, and "abc12" is too short; there is no upper length limit.
     */
    private boolean isValidInvitationCode(String invitationCode) {
        if (invitationCode.length() < 6) {
            return false;
        }

        for (char character : invitationCode.toCharArray()) {
            if (!Character.isLetterOrDigit(character)) {
                return false;
            }
        }

        return true;
    }
}
