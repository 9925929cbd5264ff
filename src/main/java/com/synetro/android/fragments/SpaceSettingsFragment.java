/*
 * Backs the settings screen for one cluster: it reads a Cluster and an optional list of
 * permission-setting strings from the fragment arguments, fills the name field and switches from
 * them, and enables each action row according to the cluster's own permission list. Switch changes
 * and the Done button send API requests built from the shared cluster and
 * clusterPermissionSettings fields; a failed permission request undoes the local change and
 * redraws the switches. Navigation to other screens, cluster refresh and leaving all go out as
 * event-bus posts. Confirmation dialogs answer back through ConfirmationButtonClickedEvent, and
 * onEvent uses the request code to pick the next step. The order matters: views are found and
 * filled in onActivityCreated before onResume attaches any listener, so the initial values send
 * nothing.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.ArchiveClusterRequest;
import com.synetro.android.api.EditClusterPermissionSettingsRequest;
import com.synetro.android.api.EditClusterRequest;
import com.synetro.android.api.LeaveClusterRequest;
import com.synetro.android.api.MuteClusterRequest;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.events.AttachAddMembersFragmentEvent;
import com.synetro.android.events.AttachChooseCoverPhotoFragmentEvent;
import com.synetro.android.events.AttachClusterMembersFragmentEvent;
import com.synetro.android.events.ClusterDeletedEvent;
import com.synetro.android.events.ClusterSettingsUpdatedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterDetailResponse;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

/**
 * Uses eventBus, context, resources, isAttachingAnother, showDoneCancel and the action bar hooks,
 * none declared here, so it depends on SettingsBaseFragment to provide them before onCreate and
 * onActivityCreated run.
 */
public class SpaceSettingsFragment extends SettingsBaseFragment {

    /**
     * The three permission switches mirror membership of their values in
     * clusterPermissionSettings; alertsSwitch shows the inverse of cluster.isMuted().
     */
    private Switch editGroupSwitch;
    private Switch inviteMembersSwitch;
    private Switch postContentSwitch;
    private TextView membersCount;
    private View inviteMembers;
    private View changeCoverPhoto;
    private View shareLargeGroup;
    private View backupMedia;
    private Switch alertsSwitch;
    private View leaveCluster;

    /**
     * Both are shown only when a permission-settings list came in the arguments, and are set to
     * GONE otherwise.
     */
    private View editPermissionsTitle;
    private View editPermissionsContainer;

    /**
     * Supplies the id for every request sent from here; it can be replaced later by setCluster.
     */
    private Cluster cluster;
    private ArrayList<ClusterMember> clusterMembers;
    /**
     * Edited in place by the switch handlers and sent whole to the server on each change. Null
     * means the permission section is hidden.
     */
    private ArrayList<String> clusterPermissionSettings;
    /** Set while revertSwitch redraws the switches, whose listeners then send nothing. */
    private boolean isRevertingSwitch;

    /**
     * Bundle keys shared by newInstance and onActivityCreated.
     */
    private static final String CLUSTER = "cluster_object";
    private static final String CLUSTER_PERMISSION_SETTINGS = "cluster_permission_settings";
    private static final String CLUSTER_MEMBERS = "cluster_members";

