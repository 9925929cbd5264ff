/*
 * Shows a space's shareable invitation link and lets the user copy or share it. onActivityCreated
 * reads the invitation id, space name and skip flag from the arguments. It then fetches the code
 * and, on success, builds the link text from INVITE_URL plus the code. Tapping the link copies it,
 * and the share button sends a plain-text ACTION_SEND. Both do nothing until the code has loaded.
 * A TogglePostButtonEvent is posted when the view is built and again when it is destroyed, and the
 * optional skip menu item posts InvitationLinkSkippedEvent.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetInvitationCodeRequest;
import com.synetro.android.events.InvitationLinkSkippedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.InvitationCodeResponse;

public class InvitationLinkFragment extends TabletFragment {

    private static final String INVITATION_CODE_ID = "invitation_code_id";
    private static final String CLUSTER_NAME = "cluster_name";
    private static final String SHOULD_SHOW_SKIP_BUTTON = "should_show_skip_button";

    /**
     * Fixed prefix; setInvitationCodeText appends the fetched code to it.
     */
    private static final String INVITE_URL = "https://links.appmaker.example/i/";
    private static final String SHARE_TYPE = "text/plain";

    private TextView invitationCodeLink;
    private Button shareLinkButton;

    /**
     * Assigned in onActivityCreated, before any click can reach shareCode, which reads it.
     */
    private static Resources resources;
    /**
     * Null until the fetch succeeds. The two click handlers check it to block copying and sharing
     * before then.
     */
    private String invitationCodeValue;
    private String clusterName;
    private boolean shouldShowSkipButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        actionbarTitleResource = R.string.invitation_link;
        hasDarkened = true;
    }

    @Override
    protected View getSubView() {
        // Posted as the view is built; onDestroyView posts the matching event with different
        // arguments when the view goes away.
        eventBus.post(new TogglePostButtonEvent(true));
        return LayoutInflater.from(context).inflate(R.layout.fragment_invitation_link, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        eventBus.post(new TogglePostButtonEvent(false, true));
    }

    /**
     * This factory omits the skip flag, so onActivityCreated reads false and no skip item is
     * shown.
     */
    public static InvitationLinkFragment newInstance(String id, String clusterName) {
        InvitationLinkFragment fragment = new InvitationLinkFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putString(INVITATION_CODE_ID, id);
        args.putString(CLUSTER_NAME, clusterName);

        return fragment;
    }

    public static InvitationLinkFragment newInstance(String id, String clusterName, boolean shouldShowSkipButton) {
        InvitationLinkFragment fragment = new InvitationLinkFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putString(INVITATION_CODE_ID, id);
        args.putString(CLUSTER_NAME, clusterName);
        args.putBoolean(SHOULD_SHOW_SKIP_BUTTON, shouldShowSkipButton);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String invitationCodeId = null;
        resources = getResources();

        Bundle bundle = getArguments();
        initializeViews();
        setupListeners();

        if (bundle != null) {
            invitationCodeId = bundle.getString(INVITATION_CODE_ID);
            clusterName = bundle.getString(CLUSTER_NAME);
            shouldShowSkipButton = bundle.getBoolean(SHOULD_SHOW_SKIP_BUTTON, false);
            // The menu may already have been built while shouldShowSkipButton was still false.
            // Invalidating makes onCreateOptionsMenu run again and add the skip item.
            if (shouldShowSkipButton) {
                ((Activity)context).invalidateOptionsMenu();
            }
        }

        // Called even when there were no arguments, in which case the id passed is null.
        getInvitationCodeFromId(invitationCodeId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // Cleared first so only this fragment's skip item, or whatever the base class adds,
        // remains.
        if (shouldShowSkipButton) {
            inflater.inflate(R.menu.menu_invitation_link, menu);
            menu.findItem(R.id.action_skip).setVisible(true);
        } else {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // After posting the skip event, the item still falls through to the base class handling.
        if (id == R.id.action_skip) {
            notifyInviteLinkSkipped();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initializeViews() {
        View rootView = getView();

        rootView.setOnClickListener(null);
        invitationCodeLink = (TextView) rootView.findViewById(R.id.invitation_link);
        shareLinkButton = (Button) rootView.findViewById(R.id.share_link_button);
    }

    private void setupListeners() {
        invitationCodeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like sharing, copying waits until the code has loaded.
                if (invitationCodeValue != null) {
                    copyLinkToClipboard();
                }
            }
        });

        shareLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (invitationCodeValue != null) {
                    shareCode();
                }
            }
        });
    }

    /**
     * Copies what the link view shows, once the code has loaded.
     */
    private void copyLinkToClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Invitation Link", invitationCodeLink.getText().toString());
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(context, "Link copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    private void shareCode() {
        String subject = resources.getString(R.string.join_my_space);
        // The space name from the arguments is formatted into the message; it may be null if it
        // was not supplied.
        String invitationMessage = resources.getString(R.string.join_my_x_space, clusterName);
        String invitationLink = invitationCodeLink.getText().toString();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The shared text is the message, a newline, then the link exactly as the link view shows
        // it.
        shareIntent.putExtra(Intent.EXTRA_TEXT, (invitationMessage + '\n' + invitationLink));
        shareIntent.setType(SHARE_TYPE);
        startActivity(shareIntent);
    }

    private void getInvitationCodeFromId(String invitationCodeId) {
        GetInvitationCodeRequest request = new GetInvitationCodeRequest(invitationCodeId);
        request.get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                InvitationCodeResponse invitationCodeResponse = ((InvitationCodeResponse) response.getDeserializedResult());
                // Setting this field enables copying and sharing; the view text is updated right
                // after.
                invitationCodeValue = invitationCodeResponse.getInvitationCode().getCode();

                setInvitationCodeText();
            }

            // On failure, invitationCodeValue stays null, so the link is never set and sharing
            // and copying stay off; a toast says so.
            @Override
            public void onFailure(ApiResponse response) {
                // On failure, invitationCodeValue stays null, so the link text is never set.
                Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setInvitationCodeText() {
        // For example, code "ab12cd" gives INVITE_URL followed directly by "ab12cd", with no
        // separator added.
        invitationCodeLink.setText(INVITE_URL.concat(invitationCodeValue));
    }

    private void notifyInviteLinkSkipped() {
        // This fragment does not navigate itself; a subscriber to the event decides what happens
        // after a skip.
        eventBus.post(new InvitationLinkSkippedEvent());
    }
}
