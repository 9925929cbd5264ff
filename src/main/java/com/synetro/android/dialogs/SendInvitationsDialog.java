/*
 * Shows an invitation prompt for a cluster's pending members, with an editable message, a
 * recipient summary and the cluster banner. The factory stores the cluster name, banner locations
 * and members in the arguments. onCreateDialog reads them, drops members that are not pending and
 * wires three clickable views. Each click posts a SendInvitationsEvent with its own action on the
 * default EventBus and dismisses the dialog, and onDestroy posts a final DISMISSED event when the
 * fragment is removed.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.events.SendInvitationsEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.utils.GlideApp;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SendInvitationsDialog extends DialogFragment {

    /**
     * Argument keys shared by newInstance and onCreateDialog.
     */
    private static final String CLUSTER_NAME = "cluster_name";
    private static final String BANNER_URL = "banner_url";
    private static final String BANNER_ASSET_URL = "banner_asset_url";
    private static final String BANNER_ID = "banner_id";
    private static final String CLUSTER_MEMBERS = "clusterMembers";

    private EventBus eventBus = EventBus.getDefault();

    /**
     * ArrayList is Serializable, but its ClusterMember elements must be too for the arguments to
     * survive being saved.
     */
    public static SendInvitationsDialog newInstance(String clusterName, String bannerUrl, String bannerAssetUrl, String bannerId, ArrayList<ClusterMember> clusterMembers) {
        SendInvitationsDialog dialog = new SendInvitationsDialog();
        Bundle bundle = new Bundle();
        dialog.setArguments(bundle);

        bundle.putString(SendInvitationsDialog.CLUSTER_NAME, clusterName);
        bundle.putSerializable(SendInvitationsDialog.CLUSTER_MEMBERS, clusterMembers);
        bundle.putString(SendInvitationsDialog.BANNER_ASSET_URL, bannerAssetUrl);
        bundle.putString(SendInvitationsDialog.BANNER_URL, bannerUrl);
        bundle.putString(SendInvitationsDialog.BANNER_ID, bannerId);

        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        Bundle argumentsBundle = getArguments();
        String clusterName = argumentsBundle.getString(SendInvitationsDialog.CLUSTER_NAME);
        // Unchecked cast; the value is whatever list newInstance stored, possibly null, which
        // getPendingMembers accepts.
        ArrayList<ClusterMember> clusterMembers = (ArrayList<ClusterMember>) argumentsBundle.getSerializable(SendInvitationsDialog.CLUSTER_MEMBERS);
        String bannerUrl = argumentsBundle.getString(BANNER_URL);
        String bannerAssetUrl = argumentsBundle.getString(BANNER_ASSET_URL);
        String bannerId = argumentsBundle.getString(BANNER_ID);

        // Inflated without a parent because the AlertDialog supplies the container once setView is
        // called.
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_send_invitations, null);

        // Get references to views
        final EditText invitationMessageField = (EditText) dialogLayout.findViewById(R.id.invitation_message_field);
        TextView toField = (TextView) dialogLayout.findViewById(R.id.to_field);
        ImageView clusterBannerImageView = (ImageView) dialogLayout.findViewById(R.id.cluster_banner);
        View postMoreButton = dialogLayout.findViewById(R.id.post_more_button);
        View sendInvitesButton = dialogLayout.findViewById(R.id.send_invites_button);

        // Feed invitation message data to views
        invitationMessageField.setText(getResources().getString(R.string.default_invite_message, clusterName));

        // Only pending members are named as recipients, and the first one's short name leads the
        // summary.
        ArrayList<ClusterMember> pendingMembers = getPendingMembers(clusterMembers);
        String userName = pendingMembers.get(0).getNames().getShortName();

        // One pending member shows just the name; with four, the x_and_y_more text is filled with
        // that name and 3.
        if (pendingMembers.size() == 1) {
            toField.setText(userName);
        } else {
            toField.setText(getResources().getString(R.string.x_and_y_more, userName, pendingMembers.size() - 1));
        }

        // With no banner id, the cluster_blue color resource becomes the background. Otherwise a
        // local file at bannerAssetUrl is loaded if it exists, and the remote bannerUrl is used
        // when that path is null or absent.
        if (bannerId != null) {
            if (bannerAssetUrl != null) {
                File bannerFile = new File(bannerAssetUrl);
                if (bannerFile.exists()) {
                    GlideApp.with(getActivity()).load(bannerFile)
                            .centerCrop()
                            .into(clusterBannerImageView);
                } else {
                    GlideApp.with(getActivity()).load(bannerUrl)
                            .centerCrop()
                            .into(clusterBannerImageView);
                }
            } else {
                GlideApp.with(getActivity()).load(bannerUrl)
                        .centerCrop()
                        .into(clusterBannerImageView);
            }
        } else {
            clusterBannerImageView.setBackgroundDrawable(getResources().getDrawable(R.color.cluster_blue));
        }

        // Tapping the recipient line asks for more members instead of editing them here.
        toField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eventBus.post(new SendInvitationsEvent(SendInvitationsEvent.SEND_INVITATIONS_ACTION.INVITE_MORE_MEMBERS));
                dismiss();
            }
        });

        // Like the recipient line, this posts its action and dismisses, leaving what follows to
        // the event's receiver.
        postMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eventBus.post(new SendInvitationsEvent(SendInvitationsEvent.SEND_INVITATIONS_ACTION.ADD_MORE_PHOTOS));
                dismiss();
            }
        });

        sendInvitesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this action carries data: the message as currently edited, which is the
                // default text if the user left it untouched.
                eventBus.post(new SendInvitationsEvent(SendInvitationsEvent.SEND_INVITATIONS_ACTION.SEND_INVITATIONS, invitationMessageField.getText().toString()));
                dismiss();
            }
        });

        alertDialogBuilder.setView(dialogLayout);
        Dialog dialog = alertDialogBuilder.create();
        // Keeps the keyboard closed when the dialog opens, even though the message field is
        // editable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Focus starts on the send button rather than on the message field.
        sendInvitesButton.requestFocus();

        return dialog;
    }

    /**
     * Keeps pending members in their original order; a null list gives an empty result.
     */
    private ArrayList<ClusterMember> getPendingMembers(ArrayList<ClusterMember> clusterMembers) {

        ArrayList<ClusterMember> pendingClusterMembers = new ArrayList<>();
        if (clusterMembers != null) {
            for (ClusterMember member : clusterMembers) {
                if (member.isPending()) {
                    pendingClusterMembers.add(member);
                }
            }
        }

        return pendingClusterMembers;
    }

    @Override
    public void onDestroy() {

        // Posted once the dialog is closed for good: after a button's action (so the prompt may
        // come back, as it does once more members are added), a back press or an outside touch.
        // A dialog recreated with its screen stays open and posts nothing.
        if (isRemoving()) {
            eventBus.post(new SendInvitationsEvent(SendInvitationsEvent.SEND_INVITATIONS_ACTION.DISMISSED));
        }
        super.onDestroy();
    }
}