    private EditText clusterNameField;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Empties whatever menu the host has built, so this screen shows no option items of its
        // own.
        menu.clear();
    }

    /*
    Lifecycle and Initialization Functions
     */

    public static SpaceSettingsFragment newInstance(Cluster cluster, ArrayList<String> clusterPermissionSettings) {
        // The arguments put here are read back in onActivityCreated rather than in onCreate,
        // because they are needed only once the view exists.
        SpaceSettingsFragment f = new SpaceSettingsFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        args.putSerializable(CLUSTER, cluster);
        args.putSerializable(CLUSTER_PERMISSION_SETTINGS, clusterPermissionSettings);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, longer than the view, so
        // ClusterSettingsUpdatedEvent can reach setCluster when no view is bound;
        // setupMembersCount checks for a null view because of this.
        eventBus.register(this);
        actionbarTitleResource = R.string.settings;
        shouldDarkenBackground = true;
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    protected View getSubView() {
        // Posted each time the base class builds the sub-view; onDestroyView posts the matching
        // two-argument form.
        eventBus.post(new TogglePostButtonEvent(true));
        // Inflated with no parent, so the base class decides where the returned view is placed.
        return LayoutInflater.from(context).inflate(R.layout.fragment_space_settings, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        eventBus.post(new TogglePostButtonEvent(false, true));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The members list is read only when a cluster key is present.
            if (bundle.containsKey(CLUSTER)) {
                clusterMembers = (ArrayList<ClusterMember>) bundle.get(CLUSTER_MEMBERS);
                // A cluster already set through setCluster is kept ahead of the argument copy.
                if (cluster == null) {
                    cluster = (Cluster) getArguments().get(CLUSTER);
                }
            }
            if (bundle.containsKey(CLUSTER_PERMISSION_SETTINGS)){
                clusterPermissionSettings = (ArrayList<String>) bundle.get(CLUSTER_PERMISSION_SETTINGS);
            }
        }

        // Views must be found before setupClusterSettings, which writes into them and would
        // otherwise hit null fields.
        initializeViews();
        setupClusterSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached only on resume, after onActivityCreated has set every switch, so
        // the initial setChecked calls fire no requests. Each resume replaces the switch
        // listeners, and onPause removes the text watcher so it is not added twice.
        setupListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this removal, the next onResume would add a second watcher.
        clusterNameField.removeTextChangedListener(textWatcher);
        hideKeyboard();
    }

    private void initializeViews() {
        View v = getView();
        v.setOnClickListener(null);
        editPermissionsTitle = v.findViewById(R.id.edit_permissions_title);
        editPermissionsContainer = v.findViewById(R.id.edit_permissions_container);
        editGroupSwitch = (Switch) v.findViewById(R.id.edit_group_switch);
        inviteMembersSwitch = (Switch) v.findViewById(R.id.invite_members_switch);
        postContentSwitch = (Switch) v.findViewById(R.id.post_content_switch);
        clusterNameField = (EditText) v.findViewById(com.synetro.android.tripcast.R.id.cluster_name);
        membersCount = (TextView) v.findViewById(R.id.members_count);
        inviteMembers = v.findViewById(R.id.invite_members);
        changeCoverPhoto = v.findViewById(R.id.change_cover_photo);
        shareLargeGroup = v.findViewById(R.id.share_large_group);
        backupMedia = v.findViewById(R.id.backup_media);
        alertsSwitch = (Switch) v.findViewById(R.id.alerts_switch);
        leaveCluster = v.findViewById(R.id.leave_cluster);

        // Keeps the name field from starting focused, so the keyboard does not open on entry.
        clusterNameField.clearFocus();
    }

    private void setupClusterSettings() {
        // The presence of the list alone decides whether the section shows; an empty list still
        // shows it, with all three switches off.
        if (clusterPermissionSettings != null) {
            showEditPermissionSettings();
            setupEditPermissionsSettings();
        } else {
            hideEditPermissionSettings();
        }
        setupClusterName();
        setupMembersCount();
        setupAlertsSwitch();
        setupPermissions();
    }

    private void setupClusterName() {
        // A null name leaves whatever text the field already holds.
        if (cluster.getName() != null) {
            clusterNameField.setText(cluster.getName());
        }
    }

    private void setupMembersCount() {
        // For example, a count of 5 is formatted through R.string.x_members. A count of zero
        // leaves the layout's default text.
        if (cluster.getMembersCount() > 0 && membersCount != null) {
            membersCount.setText(resources.getString(R.string.x_members, cluster.getMembersCount()));
        }
    }

    private void showEditPermissionSettings() {
        editPermissionsTitle.setVisibility(View.VISIBLE);
        editPermissionsContainer.setVisibility(View.VISIBLE);
    }

    private void hideEditPermissionSettings() {
        editPermissionsTitle.setVisibility(View.GONE);
        editPermissionsContainer.setVisibility(View.GONE);
    }

    private void setupEditPermissionsSettings() {
        // Each switch below is checked exactly when its value string is in the list, so calling
        // this again redraws all three from the list.
        if (clusterPermissionSettings == null) return;
        if (clusterPermissionSettings.contains(ClusterDetailResponse.ClusterPermissionSettings.EDIT_METADATA.getValue())) {
            editGroupSwitch.setChecked(true);
        } else {
            editGroupSwitch.setChecked(false);
        }

        if (clusterPermissionSettings.contains(ClusterDetailResponse.ClusterPermissionSettings.MANAGE_MEMBERS.getValue())) {
            inviteMembersSwitch.setChecked(true);
        } else {
            inviteMembersSwitch.setChecked(false);
        }

        if (clusterPermissionSettings.contains(ClusterDetailResponse.ClusterPermissionSettings.POST.getValue())) {
            postContentSwitch.setChecked(true);
        } else {
            postContentSwitch.setChecked(false);
        }

    }

    private void setupPermissions() {
        ArrayList<String> permissions = cluster.getPermissions();
        // With no permission list, every control keeps its layout default enabled state.
        if (permissions == null) return;
        // Each cluster permission string enables one control, and a control whose string is absent
        // is disabled.
        if (permissions.contains(Cluster.ClusterPermissions.EDIT_NAME.getValue())) {
            clusterNameField.setEnabled(true);
        } else {
            clusterNameField.setEnabled(false);
        }
        if (permissions.contains(Cluster.ClusterPermissions.EDIT_BANNER.getValue())){
            changeCoverPhoto.setEnabled(true);
        } else {
            changeCoverPhoto.setEnabled(false);
        }
        if (permissions.contains(Cluster.ClusterPermissions.ARCHIVE.getValue())){
            backupMedia.setEnabled(true);
        } else {
            backupMedia.setEnabled(false);
        }
        if (permissions.contains(Cluster.ClusterPermissions.INVITE_MEMBERS.getValue())){
            inviteMembers.setEnabled(true);
        } else {
            inviteMembers.setEnabled(false);
        }
        if (permissions.contains(Cluster.ClusterPermissions.MANAGE_INVITATION_CODE.getValue())){
            shareLargeGroup.setEnabled(true);
        } else {
            shareLargeGroup.setEnabled(false);
        }
    }

    private void setupAlertsSwitch(){
        // Muted means alerts are off, so the switch is unchecked.
        if (cluster.isMuted()){
            alertsSwitch.setChecked(false);
        } else {
            alertsSwitch.setChecked(true);
        }
    }

    private void setupListeners() {
        editGroupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (!isRevertingSwitch) updateEditGroupPermissionSetting(checked);
            }
        });
        inviteMembersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (!isRevertingSwitch) updateInviteMembersPermissionSetting(checked);
            }
        });
        postContentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (!isRevertingSwitch) updatePostContentPermissionSetting(checked);
            }
        });
        clusterNameField.addTextChangedListener(textWatcher);
        membersCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isAttachingAnother = true;
                attachClusterMembersFragment();
            }
        });
        inviteMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isAttachingAnother = true;
                attachInviteMembersFragment();
            }
        });
        changeCoverPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eventBus.post(new AttachChooseCoverPhotoFragmentEvent(false));
            }
        });
        shareLargeGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The enum constant itself is posted as the event that names the screen to open.
                eventBus.post(ClustersActivity.FragmentName.INVITATION_LINK_FRAGMENT);
            }
        });
        backupMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmBackupMedia();
            }
        });
        alertsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Unlike the permission switches, this one is not guarded by isRevertingSwitch and
                // is not reverted; on failure it stays where the user left it.
                muteUnmuteCluster(checked);
            }
        });
        leaveCluster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leaveClusterConfirmation();
            }
        });
    }

    /*
    API Calls
     */

    private void updateEditGroupPermissionSetting(boolean settingChecked) {
        // Checking appends the EDIT_METADATA value and unchecking removes one occurrence of it.
        // The whole list is then sent, and the setting is passed along so a failure can undo just
        // this change.
        String clusterSetting = ClusterDetailResponse.ClusterPermissionSettings.EDIT_METADATA.getValue();
        if (settingChecked) {
            clusterPermissionSettings.add(clusterSetting);
        } else {
            if (clusterPermissionSettings.contains(clusterSetting)) {
                clusterPermissionSettings.remove(clusterSetting);
            }
        }
        updateClusterPermissionSettings(ClusterDetailResponse.ClusterPermissionSettings.EDIT_METADATA);
    }

    /**
     * Same pattern as the edit-group handler, for the MANAGE_MEMBERS value.
     */
    private void updateInviteMembersPermissionSetting(boolean settingChecked) {
        String clusterSetting = ClusterDetailResponse.ClusterPermissionSettings.MANAGE_MEMBERS.getValue();
        if (settingChecked) {
            clusterPermissionSettings.add(clusterSetting);
        } else {
            if (clusterPermissionSettings.contains(clusterSetting)) {
                clusterPermissionSettings.remove(clusterSetting);
            }
        }
        updateClusterPermissionSettings(ClusterDetailResponse.ClusterPermissionSettings.MANAGE_MEMBERS);
    }

    /**
     * Same pattern again, for the POST value.
     */
    private void updatePostContentPermissionSetting(boolean settingChecked) {
        String clusterSetting = ClusterDetailResponse.ClusterPermissionSettings.POST.getValue();
        if (settingChecked) {
            clusterPermissionSettings.add(clusterSetting);
        } else {
            if (clusterPermissionSettings.contains(clusterSetting)) {
                clusterPermissionSettings.remove(clusterSetting);
            }
        }
        updateClusterPermissionSettings(ClusterDetailResponse.ClusterPermissionSettings.POST);
    }

    private void updateClusterPermissionSettings(final ClusterDetailResponse.ClusterPermissionSettings clusterPermissionSettingsChoice) {
        if (clusterPermissionSettings == null) return;
        // The request carries the full current list, not just the changed entry, so the server
        // receives every setting on each toggle.
        EditClusterPermissionSettingsRequest editClusterPermissionSettingsRequest = new EditClusterPermissionSettingsRequest(cluster.getId(), clusterPermissionSettings);
        editClusterPermissionSettingsRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Do nothing.
            }

            @Override
            public void onFailure(ApiResponse response) {
                Toast.makeText(context, "We ran into an issue updating. Please try again!", Toast.LENGTH_SHORT).show();
                if (clusterPermissionSettingsChoice != null) {
                    // The local list was already changed before the request, so on failure it has
                    // to be undone here to match the server again.
                    revertSwitch(clusterPermissionSettingsChoice);
                }
            }
        });
    }

    private void revertSwitch(ClusterDetailResponse.ClusterPermissionSettings clusterPermissionSettingsChoice) {
        // Toggles the value back. If a failed check had added POST, it is present and gets
        // removed. If a failed uncheck had removed it, it is absent and gets added back.
        if(clusterPermissionSettings.contains(clusterPermissionSettingsChoice.getValue())){
            clusterPermissionSettings.remove(clusterPermissionSettingsChoice.getValue());
        } else {
            clusterPermissionSettings.add(clusterPermissionSettingsChoice.getValue());
        }
        // The flag must be set before redrawing, because setChecked fires the switch listeners,
        // which would otherwise send a new request and could loop on repeated failures.
        isRevertingSwitch = true;
        setupEditPermissionsSettings();
        isRevertingSwitch = false;
    }

    private void muteUnmuteCluster(final boolean receiveAlerts){
        // receiveAlerts is the switch state, so true asks to unmute.
        MuteClusterRequest muteClusterRequest = new MuteClusterRequest(cluster.getId(), receiveAlerts);
        muteClusterRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                String toastMessage = "";
                if (receiveAlerts){
                    toastMessage = "You will now receive alerts for this space!";
                } else {
                    toastMessage = "This space has been muted.";
                }
                Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
                // The local flag changes only after success. For example, receiveAlerts=false
                // stores muted=true, and setupAlertsSwitch would then draw the switch unchecked.
                cluster.setMuted(!receiveAlerts);
            }

            @Override
            public void onFailure(ApiResponse response) {
                // Do nothing
            }
        });
    }


    /*
    Event Handling
     */

    private void attachClusterMembersFragment(){
        eventBus.post(new AttachClusterMembersFragmentEvent(false));
    }

    private void attachInviteMembersFragment(){
        // Passes the members list read from the arguments, which is null when that key was absent.
        eventBus.post(new AttachAddMembersFragmentEvent(clusterMembers, false));
    }

    private void confirmBackupMedia(){
        // The request code routes the positive answer to archiveCluster in onEvent.
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(resources.getString(R.string.confirm_download_title), resources.getString(R.string.confirm_download_text), resources.getString(R.string.create_archive), resources.getString(R.string.nevermind), ConfirmationDialog.REQUEST_CODE_BACKUP_MEDIA);
        // If .show throws an exception, silently fail
        try{ dialog.show(getFragmentManager(), "ConfirmationDialog"); } catch (Exception e){};
    }

    private void leaveClusterConfirmation(){
        // A positive answer opens the photo choice dialog rather than leaving at once.
        ConfirmationDialog.newInstance(resources.getString(R.string.really_leave_space), resources.getString(R.string.leave), resources.getString(R.string.cancel), ConfirmationDialog.REQUEST_CODE_LEAVE_CLUSTER).show(getFragmentManager(), "ConfirmationDialog");
    }


    /*
    Helper Functions
     */

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        // Any edit to the name shows the base class's Done and Cancel actions; nothing is sent
        // until Done calls updateClusterName.
        @Override
        public void afterTextChanged(Editable editable) {
            showDoneCancel();
        }
    };

    private void setClusterName(String clusterName){
        // Updates the cluster object first and then rewrites the field from it.
        cluster.setName(clusterName);
        setupClusterName();
    }

    private void leaveCluster(boolean deletePhotos){
        LeaveClusterRequest leaveClusterRequest = new LeaveClusterRequest(cluster.getId(), deletePhotos);
        leaveClusterRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Both outcomes post ClusterDeletedEvent, so the rest of the app moves on as if
                // the cluster was left, whatever the server answered.
                clusterDeleted();
            }

            @Override
            public void onFailure(ApiResponse response) {
                clusterDeleted();
            }
        });
    }

    private void updateClusterRequest() {
        // Sends the name from the local cluster, which setClusterName has already updated.
        EditClusterRequest editClusterRequest = new EditClusterRequest(cluster.getId(), cluster.getName(), true, null);
        editClusterRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                Toast.makeText(context, "Updated cluster settings", Toast.LENGTH_SHORT).show();
                // On success the refresh is requested by cluster id, leaving the reload to whoever
                // handles RefreshClusterDetailsEvent.
                refreshClusterDetails();
            }

            @Override
            public void onFailure(ApiResponse response) {
                // Do nothing.
            }
        });
    }

    private void confirmDeleteUsersPhotos() {
        // Positive keeps the user's photos and negative deletes them; see onEvent.
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(resources.getString(R.string.confirm_leave_photos), resources.getString(R.string.leave_my_photos), resources.getString(R.string.delete_my_photos), ConfirmationDialog.REQUEST_CODE_REMOVE_PHOTOS);
        // If .show throws an exception, silently fail
        try{ dialog.show(getFragmentManager(), "ConfirmationDialog"); } catch (Exception e) {};
    }

    private void clusterDeleted() {
        eventBus.post(new ClusterDeletedEvent());
    }

    private void refreshClusterDetails(){
        // Reads cluster.getId(), so the cluster must be set when this runs.
        eventBus.post(new RefreshClusterDetailsEvent(cluster.getId()));
    }

    private void hideKeyboard(){
        // Uses the name field's window token, which is why it depends on initializeViews having
        // run.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(clusterNameField.getWindowToken(), 0);
    }

    /*
    Getters and Setters
     */

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        // Refreshes only the member count; the name, switches and enabled states keep their
        // earlier values until the view is set up again.
        this.cluster = cluster;
        setupMembersCount();
    }

    private void updateClusterName(){
        String clusterName = clusterNameField.getText().toString();
        // An empty name is refused with a toast and the screen stays open. Any non-empty text,
        // even a single space, is accepted.
        if (clusterName != null && clusterName.length() > 0){
            setClusterName(clusterNameField.getText().toString());
            // The request is only started here; the screen closes without waiting for its reply.
            updateClusterRequest();
            hideKeyboard();
            ((Activity) context).onBackPressed();
        } else {
            Toast.makeText(context, "Please enter a name", Toast.LENGTH_SHORT).show();
        }
    }

    private void archiveCluster() {
        ArchiveClusterRequest archiveClusterRequest = new ArchiveClusterRequest(cluster.getId());
        archiveClusterRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Do nothing
            }

            @Override
            public void onFailure(ApiResponse response) {
                // Do nothing
            }
        });
        // Called right after the request is sent, so the acknowledgement appears whether or not
        // archiving succeeds.
        acknowledgePhotosArchived();
    }

    private void acknowledgePhotosArchived(){
        AcknowledgementDialog dialog = AcknowledgementDialog.newInstance(resources.getString(R.string.archive_created_title), resources.getString(R.string.archive_created_text));
        try {
            dialog.show(getFragmentManager(), "AcknowledgementDialog");
        } catch (Exception e) {
        };
    }

    /*
    Base Overrides
     */

    @Override
    protected void onActionBarDoneClicked() {
        // The base handling runs first, then the name is checked and sent.
        super.onActionBarDoneClicked();
        updateClusterName();
    }

    @Override
    protected void onActionBarCancelClicked() {
        // Leaves without sending, so an edited name is dropped here and the server is left
        // unchanged.
        hideKeyboard();
        ((ClustersActivity) context).onBackPressed();
    }

    @Subscribe
    public void onEvent(ConfirmationButtonClickedEvent event){
        ConfirmationButtonClickedEvent.SelectedButton selectedButton = event.getSelectedButton();
        int requestCode = event.getRequestCode();
        // Leaving takes two dialogs: REQUEST_CODE_LEAVE_CLUSTER opens the photo question, and only
        // REQUEST_CODE_REMOVE_PHOTOS actually leaves. Both of its buttons lead to a leave,
        // differing only in whether photos are deleted.
        if (selectedButton == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) {
            switch (requestCode){
                case ConfirmationDialog.REQUEST_CODE_LEAVE_CLUSTER:
                    confirmDeleteUsersPhotos();
                    break;
                case ConfirmationDialog.REQUEST_CODE_BACKUP_MEDIA:
                    archiveCluster();
                    break;
                case ConfirmationDialog.REQUEST_CODE_REMOVE_PHOTOS:
                    // Positive is "leave my photos", so photos are kept.
                    leaveCluster(false);
                    break;
                default: break;
            }
        } else if (selectedButton == ConfirmationButtonClickedEvent.SelectedButton.NEGATIVE_BUTTON) {
            // A negative answer to the leave or backup dialogs does nothing, which cancels that
            // flow.
            switch (requestCode) {
                case ConfirmationDialog.REQUEST_CODE_REMOVE_PHOTOS:
                    // Negative is "delete my photos".
                    leaveCluster(true);
                    break;
                default: break;
            }
        }
    }

    @Subscribe
    public void onEvent(ClusterSettingsUpdatedEvent event){
        // Replaces the held cluster so later requests use the updated object.
        setCluster(event.getCluster());
    }

}
