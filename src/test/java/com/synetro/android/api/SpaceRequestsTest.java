package com.synetro.android.api;

import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.Contact;
import com.synetro.android.models.MembershipRequest;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.responses.ClusterInvitationCodeResponse;
import com.synetro.android.responses.ClusterListReponse;
import com.synetro.android.responses.CreateClusterResponse;
import com.synetro.android.responses.InvitationCodeResponse;
import com.synetro.android.testing.Backend;
import com.synetro.android.testing.Replies;
import com.synetro.android.testing.WithBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.SignInStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The space requests against the backend replacement, as the space screens send them. */
@RunWith(RobolectricTestRunner.class)
public class SpaceRequestsTest extends WithBackend {

    @Test
    public void aCreatedSpaceIsListed() {
        Backend.signUpAndSignIn("Ann", "Lee", "ann@example.com", "secret1");

        Cluster created = create("Our trip");

        List<Cluster> clusters = ((ClusterListReponse) Replies.get(new GetClusterListRequest()).result()).getClusters();
        assertEquals(1, clusters.size());
        assertEquals(created.getId(), clusters.get(0).getId());
        assertEquals("Our trip", clusters.get(0).getName());
        assertTrue(clusters.get(0).isMember());
        assertTrue(clusters.get(0).getPermissions().contains(Cluster.ClusterPermissions.EDIT_PERMISSIONS.getValue()));
    }

    @Test
    public void aSecondUserJoinsByTheCodeTheFirstGot() {
        String ownerToken = Backend.signUpAndSignIn("Bob", "Stone", "bob@example.com", "secret1");
        Cluster cluster = create("Family");
        String code = ((InvitationCodeResponse) Replies.get(new GetInvitationCodeRequest(cluster.getInvitationCodeId())).result())
                .getInvitationCode().getCode();

        Backend.signUpAndSignIn("Cai", "Wu", "cai@example.com", "secret1");
        ClusterInvitationCodeResponse found = (ClusterInvitationCodeResponse) Replies.get(new GetClusterInvitationCodeRequest(code)).result();
        assertEquals("Family", found.getCluster().getName());
        assertEquals("Bob Stone", found.getClusterUser().getNames().getFullName());
        assertTrue(Replies.post(new AcceptInvitationCodeRequest(code)).succeeded);

        assertEquals(List.of("Bob Stone", "Cai Wu"), memberNames(cluster.getId()));
        ApiRequest.setOauthToken(ownerToken);
        assertEquals(List.of("Bob Stone", "Cai Wu"), memberNames(cluster.getId()));
    }

    @Test
    public void anUnknownCodeIsRefused() {
        Backend.signUpAndSignIn("Dee", "Ray", "dee@example.com", "secret1");

        Replies.Reply reply = Replies.get(new GetClusterInvitationCodeRequest("zz99zz99"));

        assertFalse(reply.succeeded);
        assertEquals(404, reply.code());
    }

    @Test
    public void anAdminRemovesAMember_aMemberMayNot() {
        String ownerToken = Backend.signUpAndSignIn("Eve", "Moss", "eve@example.com", "secret1");
        Cluster cluster = create("Friends");
        String code = ((InvitationCodeResponse) Replies.get(new GetInvitationCodeRequest(cluster.getInvitationCodeId())).result())
                .getInvitationCode().getCode();
        String memberToken = Backend.signUpAndSignIn("Fay", "Oak", "fay@example.com", "secret1");
        Replies.post(new AcceptInvitationCodeRequest(code));
        String memberId = ((ClusterDetailResponse) Replies.get(new GetClusterDetailRequest(cluster.getId())).result()).getMembers().get(1).getUserId();

        assertEquals(403, Replies.post(new RemoveMemberRequest(cluster.getId(), cluster.getUserId(), null)).code());
        ApiRequest.setOauthToken(ownerToken);
        assertTrue(Replies.post(new RemoveMemberRequest(cluster.getId(), memberId, null)).succeeded);

        assertEquals(List.of("Eve Moss"), memberNames(cluster.getId()));
        ApiRequest.setOauthToken(memberToken);
        assertTrue(((ClusterListReponse) Replies.get(new GetClusterListRequest()).result()).getClusters().isEmpty());
    }

