/*
 * Shows a cluster's people in a sectioned list and lets the user remove members, nudge invitees
 * and allow membership requests through confirmation dialogs. On activity creation it first shows
 * the members passed in as arguments. It then fetches cluster details and sorts people into
 * joined, invited and pending groups plus membership requests. The flattened list, with null
 * entries as header markers, is shared with the inner adapter. Row actions save the chosen ids in
 * fields and open a ConfirmationDialog; the answer arrives later as a
 * ConfirmationButtonClickedEvent on the event bus, which sends the matching request and edits the
 * shared list on success. Other screens are opened or refreshed by posting events rather than by
 * direct calls.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterDetailRequest;
import com.synetro.android.api.NudgeUserRequest;
import com.synetro.android.api.RemoveMemberRequest;
import com.synetro.android.api.RemoveMembershipRequestRequest;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.events.AttachProfilePhotoFragmentEvent;
import com.synetro.android.events.AttachPromoteDemoteMemberFragmentEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.ContactsInvitedEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.AvatarUrl;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Contact;
import com.synetro.android.models.MembershipRequest;
import com.synetro.android.models.Names;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.Utils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.greenrobot.eventbus.Subscribe;

/**
 * eventBus, context, resources, hasDarkened, shouldDarkenBackground and actionbarTitleResource are
 * not declared here; they are inherited from TabletFragment.
 */
public class ClusterMembersFragment extends TabletFragment {

    private ListView membersList;
    private ProgressBar loadingSpinner;

    /**
     * Bundle keys written by the newInstance factories and read back in onCreate and
     * onActivityCreated; IS_ATTACHED_AS_TAB is written only by the four-argument factory.
     */
    private static final String CLUSTER_ID = "cluster_id";
    private static final String CLUSTER_MEMBERS = "cluster_members";
    private static final String IS_ATTACHED_AS_TAB = "is_attached_as_tab";
    private static final String ATTACHED_DIRECTLY = "attached_directly";

    /**
     * Source of every row. After updateMembersAdapter it is the same list object the adapter
     * holds, null headers included, so a ListView position indexes it directly.
     */
    private ArrayList<ClusterMember> clusterMembers;
    private ClusterMembersAdapter adapter;

    private String clusterId;

    /**
     * Ids saved when a confirmation dialog opens and read back when its answer arrives as an
     * event, since the dialog reports only a request code and which button was pressed.
     */
    private String selectedInvitationId = null;
    private String selectedRemoveUserId = null;
    private String selectedRemoveInvitationId = null;
    private String selectedRemoveRequestId = null;
    private String selectedAllowMembershipUserId;

    /**
     * The host activity must implement this; onAttach casts the activity to it, and onEvent calls
     * it when removal of a membership request is confirmed.
     */
    public interface OnUpdateMembersCounter {
        void onUpdateMembersCount();
    }
    public OnUpdateMembersCounter listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so dialog answers still reach the
        // fragment while its view is torn down and rebuilt.
        eventBus.register(this);

