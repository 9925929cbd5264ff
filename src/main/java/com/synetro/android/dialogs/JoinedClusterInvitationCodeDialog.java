/*
 * Shows a success dialog after a cluster is joined through an invitation code, with a message
 * naming the cluster and its banner image loaded through Glide. The factory stores the cluster
 * data in the fragment arguments, and onCreateDialog reads them back. The single button hands the
 * cluster id to the hosting activity through ShowClusterListener and then dismisses the dialog.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.utils.GlideApp;

public class JoinedClusterInvitationCodeDialog extends DialogFragment {

    /**
     * Argument keys shared by newInstance and onCreateDialog.
     */
    private static final String CLUSTER_ID = "cluster_id";
    private static final String CLUSTER_NAME = "cluster_name";
    private static final String BANNER_IMAGE = "cluster_banner_image";
    private static final String INVITER_AVATAR = "inviter_avatar_image";
    /**
     * Hosting activity captured in onCreateDialog and used later by showNextSteps, so that method
     * relies on the dialog having been built first.
     */
    private Context context;

    /**
     * @return A fragment for display a {@link JoinedClusterInvitationCodeDialog}
     */
    public static JoinedClusterInvitationCodeDialog newInstance(String clusterId, String clusterName, String inviterAvatarImage, String bannerImage) {

        JoinedClusterInvitationCodeDialog joinedClusterInvitationDialog = new JoinedClusterInvitationCodeDialog();
        Bundle args = new Bundle();
        joinedClusterInvitationDialog.setArguments(args);

        args.putString(JoinedClusterInvitationCodeDialog.CLUSTER_ID, clusterId);
        args.putString(JoinedClusterInvitationCodeDialog.CLUSTER_NAME, clusterName);
        args.putString(JoinedClusterInvitationCodeDialog.INVITER_AVATAR, inviterAvatarImage);
        args.putString(JoinedClusterInvitationCodeDialog.BANNER_IMAGE, bannerImage);

        return joinedClusterInvitationDialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        context = getActivity();
        final Resources resources = getResources();
        final Bundle argumentsBundle = getArguments();

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogLayout = inflater.inflate(R.layout.dialog_joined_cluster_invitation_code, null);
        alertDialogBuilder.setView(dialogLayout);

        alertDialogBuilder.setTitle(resources.getString(R.string.success));

        TextView clusterTextView = (TextView) dialogLayout.findViewById(R.id.joined_cluster_message);
        ImageView bannerImageView = (ImageView) dialogLayout.findViewById(R.id.banner_image);

        // Final so that the click listener below can capture it.
        final String clusterId = argumentsBundle.getString(CLUSTER_ID);
        String clusterName = argumentsBundle.getString(CLUSTER_NAME);
        String clusterInviterProfileImage = argumentsBundle.getString(INVITER_AVATAR);
        String clusterBannerImage = argumentsBundle.getString(BANNER_IMAGE);

        // The cluster name fills the placeholder of the localized message.
        clusterTextView.setText(resources.getString(R.string.joined_cluster_invite_code_message, clusterName));
        GlideApp.with(getActivity()).load(clusterBannerImage).into(bannerImageView);

        // The button forwards the id captured above instead of reading the arguments again.
        alertDialogBuilder.setPositiveButton(resources.getString(R.string.show_me), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showNextSteps(clusterId);
            }
        });

        return alertDialogBuilder.create();
    }

    /**
     * The activity must implement ShowClusterListener; otherwise the cast throws
     * ClassCastException before the dialog is dismissed.
     */
    private void showNextSteps(String clusterId) {

        ((ShowClusterListener) context).onShowCluster(clusterId);
        dismiss();
    }

    /**
     * Implemented by the hosting activity; it receives the id of the joined cluster when the user
     * taps the button.
     */
    public interface ShowClusterListener {
        void onShowCluster(String clusterId);
    }
}
