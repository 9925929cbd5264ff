/*
 * setInvitations() feeds both the header's visibility check and the PeopleFacesAdapter shown in
 * the header's horizontal list. setPosts() swaps the post list without notifying, so the caller
 * must call notifyDataSetChanged(). getView() sends position 0 to getHeaderView() and all others
 * to a PostRowHolder kept in the row's tag and filled by bindPost(). bindPost() sets every view
 * each time, because rows are recycled. Clicks go through post() to the default EventBus; the
 * adapter holds no like or comment state itself.
 */
package com.synetro.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.synetro.android.R;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.MinimalClusterMember;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.RelativeTimeCalculator;
import com.synetro.android.utils.Utils;
import com.synetro.android.views.HorizontalListView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a space's feed. Position 0 is the header, with the faces of the people invited who
 * have not joined yet; each later position is one post (post index = position - 1). The row's
 * controls post a PhotoFeedItemEvent naming the post and what was asked for.
 */
public class PhotoFeedAdapter extends BaseAdapter {

    public static class PhotoFeedItemEvent {

        public enum Type {
            /**
             * The favorite control sends LIKE or UNLIKE, chosen from the post's favorited state at
             * the moment of the click.
             */
            VIEW, LIKE, UNLIKE, SHOW_COMMENTS, POST_NEW_COMMENT, SHOW_OPTIONS, VIEW_UPLOADER
        }

        private final String postId;
        private final Type type;

        public PhotoFeedItemEvent(String postId, Type type) {
            this.postId = postId;
            this.type = type;
        }

        public String getPostId() {
            return postId;
        }

        public Type getType() {
            return type;
        }
    }

    /**
     * Two view types let ListView give a header row only to the header and a post row only to
     * posts; getViewTypeCount() must return the number of types.
     */
    private static final int HEADER_TYPE = 0;
    private static final int POST_TYPE = 1;

    private final Context context;
    private final Resources resources;
    /**
     * Used directly as a pixel height when photos and map images are sized.
     */
    private final int screenWidth;
    /**
     * One faces adapter for the adapter's life; the header's list is bound to it once.
     */
    private final PeopleFacesAdapter invitationsAdapter;
    private List<MinimalClusterMember> invitations = new ArrayList<>(0);
    private ArrayList<ClusterPost> posts;

    public PhotoFeedAdapter(Context context, int screenWidth) {
        this.context = context;
        this.resources = context.getResources();
        this.screenWidth = screenWidth;
        this.invitationsAdapter = new PeopleFacesAdapter(context);
    }

    public void setInvitations(List<MinimalClusterMember> invitations) {
        this.invitations = invitations != null ? invitations : new ArrayList<>(0);
        // The same list reaches the faces adapter, so the faces and the header's visibility agree.
        invitationsAdapter.setPeople(this.invitations);
    }

    public void setPosts(ArrayList<ClusterPost> posts) {
        // No notify here; the caller redraws.
        this.posts = posts;
    }

    @Override
    public int getCount() {
        // Plus one for the header: with null or no posts the count is 1, the header alone.
        return (posts == null ? 0 : posts.size()) + 1;
    }