        boolean isAttachedDirectly = false;
        Bundle args = getArguments();
        if (args != null) {
            isAttachedDirectly = args.getBoolean(ATTACHED_DIRECTLY);
        }
        // Attached directly gives hasDarkened false and shouldDarkenBackground true; otherwise the
        // two flags are the reverse.
        hasDarkened = !isAttachedDirectly;
        shouldDarkenBackground = (isAttachedDirectly ? true : false);
        actionbarTitleResource = R.string.members;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Make sure that container activity implements the callback interface
        try {
            // Casts getActivity() rather than the context argument; a host that does not implement
            // OnUpdateMembersCounter makes attaching fail with a ClassCastException.
            listener = (OnUpdateMembersCounter) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Error in retrieving data. Please try again");
        }
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Stores the cluster id, the members to show until the fetch returns, and the
     * directly-attached flag. IS_ATTACHED_AS_TAB stays unset, so getBoolean reads it back as
     * false.
     */
    public static ClusterMembersFragment newInstance(String clusterId, ArrayList<ClusterMember> clusterMembers, boolean isAttachedDirectly) {
        ClusterMembersFragment fragment = new ClusterMembersFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        args.putString(CLUSTER_ID, clusterId);
        args.putSerializable(CLUSTER_MEMBERS, clusterMembers);
        args.putBoolean(ATTACHED_DIRECTLY, isAttachedDirectly);

        return fragment;
    }
    /**
     * Same as the three-argument factory, plus the tab flag that makes onActivityCreated add a top
     * margin to the list.
     */
    public static ClusterMembersFragment newInstance(String clusterId, ArrayList<ClusterMember> clusterMembers, boolean isAttachedDirectly, boolean isAttachedAsTab) {
        ClusterMembersFragment fragment = new ClusterMembersFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        args.putString(CLUSTER_ID, clusterId);
        args.putSerializable(CLUSTER_MEMBERS, clusterMembers);
        args.putBoolean(ATTACHED_DIRECTLY, isAttachedDirectly);
        args.putBoolean(IS_ATTACHED_AS_TAB, isAttachedAsTab);

        return fragment;
    }


    @Override
    protected View getSubView() {
        // Posts a TogglePostButtonEvent with true as the view is built; onDestroyView posts the
        // counterpart with false.
        eventBus.post(new TogglePostButtonEvent(true));
        return LayoutInflater.from(context).inflate(R.layout.fragment_cluster_members, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        eventBus.post(new TogglePostButtonEvent(false, true));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments are read here rather than in onCreate because initializeViews needs getView(),
        // which exists only once the view has been created.
        Bundle args = getArguments();
        clusterMembers = new ArrayList<>();
        boolean isAttachedAsTab = false;
        if (args != null) {
            clusterId = args.getString(CLUSTER_ID);
            clusterMembers = (ArrayList<ClusterMember>)args.getSerializable(CLUSTER_MEMBERS);
            isAttachedAsTab = args.getBoolean(IS_ATTACHED_AS_TAB);
        }

        initializeViews();

        // As a tab, the list gets a top margin of 48 dp converted by Utils.getNumberPxInDp; the
        // other margins are set to 0.
        if (isAttachedAsTab) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)membersList.getLayoutParams();
            layoutParams.setMargins(0, (int)Utils.getNumberPxInDp(context,48),0,0);
            membersList.setLayoutParams(layoutParams);
        }

