/*
 * Shows a dialog that looks up an invitation code and lets the user accept it. The code travels in
 * the fragment arguments from newInstance to onCreateDialog, which starts the lookup and builds a
 * view whose buttons stay hidden behind a "looking up" area. A successful lookup swaps in the
 * space's banner and name. A failed lookup shows a toast and closes the dialog. Accepting only
 * posts an AcceptInvitationCodeEvent on the default EventBus, so whatever subscribes to it does
 * the joining.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterInvitationCodeRequest;
import com.synetro.android.events.AcceptInvitationCodeEvent;
import com.synetro.android.models.Cluster;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterInvitationCodeResponse;
import com.synetro.android.utils.GlideApp;

import org.greenrobot.eventbus.EventBus;

public class AcceptInvitationCodeDialog extends DialogFragment {
    private static final String INVITATION_CODE = "invitation_code";
    /**
     * Set from getActivity() in onCreateDialog; the image loader and the failure toast both use
     * it.
     */
    private Context context;
    private String invitationCode;
    private View buttonContainer;
    private View lookingUpContainer;
    private ImageView clusterBannerImage;
    private TextView clusterFoundText;
    
    
    /**
     * The code goes into the arguments Bundle rather than a field, so it is still there when the
     * framework recreates the fragment.
     */
    public static AcceptInvitationCodeDialog newInstance(String invitationCode) {
        AcceptInvitationCodeDialog fragment = new AcceptInvitationCodeDialog();
        Bundle args = new Bundle();
        args.putString(INVITATION_CODE, invitationCode);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Bundle args = getArguments();
        if (args != null && args.containsKey(INVITATION_CODE)) {
            invitationCode = args.getString(INVITATION_CODE);
        }
        else {
            dismiss();
        }
        
        // Look up invite code
        lookupInvitationCode();

        // Inflate the view for the dialog box
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // No parent is given, because the AlertDialog takes the view through setView.
        View view = inflater.inflate(R.layout.dialog_accept_invitation_code, null);
        View cancelButton = view.findViewById(R.id.cancel_button);
        View acceptButton = view.findViewById(R.id.accept_button);
        buttonContainer = view.findViewById(R.id.button_container);
        lookingUpContainer = view.findViewById(R.id.looking_up_container);
        clusterBannerImage = (ImageView) view.findViewById(R.id.banner_image);
        clusterFoundText = (TextView) view.findViewById(R.id.cluster_found);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AcceptInvitationCodeDialog.this.dismiss();
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The event is posted before dismissing, and it carries only the code string, so a
                // subscriber does not need this fragment to still exist.
                acceptInvitationCode();
                AcceptInvitationCodeDialog.this.dismiss();
            }
        });
        builder.setView(view);
        
        return builder.create();
    }
    
    /**
     * Hides the lookup area and reveals the buttons, banner and prompt, so the user can only
     * accept once a space has been found.
     */
    private void showFoundClusterDetails(Cluster cluster) {
        lookingUpContainer.setVisibility(View.GONE);
        buttonContainer.setVisibility(View.VISIBLE);
        clusterBannerImage.setVisibility(View.VISIBLE);
        clusterFoundText.setVisibility(View.VISIBLE);
        String bannerUrl = cluster.getBannerImages().getBanner();
        
        // A space with no banner URL keeps the image view visible but loads nothing into it.
        if (bannerUrl != null) {
            GlideApp.with(context)
                    .load(bannerUrl)
                    .into(clusterBannerImage);
        }
        clusterFoundText.setText("Do you want to join the " + cluster.getName() + " space?");
    }
    
    private void lookupInvitationCode() {
        GetClusterInvitationCodeRequest request = new GetClusterInvitationCodeRequest(invitationCode);
        request.get(new ApiRequest.ApiResponseListener() {
            
            @Override
            public void onSuccess(ApiResponse response) {
                ClusterInvitationCodeResponse codeResponse = (ClusterInvitationCodeResponse) response.getDeserializedResult();
                // The answer can arrive after the dialog is gone, as a failure can.
                if (getFragmentManager() != null) {
                    showFoundClusterDetails(codeResponse.getCluster());
                }
            }
            
            @Override
            public void onFailure(ApiResponse response) {
                // context stays null if onCreateDialog never ran, and the toast is skipped in that
                // case.
                if (context != null) {
                    Toast.makeText(context, R.string.unable_to_find_invitation_code, Toast.LENGTH_LONG).show();
                }
                if (getFragmentManager() != null) {
                    AcceptInvitationCodeDialog.this.dismiss();
                }
            }
            
        });
    }
    
    private void acceptInvitationCode() {
        AcceptInvitationCodeEvent event = new AcceptInvitationCodeEvent(invitationCode);
        EventBus.getDefault().post(event);
    }
}
