/*
 * Shows one member's name and current role with a single button that flips the role through a
 * server request. getSubView reads the id and member from the arguments and builds the layout.
 * showRole draws the role and the button label from member.isAdmin(). changeRole sends the
 * opposite role; on success it stores that role in member, redraws and posts a refresh event for
 * the cluster's details.
 */
package com.synetro.android.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.PromoteDemoteMemberRequest;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.responses.ApiResponse;

/**
 * A member's role in a space, admin or member, and the button that changes it: an admin can be
 * made a member again and a member an admin. The members list opens it only for members whose
 * permissions allow either.
 */
public class PromoteDemoteMemberFragment extends TabletFragment {

    private static final String CLUSTER_ID = "cluster_id";
    private static final String CLUSTER_MEMBER = "cluster_member";

    private String clusterId;
    private ClusterMember member;
    private TextView roleText;
    private Button changeRoleButton;

    public static PromoteDemoteMemberFragment newInstance(String clusterId, ClusterMember member) {
        PromoteDemoteMemberFragment fragment = new PromoteDemoteMemberFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        args.putString(CLUSTER_ID, clusterId);
        args.putSerializable(CLUSTER_MEMBER, member);

        return fragment;
    }

    @Override
    protected View getSubView() {
        // context, resources and eventBus are inherited. member must be non-null, because its name
        // is read at once.
        clusterId = getArguments().getString(CLUSTER_ID);
        member = (ClusterMember) getArguments().getSerializable(CLUSTER_MEMBER);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * resources.getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView nameText = new TextView(context);
        nameText.setTextSize(20);
        nameText.setText(member.getNames().getFullName());
        layout.addView(nameText);

        roleText = new TextView(context);
        layout.addView(roleText);

        changeRoleButton = new Button(context);
        changeRoleButton.setOnClickListener(view -> changeRole());
        layout.addView(changeRoleButton);

        showRole();
        return layout;
    }

    private void showRole() {
        roleText.setText(member.isAdmin() ? "Admin" : "Member");
        changeRoleButton.setText(member.isAdmin() ? "Remove as admin" : "Make admin");
    }

    private void changeRole() {
        // For example, a member whose isAdmin() is false gives admin true, so the request promotes
        // them; after success the screen reads "Admin" with a "Remove as admin" button.
        final boolean admin = !member.isAdmin();
        // The button stays disabled until the response arrives, so a second tap cannot send
        // another request while one is pending.
        changeRoleButton.setEnabled(false);
        new PromoteDemoteMemberRequest(clusterId, member.getUserId(), admin).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                member.setAdmin(admin);
                // The response can arrive after the view is destroyed. The member object is
                // updated either way, but the widgets are touched only while a view exists.
                if (getView() != null) {
                    showRole();
                    changeRoleButton.setEnabled(true);
                }
                // This event is sent even when the screen is gone, so the cluster's details reload
                // with the new role.
                eventBus.post(new RefreshClusterDetailsEvent(clusterId));
            }

            @Override
            public void onFailure(ApiResponse apiResponse) {
                // On failure member keeps its old role, so the labels are still right and only the
                // button needs re-enabling.
                if (getView() != null) {
                    changeRoleButton.setEnabled(true);
                    Toast.makeText(context, "Unable to change the role. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