    @Override
    public ClusterPost getItem(int position) {
        // The header has no post and gives null; position 3 gives posts.get(2).
        return position == 0 ? null : posts.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? HEADER_TYPE : POST_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // The header returns before the holder code. Because of the view types, its
            // convertView is always a header row, never one with a PostRowHolder tag.
            return getHeaderView(convertView, parent);
        }
        PostRowHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.feed_post_row_item, parent, false);
            holder = new PostRowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PostRowHolder) convertView.getTag();
        }
        bindPost(holder, getItem(position));
        return convertView;
    }

    private View getHeaderView(View convertView, ViewGroup parent) {
        // The faces adapter is attached only when the header is inflated; after that its contents
        // change through setPeople().
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.feed_header_item, parent, false);
            ((HorizontalListView) convertView.findViewById(R.id.feed_invited_faces)).setAdapter(invitationsAdapter);
        }
        // Checked on every call, since the recycled header must follow the current invitations.
        convertView.findViewById(R.id.feed_invitations_container).setVisibility(invitations.isEmpty() ? View.GONE : View.VISIBLE);
        return convertView;
    }

    private void bindPost(PostRowHolder holder, final ClusterPost post) {
        ClusterUser uploader = post.getUploader();
        String avatarUrl = uploader != null && uploader.getAvatarUrls() != null ? uploader.getAvatarUrls().getSmall() : null;
        // A null avatar URL loads the empty avatar instead.
        GlideApp.with(context).load(avatarUrl != null ? avatarUrl : R.drawable.ic_empty_avatar)
                .transform(new CircleCrop()).into(holder.uploaderAvatar);
        if (uploader == null || uploader.getNames() == null) {
            holder.uploaderName.setText("");
        } else {
            // The user's own posts show the cluster string in place of the uploader's short name.
            holder.uploaderName.setText(post.isMyPost() ? resources.getString(R.string.cluster) : uploader.getNames().getShortName());
        }
        holder.postTime.setText(RelativeTimeCalculator.calculateRelativeTime(post.getUploadTime()));

        String imageUrl = null;
        // A place post shows a static map of screenWidth by screenWidth / 2, drawn with the
        // location's accuracy. Other posts use the medium image, or the thumbnail when there is no
        // medium one.
        if (post.isLocation() && post.getLocation() != null) {
            imageUrl = Utils.generateStaticMapImage(post.getLocation().getLatitude(), post.getLocation().getLongitude(),
                    screenWidth, screenWidth / 2, post.getLocation().getAccuracy());
        } else if (post.getImageUrls() != null) {
            imageUrl = post.getImageUrls().getMedium() != null ? post.getImageUrls().getMedium() : post.getImageUrls().getThumbnail();
        }
        if (imageUrl != null) {
            // As wide as the feed, as tall as the post's shape asks; a place's map is half as tall.
            double aspectRatio = post.isLocation() ? 2 : post.getAspectRatio();
            ViewGroup.LayoutParams params = holder.photo.getLayoutParams();
            // With a screenWidth of 1080, a ratio of 1.5 gives 720 and a map's 2 gives 540,
            // matching the map's own height. A ratio of 0 or less gives a square of 1080.
            params.height = aspectRatio > 0 ? (int) (screenWidth / aspectRatio) : screenWidth;
            holder.photo.setLayoutParams(params);
            GlideApp.with(context).load(imageUrl).into(holder.photo);
            holder.photo.setVisibility(View.VISIBLE);
        } else {
            // Clearing cancels any load still bound for this recycled view, so the previous post's
            // image cannot land on it.
            GlideApp.with(context).clear(holder.photo);
            holder.photo.setVisibility(View.GONE);
        }
        holder.videoIcon.setVisibility(post.isVideo() ? View.VISIBLE : View.GONE);
        holder.flagged.setVisibility(post.hasBeenFlagged() ? View.VISIBLE : View.GONE);
        // Own posts read "someone flagged"; others read "you flagged".
        holder.flagged.setText(post.isMyPost() ? R.string.someone_flagged_post : R.string.you_flagged_post);

        holder.text.setText(post.getText());
        // Null text hides the view; an empty string still shows it.
        holder.text.setVisibility(post.getText() != null ? View.VISIBLE : View.GONE);

        // The heart appears only when the post's permissions include FAVORITE.
        boolean canFavorite = post.getPermissions() != null && post.getPermissions().contains(ClusterPost.ClusterPhotoPermissions.FAVORITE);
        holder.favorite.setVisibility(canFavorite ? View.VISIBLE : View.GONE);
        holder.favorite.setImageResource(post.currentUserHasFavorited() ? R.drawable.ic_heart_filled : R.drawable.ic_heart);
        holder.favoritesCount.setText(String.valueOf(post.getFavoritesCount()));
        holder.commentsCount.setText(resources.getString(R.string.x_comments, post.getCommentsCount()));

        // The listeners capture only the id and are replaced on every bind, so a recycled row
        // reports its current post.
        final String postId = post.getId();
        holder.photo.setOnClickListener(v -> post(postId, PhotoFeedItemEvent.Type.VIEW));
        holder.favorite.setOnClickListener(v -> post(postId,
                post.currentUserHasFavorited() ? PhotoFeedItemEvent.Type.UNLIKE : PhotoFeedItemEvent.Type.LIKE));
        holder.commentsCount.setOnClickListener(v -> post(postId, PhotoFeedItemEvent.Type.SHOW_COMMENTS));
        holder.addComment.setOnClickListener(v -> post(postId, PhotoFeedItemEvent.Type.POST_NEW_COMMENT));
        holder.options.setOnClickListener(v -> post(postId, PhotoFeedItemEvent.Type.SHOW_OPTIONS));
        // Without an uploader the listener is null, which also removes one left on a recycled row.
        View.OnClickListener viewUploader = uploader == null ? null : v -> post(postId, PhotoFeedItemEvent.Type.VIEW_UPLOADER);
        holder.uploaderAvatar.setOnClickListener(viewUploader);
        holder.uploader.setOnClickListener(viewUploader);
    }

    /**
     * Events carry only the id and the type; a subscriber must look up the post itself.
     */
    private static void post(String postId, PhotoFeedItemEvent.Type type) {
        EventBus.getDefault().post(new PhotoFeedItemEvent(postId, type));
    }

    /**
     * Looks up the row's views once per inflated row; getView() keeps the holder in the row's tag
     * for reuse.
     */
    static class PostRowHolder {
        final ImageView uploaderAvatar;
        final View uploader;
        final TextView uploaderName;
        final TextView postTime;
        final View options;
        final ImageView photo;
        final View videoIcon;
        final TextView flagged;
        final TextView text;
        final ImageView favorite;
        final TextView favoritesCount;
        final TextView commentsCount;
        final View addComment;

        PostRowHolder(View row) {
            uploaderAvatar = (ImageView) row.findViewById(R.id.feed_uploader_avatar);
            uploader = row.findViewById(R.id.feed_uploader);
            uploaderName = (TextView) row.findViewById(R.id.feed_uploader_name);
            postTime = (TextView) row.findViewById(R.id.feed_post_time);
            options = row.findViewById(R.id.feed_options);
            photo = (ImageView) row.findViewById(R.id.feed_photo);
            videoIcon = row.findViewById(R.id.feed_video_icon);
            flagged = (TextView) row.findViewById(R.id.feed_flagged);
            text = (TextView) row.findViewById(R.id.feed_text);
            favorite = (ImageView) row.findViewById(R.id.feed_favorite);
            favoritesCount = (TextView) row.findViewById(R.id.feed_favorites_count);
            commentsCount = (TextView) row.findViewById(R.id.feed_comments_count);
            addComment = row.findViewById(R.id.feed_add_comment);
        }
    }
}