        // The adapter must exist before the fetch starts, because a successful fetch ends in
        // updateMembersAdapter, which calls adapter.setClusterMembers.
        setupClusterMembersAdapter();
        fetchClusterMembers();
    }

    private void initializeViews() {
        View v = getView();
        // Setting even a null click listener marks the root view clickable, so taps on empty space
        // are consumed here instead of reaching views underneath.
        v.setOnClickListener(null);

        membersList = (ListView)v.findViewById(R.id.cluster_members_list);
        loadingSpinner = (ProgressBar)v.findViewById(com.synetro.android.tripcast.R.id.loading_spinner);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Clearing before super drops items added by the host or by earlier fragments, so this
        // screen contributes no menu items of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                ((Activity)context).onBackPressed();
                break;
        }
        // Up is handled above, yet the item is still passed to super, and super's return value is
        // what this method returns.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A successful response replaces the whole list with a freshly sorted one. Failure does
     * nothing, so the members from the arguments stay on screen.
     */
    private void fetchClusterMembers() {
        GetClusterDetailRequest request = new GetClusterDetailRequest(clusterId);
        request.get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                ClusterDetailResponse response = (ClusterDetailResponse) apiResponse.getDeserializedResult();

                final ArrayList<ClusterMember> clusterMembers = response.getMembers();
                final ArrayList<MembershipRequest> membershipRequests = response.getMembershipRequests();
                final LinkedHashMap<String, ClusterUser> clusterUsers = response.getUsers();

                sortClusterMembers(clusterMembers, membershipRequests, clusterUsers);
            }

            @Override
            public void onFailure(ApiResponse apiResponse) {
            }
        });

    }

    private void attachProfilePhotoFragment(ClusterMember member) {
        AttachProfilePhotoFragmentEvent event = new AttachProfilePhotoFragmentEvent(member, false);
        eventBus.post(event);
    }

    private void attachPromoteDemoteMemberFragment(ClusterMember member) {
        AttachPromoteDemoteMemberFragmentEvent event = new AttachPromoteDemoteMemberFragmentEvent(member);
        eventBus.post(event);
    }

    /**
     * A member with a latest visit time is joined; otherwise isPending makes it pending, and
     * anything else is invited. Example: A has visited, B has no visit and is pending, C has
     * neither, and there is one request R; the result is [null, A, null, C, null, B, null, R].
     */
    private void sortClusterMembers(ArrayList<ClusterMember> clusterMembers, ArrayList<MembershipRequest> membershipRequests, final LinkedHashMap<String, ClusterUser> clusterUsers) {
        ArrayList<ClusterMember> joinedMembers = new ArrayList<>();
        ArrayList<ClusterMember> invitedMembers = new ArrayList<>();
        ArrayList<ClusterMember> pendingMembers = new ArrayList<>();

        if (clusterMembers != null) {
            for (ClusterMember clusterMember : clusterMembers) {
                if (clusterMember.getLatestVisitTime() != null) {
                    joinedMembers.add(clusterMember);
                } else if (clusterMember.isPending()) {
                    pendingMembers.add(clusterMember);
                } else {
                    invitedMembers.add(clusterMember);
                }
            }
        }

        // A null entry marks a section header row
        ArrayList<ClusterMember> finalClusterMembers = new ArrayList<>();
        // Each non-empty group gets one null header in front; empty groups get no header, so the
        // list has at most four headers. Group order is joined, invited, pending, requests.
        if (joinedMembers.size() > 0) {
            finalClusterMembers.add(null);
            finalClusterMembers.addAll(joinedMembers);
        }

        if (invitedMembers.size() > 0) {
            finalClusterMembers.add(null);
            finalClusterMembers.addAll(invitedMembers);
        }

        if (pendingMembers.size() > 0) {
            finalClusterMembers.add(null);
            finalClusterMembers.addAll(pendingMembers);
        }

        // Requests carry only a user id, so names and avatars are looked up in clusterUsers, and
        // each request's user id must be a key there. Each request becomes a ClusterMember flagged
        // with hasRequestedMembership and given the request id, which the long-press, header and
        // removal code rely on.
        if (membershipRequests != null && membershipRequests.size() > 0) {
            finalClusterMembers.add(null);
            for (MembershipRequest membershipRequest : membershipRequests) {
                String clusterUserId = membershipRequest.getUserId();

                Names names = clusterUsers.get(clusterUserId).getNames();
                AvatarUrl avatarUrls = clusterUsers.get(clusterUserId).getAvatarUrls();

                ClusterMember member = new ClusterMember();
                member.setUserId(membershipRequest.getUserId());
                member.setNames(names);
                member.setAvatarUrls(avatarUrls);
                member.setHasRequestedMembership(true);
                member.setMembershipRequestId(membershipRequest.getId());

                finalClusterMembers.add(member);
            }
        }


        updateMembersAdapter(finalClusterMembers);
    }

    /**
     * Fragment and adapter then hold one list object, so removals made through the fragment's
     * iterator are exactly what the adapter shows after notifyDataSetChanged.
     */
    private void updateMembersAdapter(ArrayList<ClusterMember> clusterMembers) {
        this.clusterMembers = clusterMembers;
        adapter.setClusterMembers(this.clusterMembers);
    }

    private void setupClusterMembersAdapter() {
        adapter = new ClusterMembersAdapter(context, clusterMembers);
        membersList.setAdapter(adapter);

        // The spinner is hidden as soon as the adapter is set, before the fetch returns; the
        // argument members fill the list meanwhile.
        membersList.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.GONE);

        membersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {

                boolean showRemoveEligibility = false;
                // Header rows (null) and rows without the REMOVE permission fall through and
                // return false, so the long press is not consumed. Request rows carry no
                // permissions; whoever is shown them may decline them.
                if (clusterMembers.size() > 0 && clusterMembers.get(pos) != null && (clusterMembers.get(pos).hasRequestedMembership()
                        || clusterMembers.get(pos).getPermissions() != null && clusterMembers.get(pos).getPermissions().contains(ClusterMember.ClusterMemberPermissions.REMOVE.getValue()))) {
                    showRemoveEligibility = true;
                }
                if (showRemoveEligibility) {
                    // All three ids and the short name are passed on; confirmRemoveMember checks
                    // the request id to decide which kind of removal the dialog confirms.
                    confirmRemoveMember(clusterMembers.get(pos).getUserId(), clusterMembers.get(pos).getInvitationId(), clusterMembers.get(pos).getMembershipRequestId(), clusterMembers.get(pos).getNames().getShortName());
                    return true;
                } else {
                    return false;
                }

            }

        });

        membersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (clusterMembers != null && clusterMembers.size() > position) {
                    ClusterMember clickedClusterMember = clusterMembers.get(position);

                    if (clickedClusterMember != null) {

                        // Only rows whose permissions include promote admin or demote admin react
                        // to a tap. Headers and other rows ignore it.
                        if (clickedClusterMember.getPermissions() != null) {
                            if (clickedClusterMember.getPermissions().contains(ClusterMember.ClusterMemberPermissions.PROMOTE_ADMIN.getValue()) || clickedClusterMember.getPermissions().contains(ClusterMember.ClusterMemberPermissions.DEMOTE_ADMIN.getValue())) {
                                attachPromoteDemoteMemberFragment(clickedClusterMember);
                            }
                        }
                    }
                }
            }

        });
    }

    /**
     * All three removal ids are overwritten with whatever the row holds, nulls included. Example:
     * a request row has a non-null request id, so the dialog uses
     * REQUEST_CODE_REMOVE_MEMBERSHIP_REQUEST.
     */
    private void confirmRemoveMember(String userId, String invitationId, String membershipRequestId, String name) {
        this.selectedRemoveUserId = userId;
        this.selectedRemoveInvitationId = invitationId;
        this.selectedRemoveRequestId = membershipRequestId;

        // The request code tells the removal of a membership request from that of a member or
        // invitation. onEvent switches on these same codes, together with those for allow and
        // nudge.
        int requestCode = ConfirmationDialog.REQUEST_CODE_REMOVE_MEMBER;
        if (membershipRequestId != null) {
            requestCode = ConfirmationDialog.REQUEST_CODE_REMOVE_MEMBERSHIP_REQUEST;
        }

        ConfirmationDialog dialog = ConfirmationDialog.newInstance(resources.getString(R.string.remove_x_member, name), resources.getString(R.string.remove), resources.getString(R.string.cancel), requestCode);
        // Any exception from showing the dialog is swallowed; no dialog appears and the saved ids
        // stay set until the next selection.
        try {
            dialog.show(getFragmentManager(), "ConfirmationDialog");
        } catch (Exception e) {

        }
    }

    /**
     * Only the user id is kept for the confirmation; the name is used just for the dialog text.
     */
    private void confirmAllowMembershipRequest(String name, String userId) {
        this.selectedAllowMembershipUserId = userId;

        ConfirmationDialog dialog = ConfirmationDialog.newInstance(resources.getString(R.string.allow_access_x, name), resources.getString(R.string.allow), resources.getString(R.string.cancel), ConfirmationDialog.REQUEST_CODE_ALLOW_MEMBERSHIP);
        try {
            dialog.show(getFragmentManager(), "ConfirmationDialog");
        } catch (Exception e) {

        }
    }

    /**
     * The invitation id is kept until the confirmation event runs nudgeUser or the dialog is
     * cancelled.
     */
    private void confirmNudgeUser(String invitationId) {
        this.selectedInvitationId = invitationId;

        ConfirmationDialog dialog = ConfirmationDialog.newInstance(resources.getString(R.string.send_user_reminder), resources.getString(R.string.send), resources.getString(R.string.cancel), ConfirmationDialog.REQUEST_CODE_NUDGE);
        try {
            dialog.show(getFragmentManager(), "ConfirmationDialog");
        } catch (Exception e) {

        }
    }

    /**
     * Success shows a toast and clears the saved invitation id; failure shows nothing and leaves
     * the id set.
     */
    private void nudgeUser(String invitationId) {
        NudgeUserRequest request = new NudgeUserRequest(clusterId, invitationId);
        request.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                Toast.makeText(context, "Nudged!", Toast.LENGTH_SHORT).show();
                selectedInvitationId = null;
            }

            @Override
            public void onFailure(ApiResponse apiResponse) {

            }
        });
    }

    /**
     * Removes, in place, every non-header row matching the given user id or invitation id.
     * Example: with userId "u1", each row whose user id is "u1" is removed. A row whose section
     * becomes empty leaves its header in place.
     */
    private void removeUser(String userId, String invitationId) {
        Iterator<ClusterMember> it = clusterMembers.iterator();
        while (it.hasNext()) {
            ClusterMember clusterMember = it.next();

            if (clusterMember == null) {
                continue;
            } else if (userId != null && clusterMember.getUserId() != null) {
                if (clusterMember.getUserId().equals(userId)) {
                    it.remove();
                }
            } else if (invitationId != null && clusterMember.getInvitationId() != null) {
                if (clusterMember.getInvitationId().equals(invitationId)) {
                    it.remove();
                }
            }

        }

        // The list was changed in place, so this call mainly triggers notifyDataSetChanged on the
        // shared list.
        adapter.setClusterMembers(clusterMembers);
        notifyCaller();

        // Clears only the member and invitation selections; the request selection belongs to the
        // other overload.
        this.selectedRemoveUserId = null;
        this.selectedRemoveInvitationId = null;

    }

    /**
     * Overload for request rows: removes rows whose membership request id equals the given one and
     * clears only selectedRemoveRequestId.
     */
    private void removeUser(String membershipRequestId) {
        Iterator<ClusterMember> it = clusterMembers.iterator();
        while (it.hasNext()) {
            ClusterMember clusterMember = it.next();

            if (clusterMember == null) {
                continue;
            } else if (membershipRequestId != null && clusterMember.getMembershipRequestId() != null) {
                if (clusterMember.getMembershipRequestId().equals(membershipRequestId)) {
                    it.remove();
                }
            }

        }

        adapter.setClusterMembers(clusterMembers);
        notifyCaller();

        this.selectedRemoveRequestId = null;

    }

    /**
     * Rows change only after the server answers with success; on failure the list and the saved
     * ids stay as they were.
     */
    private void removeUserRequest(final String removeUserId, final String removeInvitationId) {
        RemoveMemberRequest request = new RemoveMemberRequest(this.clusterId, removeUserId, removeInvitationId);
        request.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                removeUser(removeUserId, removeInvitationId);
            }

            @Override
            public void onFailure(ApiResponse apiResponse) {

            }
        });

    }

    /**
     * Same pattern as removeUserRequest: the local row is dropped only in onSuccess, by the
     * one-argument removeUser.
     */
    private void removeMembershipRequest(final String removeRequestId) {
        RemoveMembershipRequestRequest request = new RemoveMembershipRequestRequest(this.clusterId, removeRequestId);
        request.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                removeUser(removeRequestId);
            }

            @Override
            public void onFailure(ApiResponse apiResponse) {

            }
        });
    }

    /**
     * Posts a RefreshClusterDetailsEvent carrying this cluster's id, for subscribers to react to
     * the removal.
     */
    private void notifyCaller() {
        RefreshClusterDetailsEvent event = new RefreshClusterDetailsEvent(this.clusterId);
        eventBus.post(event);
    }

    /**
     * Allowing a request is not carried out here. The user id is wrapped in a one-element Contact
     * list and posted as a ContactsInvitedEvent for whichever subscriber handles invitations.
     */
    private void addMembershipRequest(String userId) {
        Contact contact = new Contact();
        contact.setClusterUserId(userId);
        ArrayList<Contact> contacts = new ArrayList<>();
        contacts.add(contact);

        ContactsInvitedEvent event = new ContactsInvitedEvent(contacts);
        eventBus.post(event);
    }

    @Subscribe
    public void onEvent(ConfirmationButtonClickedEvent event) {
        ConfirmationButtonClickedEvent.SelectedButton selectedButton = event.getSelectedButton();
        if (selectedButton == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) {
            // The codes match the dialogs opened by confirmRemoveMember,
            // confirmAllowMembershipRequest and confirmNudgeUser. Each action reads the
            // selection saved when its dialog was opened.
            switch (event.getRequestCode()) {
                case ConfirmationDialog.REQUEST_CODE_REMOVE_MEMBER:
                    // Removal runs if either id is set; removeUser then matches on whichever id is
                    // present.
                    if (this.selectedRemoveUserId != null || this.selectedRemoveInvitationId != null) {
                        removeUserRequest(this.selectedRemoveUserId, this.selectedRemoveInvitationId);
                    }
                    break;
                case ConfirmationDialog.REQUEST_CODE_REMOVE_MEMBERSHIP_REQUEST:
                    if (this.selectedRemoveRequestId != null) {
                        removeMembershipRequest(this.selectedRemoveRequestId);
                        // The host's count callback runs right after the request is sent, without
                        // waiting for the server's answer.
                        listener.onUpdateMembersCount();
                    }
                    break;
                case ConfirmationDialog.REQUEST_CODE_ALLOW_MEMBERSHIP:
                    if (this.selectedAllowMembershipUserId != null) {
                        addMembershipRequest(this.selectedAllowMembershipUserId);
                    }
                    break;
                case ConfirmationDialog.REQUEST_CODE_NUDGE:
                    if (this.selectedInvitationId != null) {
                        nudgeUser(this.selectedInvitationId);
                    }
                    break;
            }
        } else if (selectedButton == ConfirmationButtonClickedEvent.SelectedButton.NEGATIVE_BUTTON) {
            // Cancel clears the member, invitation and nudge selections. The request and allow ids
            // are left as they are, and the next dialog of their kind overwrites them.
            this.selectedInvitationId = null;
            this.selectedRemoveUserId = null;
            this.selectedRemoveInvitationId = null;
        }

    }

    /**
     * View holders stored in each row's tag so recycled rows skip findViewById; there is one
     * holder class per view type.
     */
    static class HeaderRowHolder {
        TextView userType;
    }

    static class MemberRowHolder {
        ImageView avatarImage;
        TextView avatarInitials;
        TextView memberName;
        TextView invitationMethod;
        Button nudgeButton;
        View adminTag;
    }

    /**
     * Renders a flat list in which a null item is a header row and any other item is a member row.
     * It keeps its own reference to the list, replaced through setClusterMembers, and calls back
     * into the fragment for dialogs and events.
     */
    public class ClusterMembersAdapter extends BaseAdapter {

        private static final int HEADER_ROW = 0;
        private static final int MEMBER_ROW = 1;

        public ClusterMembersAdapter(Context context, ArrayList<ClusterMember> clusterMembers) {
            this.context = context;
            this.clusterMembers = clusterMembers;
        }

        private Context context;

        private ArrayList<ClusterMember> clusterMembers;

        public void setClusterMembers(ArrayList<ClusterMember> clusterMembers) {
            this.clusterMembers = clusterMembers;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return clusterMembers.size();
        }

        @Override
        public ClusterMember getItem(int position) {
            return clusterMembers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are unused; every row reports 0.
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Nulls are headers. Since getViewTypeCount returns 2, ListView passes getView only a
            // convertView of the same type, so the holder cast from the tag matches.
            return getItem(position) == null ? HEADER_ROW : MEMBER_ROW;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Placeholder only; both switch branches replace it, since HEADER_ROW and MEMBER_ROW
            // are the only types.
            View view = new View(context);

            int viewType = getItemViewType(position);
            HeaderRowHolder headerRowHolder = null;
            MemberRowHolder memberRowHolder = null;
            switch (viewType) {
                case HEADER_ROW:
                    if (convertView == null) {
                        view = LayoutInflater.from(context).inflate(R.layout.cluster_member_header_row_item, parent, false);

                        headerRowHolder = new HeaderRowHolder();
                        headerRowHolder.userType = (TextView)view.findViewById(R.id.member_user_type);

                        view.setTag(headerRowHolder);
                    } else {
                        view = convertView;
                        headerRowHolder = (HeaderRowHolder)view.getTag();
                    }

                    // The header title depends on the first member of its section
                    int pos = position + 1;
                    // A header in the last position, or followed by another header once its
                    // section's last member was removed, has no member after it, so its text is
                    // left unchanged.
                    if (pos < clusterMembers.size() && getItem(pos) != null) {
                        int userTypeResource;
                        // The checks mirror the grouping in sortClusterMembers: visit time first,
                        // then the request flag, then pending. Example: a header followed by a
                        // pending member shows pending_members.
                        if (getItem(pos).getLatestVisitTime() != null) {
                            userTypeResource = R.string.joined_members;
                        } else if (getItem(pos).hasRequestedMembership()) {
                            userTypeResource = R.string.membership_requests;
                        } else {
                            if (getItem(pos).isPending()) {
                                userTypeResource = R.string.pending_members;
                            } else {
                                userTypeResource = R.string.invited_members;
                            }
                        }

                        headerRowHolder.userType.setText(resources.getString(userTypeResource));
                    }

                    break;
                case MEMBER_ROW:

                    if (convertView == null) {
                        view = LayoutInflater.from(context).inflate(R.layout.cluster_member_row_item, parent, false);
                        memberRowHolder = new MemberRowHolder();

                        memberRowHolder.avatarImage = (ImageView)view.findViewById(R.id.avatar_image);
                        memberRowHolder.avatarInitials = (TextView)view.findViewById(R.id.avatar_initials);
                        memberRowHolder.memberName = (TextView)view.findViewById(R.id.member_name);
                        memberRowHolder.invitationMethod = (TextView)view.findViewById(R.id.invitation_method);
                        memberRowHolder.nudgeButton = (Button)view.findViewById(R.id.nudge_button);
                        memberRowHolder.adminTag = view.findViewById(R.id.admin_tag);

                        view.setTag(memberRowHolder);
                    } else {
                        view = convertView;
                        memberRowHolder = (MemberRowHolder)view.getTag();
                    }

                    // The small avatar URL is used only when both the AvatarUrl object and its
                    // small field exist; otherwise it is null and the placeholder branch runs.
                    String imageUrl = getItem(position).getAvatarUrls() == null ? null : (getItem(position).getAvatarUrls().getSmall() == null ? null : getItem(position).getAvatarUrls().getSmall());
                    if (imageUrl != null) {
                        GlideApp.with(context)
                                .load(imageUrl)
                                .transform(new CircleCrop())
                                .into(memberRowHolder.avatarImage);
                        // INVISIBLE rather than GONE keeps the initials view's space in the
                        // layout.
                        memberRowHolder.avatarInitials.setVisibility(View.INVISIBLE);
                    } else {
                        // The placeholder still goes through Glide, so a recycled row's image view
                        // is given a new load rather than keeping the previous member's photo
                        // under the initials.
                        GlideApp.with(context)
                                .load(R.drawable.ic_empty_avatar)
                                .transform(new CircleCrop())
                                .into(memberRowHolder.avatarImage);

                        memberRowHolder.avatarInitials.setText(getItem(position).getNames().getInitials());
                        memberRowHolder.avatarInitials.setVisibility(View.VISIBLE);
                    }

                    // The name starts as the full name. For pending and invited rows, a
                    // one-character name is swapped for the phone or email. Example: name "J" with
                    // a phone becomes that phone, formatted by Utils.validatePhoneNumber in
                    // NATIONAL format.
                    String name = getItem(position).getNames().getFullName();
                    String invitationMethod = "";
                    // Request rows reuse the nudge button as an Allow button, which opens the
                    // allow dialog with this row's full name and user id.
                    if (getItem(position).hasRequestedMembership()) {
                        memberRowHolder.nudgeButton.setVisibility(View.VISIBLE);
                        memberRowHolder.nudgeButton.setText(R.string.allow);
                        memberRowHolder.nudgeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmAllowMembershipRequest(getItem(position).getNames().getFullName(), getItem(position).getUserId());
                            }
                        });
                        invitationMethod = resources.getString(R.string.requested_membership);
                    } else if (getItem(position).isPending()) {
                        if (getItem(position).getPhone() != null) {
                            if (name.length()==1) {
                                name = getItem(position).getPhone();
                            }
                            name = Utils.validatePhoneNumber(name, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                        } else if (getItem(position).getEmail() != null) {
                            if (name.length()==1) {
                                name = getItem(position).getEmail();
                            }
                        }
                        memberRowHolder.nudgeButton.setVisibility(View.GONE);
                        invitationMethod = "Pending invitation";
                    } else if (getItem(position).getLatestVisitTime() == null) {
                        if (getItem(position).getUserId() != null) {
                            invitationMethod = resources.getString(R.string.invited_via_cluter);
                        } else {
                            if (getItem(position).getPhone() != null) {
                                if (name.length()==1) {
                                    name = getItem(position).getPhone();
                                }
                                name = Utils.validatePhoneNumber(name, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                                invitationMethod = resources.getString(R.string.invited_via_text);
                            } else if (getItem(position).getEmail() != null) {
                                if (name.length()==1) {
                                    name = getItem(position).getEmail();
                                }
                                invitationMethod = resources.getString(R.string.invited_via_email);
                            }
                        }
                        memberRowHolder.nudgeButton.setVisibility(View.VISIBLE);

                        memberRowHolder.nudgeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmNudgeUser(getItem(position).getInvitationId());
                            }
                        });
                    } else {
                        // Joined members show a photo count, and zero leaves the subtitle empty.
                        // Example: 1 gives one_photo, and 5 gives x_photos formatted with 5.
                        int photoCount = getItem(position).getPhotosCount();
                        if (photoCount > 0) {
                            invitationMethod = photoCount == 1 ? resources.getString(R.string.one_photo) : resources.getString(R.string.x_photos, photoCount);
                        }
                        memberRowHolder.invitationMethod.setText(invitationMethod);
                        memberRowHolder.nudgeButton.setVisibility(View.GONE);
                    }

                    // The admin tag is set both ways on every bind, so a recycled row never keeps
                    // the previous member's tag.
                    if (getItem(position).isAdmin()) {
                        memberRowHolder.adminTag.setVisibility(View.VISIBLE);
                    } else {
                        memberRowHolder.adminTag.setVisibility(View.GONE);
                    }

                    memberRowHolder.memberName.setText(name);
                    memberRowHolder.invitationMethod.setText(invitationMethod);

                    // On every member row, tapping the avatar posts an event to open that member's
                    // profile photo view.
                    memberRowHolder.avatarImage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            attachProfilePhotoFragment(getItem(position));
                        }

                    });

                    break;
            }

            return view;
        }
    }
}