    @Test
    public void aMemberIsPromotedToAdmin() {
        String ownerToken = Backend.signUpAndSignIn("Ned", "Pry", "ned@example.com", "secret1");
        Cluster cluster = create("Friends");
        String code = ((InvitationCodeResponse) Replies.get(new GetInvitationCodeRequest(cluster.getInvitationCodeId())).result())
                .getInvitationCode().getCode();
        String memberToken = Backend.signUpAndSignIn("Ola", "Quinn", "ola@example.com", "secret1");
        Replies.post(new AcceptInvitationCodeRequest(code));
        ApiRequest.setOauthToken(ownerToken);
        ClusterMember member = ((ClusterDetailResponse) Replies.get(new GetClusterDetailRequest(cluster.getId())).result()).getMembers().get(1);
        assertTrue(member.getPermissions().contains(ClusterMember.ClusterMemberPermissions.PROMOTE_ADMIN.getValue()));

        assertTrue(Replies.post(new PromoteDemoteMemberRequest(cluster.getId(), member.getUserId(), true)).succeeded);

        ApiRequest.setOauthToken(memberToken);
        ClusterDetailResponse detail = (ClusterDetailResponse) Replies.get(new GetClusterDetailRequest(cluster.getId())).result();
        assertTrue(detail.getMembers().get(1).isAdmin());
        assertTrue(detail.getCluster().getPermissions().contains(Cluster.ClusterPermissions.EDIT_PERMISSIONS.getValue()));
    }

    @Test
    public void aRequestToJoinIsAllowed() {
        String ownerToken = Backend.signUpAndSignIn("Gus", "Hill", "gus@example.com", "secret1");
        Cluster cluster = create("Our event");
        Backend.signUpAndSignIn("Hal", "Ives", "hal@example.com", "secret1");
        assertFalse(((ClusterDetailResponse) Replies.get(new GetClusterDetailRequest(cluster.getId())).result()).getCluster().isMember());
        assertTrue(Replies.post(new RequestClusterAccessRequest(cluster.getId())).succeeded);

        ApiRequest.setOauthToken(ownerToken);
        ClusterDetailResponse detail = (ClusterDetailResponse) Replies.get(new GetClusterDetailRequest(cluster.getId())).result();
        MembershipRequest request = detail.getMembershipRequests().get(0);
        assertEquals("Hal Ives", detail.getUsers().get(request.getUserId()).getNames().getFullName());
        Contact requester = new Contact();
        requester.setClusterUserId(request.getUserId());
        assertTrue(Replies.post(new AddMembersToClusterRequest(cluster.getId(), new ArrayList<>(List.of(requester)), null, false)).succeeded);

        detail = (ClusterDetailResponse) Replies.get(new GetClusterDetailRequest(cluster.getId())).result();
        assertTrue(detail.getMembershipRequests().isEmpty());
        assertEquals(List.of("Gus Hill", "Hal Ives"), memberNames(cluster.getId()));
    }

    @Test
    public void aPendingEmailInvitationIsSentLater_andHeldOnceTheAddressIsVerified() throws Exception {
        Backend.signUpAndSignIn("Ida", "Jay", "ida@example.com", "secret1");
        Cluster cluster = create("Our trip");
        Contact invitee = new Contact("Kim", null, "kim@example.com", null, Contact.ContactType.DEVICE);

        Replies.post(new AddMembersToClusterRequest(cluster.getId(), new ArrayList<>(List.of(invitee))));
        assertTrue(((ClusterDetailResponse) Replies.get(new GetClusterDetailRequest(cluster.getId())).result()).getMembers().get(1).isPending());
        assertEquals(0, Backend.sentTo("kim@example.com").length());
        Replies.post(new AddPendingMembersRequest(cluster.getId(), "Come along"));
        assertTrue(Backend.sentTo("kim@example.com").getJSONObject(0).getString("text").startsWith("Come along"));

        Backend.signUpAndSignIn("Kim", "Lo", "kim@example.com", "secret1");
        ClusterListReponse list = (ClusterListReponse) Replies.get(new GetClusterListRequest()).result();
        assertTrue(list.getClusters().isEmpty());
        assertEquals(cluster.getId(), list.getUnverifiedClusters().get("kim@example.com").get(0).getId());

        String verification = Backend.sentTo("kim@example.com").getJSONObject(1).getString("text");
        SignInStandIn.fetch(verification.substring(verification.indexOf("emails/verify")), null);
        list = (ClusterListReponse) Replies.get(new GetClusterListRequest()).result();
        assertEquals(cluster.getId(), list.getClusters().get(0).getId());
        assertTrue(list.getUnverifiedClusters().isEmpty());
    }

    private static Cluster create(String name) {
        return ((CreateClusterResponse) Replies.post(new CreateClusterRequest(name)).result()).getCluster();
    }

    private static List<String> memberNames(String clusterId) {
        List<String> names = new ArrayList<>();
        for (ClusterMember member : ((ClusterDetailResponse) Replies.get(new GetClusterDetailRequest(clusterId)).result()).getMembers()) {
            names.add(member.getNames().getFullName());
        }
        return names;
    }
}
