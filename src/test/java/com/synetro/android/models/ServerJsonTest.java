package com.synetro.android.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.synetro.android.application.ClusterApplication;
import com.synetro.android.models.validators.ClusterValidator;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.responses.ClusterListReponse;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.responses.CommentsFavoritesResponse;
import com.synetro.android.responses.UserDetailsResponse;
import com.synetro.android.utils.RelativeTimeCalculator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The JSON the backend sends, read by the app's mapper into what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJsonTest {

    private static final String USERS = "'users':{"
            + "'u1':{'id':'u1','names':{'fullName':'Ana Silva','shortName':'Ana','initials':'AS'},'avatarUrls':{'small':'s1.jpg'}},"
            + "'u2':{'id':'u2','names':{'fullName':'Ben Ode','shortName':'Ben','initials':'BO'},'avatarUrls':{'small':null}},"
            + "'u3':{'id':'u3','names':{'fullName':'Cy Dee','shortName':'Cy','initials':'CD'},'avatarUrls':{}}}";

    private static <T> T read(String json, Class<T> type) throws Exception {
        return ClusterApplication.getInstance().getMapper().readValue(json.replace('\'', '"'), type);
    }

    @Test
    public void spacesListAndDetail() throws Exception {
        ClusterListReponse list = read("{'clusters':["
                + "{'id':'c1','userId':'u1','name':'Lisbon','imageUrls':{'banner':'b1.jpg'},'updateTime':1500000300,"
                + "'photosCount':12,'membersCount':3,'bannerPhotoId':'p1','lastVisitTime':1500000000.75,'isMuted':true,"
                + "'isMember':true,'permissions':['post','invite_members'],'invitationCodeId':'ic1',"
                + "'invitationCodeEnabled':true,'features':{},'unreadByKind':{'p':3,'v':0,'c':1},'createdBy':'server'},"
                + "{'id':'c2','userId':'u2','name':'Family','imageUrls':{'banner':null},'photosCount':0,'membersCount':1,"
                + "'bannerPhotoId':null,'lastVisitTime':null,'isMember':true,'permissions':[]}],"
                + "'unverifiedClusters':{'new@mail.example':[{'id':'c3','name':'Invited','imageUrls':{}}]}}", ClusterListReponse.class);

        Cluster lisbon = list.getClusters().get(0);
        assertEquals("Lisbon", lisbon.getName());
        assertEquals("b1.jpg", lisbon.getBannerImages().getBanner());
        assertEquals(12, lisbon.getPhotosCount());
        assertEquals(3, lisbon.getMembersCount());
        assertEquals("1500000300", lisbon.getUpdateTime());
        assertTrue(lisbon.isMuted());
        assertTrue(lisbon.getPermissions().contains(Cluster.ClusterPermissions.INVITE_MEMBERS.getValue()));
        assertEquals(1500000000000L, lisbon.getLastVisitTime().getTimeInMillis());
        assertTrue(ClusterValidator.hasBeenVisitied(lisbon));
        assertTrue(ClusterValidator.hasUnreadUpdates(lisbon));
        assertEquals(4, lisbon.getUnreadKinds().getTotalActivityCount());
        assertEquals("3 photos, 1 comment", lisbon.getUnreadKinds().getActivityDescription());

        Cluster family = list.getClusters().get(1);
        assertFalse(ClusterValidator.hasBeenVisitied(family));
        assertFalse(ClusterValidator.hasUnreadUpdates(family));
        assertNull(family.getBannerPhotoId());
        assertEquals("c3", list.getUnverifiedClusters().get("new@mail.example").get(0).getId());

        ClusterDetailResponse detail = read("{'cluster':{'id':'c1','name':'Lisbon','imageUrls':{'banner':'b1.jpg'}},"
                + "'members':["
                + "{'userId':'u3','names':{'shortName':'Cy'},'pending':true,'invitationId':'i3','phone':'+15551234567'},"
                + "{'userId':'u2','names':{'shortName':'Ben'},'latestVisitTime':1500000000,'admin':false,'photosCount':2},"
                + "{'userId':'u1','names':{'shortName':'Ana'},'latestVisitTime':1500000500,'admin':true,"
                + "'permissions':['remove','promote_admin']}],"
                + "'membershipRequests':[{'id':'r1','userId':'u2'}]," + USERS + ",'permissionSettings':['post']}",
                ClusterDetailResponse.class);

        assertEquals("b1.jpg", detail.getCluster().getBannerImages().getBanner());
        assertTrue(detail.getPermissionSettings().contains(ClusterDetailResponse.ClusterPermissionSettings.POST.getValue()));
        assertFalse(detail.getPermissionSettings().contains(ClusterDetailResponse.ClusterPermissionSettings.EDIT_METADATA.getValue()));
        assertEquals("u2", detail.getMembershipRequests().get(0).getUserId());
        assertEquals("Ben Ode", detail.getUsers().get("u2").getNames().getFullName());
        ArrayList<ClusterMember> members = detail.getMembers();
        Collections.sort(members);
        assertEquals("Ana", members.get(0).getNames().getShortName());
        assertTrue(members.get(0).isAdmin());
        assertTrue(members.get(0).getPermissions().contains(ClusterMember.ClusterMemberPermissions.PROMOTE_ADMIN.getValue()));
        assertEquals(2, members.get(1).getPhotosCount());
        assertTrue(members.get(2).isPending());
        assertEquals("i3", members.get(2).getInvitationId());
    }

    @Test
    public void postsDecoratedWithTheirUsers() throws Exception {
        ClusterPostsResponse response = read("{'posts':["
                + "{'clusterId':'c1','userId':'u1','assetId':'a1','id':'p1','uploadTime':1500000100.5,"
                + "'location':{'latitude':38.7,'longitude':-9.1,'accuracy':25},'favoritesCount':1,'favoritedBy':['u2'],"
                + "'commentsCount':2,'imageUrls':{'thumbnail':'t1','medium':'m1','fullscreen':'f1','fullsize':'o1'},"
                + "'overlay':{'text':'Sunset'},'kind':'p','flaggedBy':[],'viewedBy':['u2','u3'],'notViewedBy':['u1'],"
                + "'assetUrl':'/sdcard/a.jpg','aspectRatio':1.5,'tags':['beach'],'animated':false,"
                + "'comments':{'firstComment':{'id':'k1','userId':'u2','body':'Nice','createTime':1500000200},"
                + "'recentComments':[{'id':'k2','userId':'u3','body':'Wow','createTime':1500000300}]},"
                + "'permissions':['remove','comment','unknown']},"
                + "{'clusterId':'c1','userId':'u2','id':'p2','uploadTime':1500000200,'kind':'v','videoUrls':{'fullsize':'v2.mp4'},"
                + "'imageUrls':{'thumbnail':'t2'},'aspectRatio':0.5625,'permissions':[]}],"
                + USERS + ",'invitedMembers':[{'names':{'fullName':'Dee Invited'},'invitationId':'i4','pending':true}]}",
                ClusterPostsResponse.class);

        ClusterUser ben = response.getUsers().get("u2");
        ArrayList<ClusterPost> posts = response.getPosts();
        for (ClusterPost post : posts) {
            post.decorateWithUserMap(ben, response.getUsers());
        }
        Collections.sort(posts);
        ClusterPost video = posts.get(0);
        ClusterPost photo = posts.get(1);

        assertTrue(video.isVideo());
        assertTrue(video.isMyPost());
        assertEquals("v2.mp4", video.getVideoUrls().getFullsize());
        assertEquals(0.5625, video.getAspectRatio(), 0.0);

        assertTrue(photo.isPhoto());
        assertFalse(photo.isMyPost());
        assertEquals(1500000100L, photo.getUploadTime());
        assertEquals("Ana", photo.getUploader().getNames().getShortName());
        assertTrue(photo.currentUserHasFavorited());
        assertEquals("Sunset", photo.getText());
        assertEquals("m1", photo.getImageUrls().getMedium());
        assertEquals(38.7, photo.getLocation().getLatitude(), 0.0);
        assertEquals(25.0, photo.getLocation().getAccuracy(), 0.0);
        assertEquals(1.5, photo.getAspectRatio(), 0.0);
        assertSame(ben, photo.getFavoritedByUsers().get(0));
        assertEquals("u3", photo.getViewedByUsers().get(0).getUserId());
        assertEquals(1, photo.getViewedByUsers().size());
        assertEquals("u1", photo.getNotViewedByUsers().get(0).getUserId());
        assertEquals(Arrays.asList(ClusterPost.ClusterPhotoPermissions.REMOVE, ClusterPost.ClusterPhotoPermissions.COMMENT, null),
                photo.getPermissions());
        assertEquals("Nice", photo.getComments().getFirstComment().getBody());
        assertEquals("Wow", photo.getComments().getRecentComments().get(0).getBody());
        assertEquals("i4", response.getInvitedMembers().get(0).getInvitationId());

        // the feed caches its posts, and the slider receives them in an intent
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(posts);
        @SuppressWarnings("unchecked")
        List<ClusterPost> copy = (List<ClusterPost>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Sunset", copy.get(1).getText());
        assertEquals("Ben", copy.get(1).getFavoritedByUsers().get(0).getNames().getShortName());
    }

    @Test
    public void signedInUserIsKeptAcrossRestarts() throws Exception {
        UserDetailsResponse details = read("{'user':{'id':'u1','names':{'firstName':'Ana','lastName':'Silva',"
                + "'fullName':'Ana Silva','shortName':'Ana','initials':'AS'},'email':'ana@mail.example','facebookId':null,"
                + "'hasUnverifiedEmail':true,'avatarUrls':{'small':'s.jpg','large':'l.jpg'}},"
                + "'clusterEmails':[{'email':'ana@mail.example','verified':true,'primary':true},"
                + "{'email':'old@mail.example','verified':false,'primary':false}],"
                + "'clusterPhones':[{'phoneNumber':'+351912345678','prettyPhoneNumber':'+351 912 345 678','primary':true}],"
                + "'settings':{'enable_push_messages':true,'enable_mail_messages':false}}", UserDetailsResponse.class);

        ClusterUser user = details.getUser();
        assertEquals("Silva", user.getNames().getLastName());
        assertEquals("AS", user.getNames().getInitials());
        assertEquals("l.jpg", user.getAvatarUrls().getLarge());
        assertTrue(user.isHasUnverifiedEmail());
        assertTrue(details.getClusterEmails().get(0).isPrimary());
        assertFalse(details.getClusterEmails().get(1).isVerified());
        assertEquals("+351 912 345 678", details.getClusterPhones().get(0).getPrettyPhoneNumber());
        assertTrue(details.getSettings().isEnablePushMessages());
        assertFalse(details.getSettings().isEnableMailMessages());

        ClusterApplication app = ClusterApplication.getInstance();
        app.setUser(user);
        assertEquals("u1", app.getApplicationPreferences().getString("cluster_user_id", null));
        ClusterUser restored = restartedApplication(app).getUser();
        assertEquals("Ana Silva", restored.getNames().getFullName());
        assertEquals("s.jpg", restored.getAvatarUrls().getSmall());

        app.setUser(null);
        assertNull(restartedApplication(app).getUser());
        assertNull(app.getApplicationPreferences().getString("cluster_user_id", null));
    }

    /**
     * A new app object over the same storage, as after the process was restarted.
     */
    private static ClusterApplication restartedApplication(ClusterApplication app) throws Exception {
        ClusterApplication restarted = new ClusterApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(restarted, app.getBaseContext());
        return restarted;
    }

    @Test
    public void commentsWithTheirAuthors() throws Exception {
        long fiveMinutesAgo = System.currentTimeMillis() / 1000 - 300;
        CommentsFavoritesResponse response = read("{'comments':["
                + "{'id':'k1','userId':'u2','body':'First!','createTime':" + fiveMinutesAgo + ".75},"
                + "{'id':'k2','userId':'u1','body':'Agreed','createTime':" + (fiveMinutesAgo + 60) + "}],"
                + "'favorites':[{'userId':'u3'}]," + USERS + "}", CommentsFavoritesResponse.class);

        List<Comment> comments = response.getComments();
        assertEquals(2, comments.size());
        Comment first = comments.get(0);
        assertEquals("k1", first.getId());
        assertEquals("First!", first.getBody());
        assertEquals("BO", response.getUsers().get(first.getUserId()).getNames().getInitials());
        assertEquals("5 minutes ago", RelativeTimeCalculator.calculateRelativeTime(Double.valueOf(first.getCreateTime()).longValue()));
        assertEquals("4 minutes ago", RelativeTimeCalculator.calculateRelativeTime(Double.valueOf(comments.get(1).getCreateTime()).longValue()));
        assertEquals("Cy Dee", response.getUsers().get(response.getFavorites().get(0).getUserId()).getNames().getFullName());
    }
}
