/*
 * Shows a photo's comments in a vertical list and its favorites as a horizontal strip of avatars,
 * and lets the user post comments and delete their own. onActivityCreated reads the arguments from
 * newInstance, binds the views and attaches the adapters. It then fetches comments, favorites and
 * a user map in one request, and the callback swaps the fetched data in and refreshes both
 * adapters. Sending and deleting use separate requests; on success they update the local comment
 * list and post a ReloadPhotoInformationEvent on the default EventBus. Deletion takes two steps: a
 * long press records the comment id and opens a confirmation dialog, and the dialog's answer
 * returns through the bus to onEvent, which issues the delete.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.DeleteCommentRequest;
import com.synetro.android.api.GetCommentsFavoritesRequest;
import com.synetro.android.api.SendCommentRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.ReloadPhotoInformationEvent;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Comment;
import com.synetro.android.models.Favorite;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.CommentsFavoritesResponse;
import com.synetro.android.responses.SendCommentResponse;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.RelativeTimeCalculator;
import com.synetro.android.views.HorizontalListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The fragment must be registered on the default EventBus to receive the dialog's answer. onCreate
 * registers it and onDestroy unregisters it, so onEvent only runs between those two calls.
 */
public class PhotoCommentsFragment extends Fragment {

    private EventBus eventBus = EventBus.getDefault();

    private static final String CLUSTER_ID = "cluster_id";
    private static final String CLUSTER_PHOTO_ID = "cluster_photo_id";
    private static final String UPLOADER_AVATAR_URL = "uploader_avatar_url";
    private static final String SHOULD_ALLOW_COMMENTING = "should_allow_commenting";

    /**
     * Static, so every instance shares it and each onCreate reassigns it; FavoritesAdapter reads
     * it to get the badge drawables.
     */
    private static Resources resources;

    private Context context;
    private LayoutInflater inflater;

    private ImageView sendComment;
    private EditText sendCommentField;
    private ListView commentsList;
    private HorizontalListView favoritesList;
    private TextView noCommentsText;

    private CommentsAdapter commentsAdapter;
    private FavoritesAdapter favoritesAdapter;

    /**
     * Starts as an empty list that the comments adapter also holds. A successful fetch replaces it
     * with the server's list, so later changes pass the current reference back to the adapter
     * through setComments.
     */
    private List<Comment> comments;
    private List<Favorite> favorites;
    /**
     * User records keyed by user id; both adapters look them up with a comment's or a favorite's
     * getUserId().
     */
    private LinkedHashMap<String, ClusterUser> usersMap;

    private String clusterId;
    private String clusterPhotoId;
    private String uploaderAvatarUrl;
    /**
     * Id of the comment waiting to be deleted. A long press on one of the user's own comments sets
     * it, deleteComment reads it when it builds the request, and removeComment clears it once that
     * comment is gone.
     */
    private String commentId;
    /**
     * Id of the signed-in user, read from the application preferences and compared with each
     * comment's user id to decide whether deletion is offered.
     */
    private String userId;

    /**
     * Stores the four values in the argument bundle under the key constants above;
     * onActivityCreated reads them back.
     */
    public static PhotoCommentsFragment newInstance(String clusterId, String clusterPhotoId, String uploaderAvatarUrl, boolean shouldAllowCommenting) {
        PhotoCommentsFragment fragment = new PhotoCommentsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        args.putString(CLUSTER_ID, clusterId);
        args.putString(CLUSTER_PHOTO_ID, clusterPhotoId);
        args.putString(UPLOADER_AVATAR_URL, uploaderAvatarUrl);
        args.putBoolean(SHOULD_ALLOW_COMMENTING, shouldAllowCommenting);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        context = getActivity();
        // Registering here, and unregistering in onDestroy, ties event delivery to the fragment's
        // whole lifetime rather than only to the life of its view.
        eventBus.register(this);
        resources = getResources();

        SharedPreferences settings = ClusterApplication.getInstance().getApplicationPreferences();
        userId = settings.getString("cluster_user_id", "");

        inflater = LayoutInflater.from(context);

        // The lists are created before any view or adapter exists, so initializeAdapters has a
        // non-null list to give to CommentsAdapter.
        comments = new ArrayList<>();
        favorites = new ArrayList<>();
        usersMap = new LinkedHashMap<>();
    }

    @Override
    public void onDestroy(){
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_photo_comments, container, false);
    }

    @Override
    public void  onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Commenting stays allowed when no arguments were set; when arguments exist, a missing
        // flag reads as false.
        boolean shouldAllowCommenting = true;
        Bundle args = getArguments();
        if (args != null) {
            clusterId = args.getString(CLUSTER_ID);
            clusterPhotoId = args.getString(CLUSTER_PHOTO_ID);
            uploaderAvatarUrl = args.getString(UPLOADER_AVATAR_URL);
            shouldAllowCommenting = args.getBoolean(SHOULD_ALLOW_COMMENTING);
        }

        // The order matters: the adapters attach to views found by initializeViews, and the fetch
        // callback calls into both adapters, so they must exist before the request is sent.
        initializeViews();
        initializeAdapters();
        getCommentsFavorites();
        setupSendCommentField();
        checkShouldShowCommentField(shouldAllowCommenting);
    }

    private void initializeViews() {
        View rootView = getView();
        // This prevents clicks on this fragment from propagating to the fragment underneath.
        rootView.setOnClickListener(null);
        // The same applies to long presses.
        rootView.setOnLongClickListener(null);

        favoritesList = (HorizontalListView) rootView.findViewById(R.id.favorites_list);
        commentsList = (ListView) rootView.findViewById(R.id.comments_list);
        sendCommentField = (EditText) rootView.findViewById(R.id.send_comment_field);
        sendComment = (ImageView) rootView.findViewById(R.id.send_comment);
        noCommentsText = (TextView) rootView.findViewById(R.id.no_comments_text);
    }

    private void setupSendCommentField() {
        sendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String commentBody = sendCommentField.getText().toString();
                // Empty text is ignored. The field is cleared and the keyboard hidden at once,
                // before the server answers; sendComment's failure path puts the text back.
                if (commentBody != null && commentBody.length() > 0) {
                    sendComment(commentBody);
                    sendCommentField.setText("");
                    hideKeyboard();
                }
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sendCommentField.getWindowToken(), 0);
    }

    /**
     * Posts to the default bus so that whatever shows the photo can reload its details after a
     * comment is added or removed; this fragment has no subscriber for that event.
     */
    private void notifyCaller() {
        EventBus.getDefault().post(new ReloadPhotoInformationEvent());
    }

    private void appendCommentToList(Comment comment) {
        // The placeholder text is hidden here too, because the first comment on a photo with no
        // comments arrives this way.
        noCommentsText.setVisibility(View.GONE);
        commentsList.setVisibility(View.VISIBLE);
        comments.add(comment);
        // Keeps the adapter on the list the fragment just changed, which matters after a fetch has
        // swapped in a new list object.
        commentsAdapter.setComments(comments);
        commentsAdapter.notifyDataSetChanged();
        notifyCaller();
        scrollListViewToBottom();
    }

    private void setupCommentsList() {
        // Runs once the fetch succeeds. A non-empty list is shown and scrolled to its newest
        // entry; otherwise the placeholder text takes the list's place.
        if (comments != null && comments.size() > 0) {
            noCommentsText.setVisibility(View.GONE);
            commentsList.setVisibility(View.VISIBLE);
            commentsAdapter.setComments(comments);
            commentsAdapter.notifyDataSetChanged();
            scrollListViewToBottom();
        } else {
            commentsList.setVisibility(View.GONE);
            noCommentsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The field and the send button are shown or hidden together, so neither is left usable on its
     * own.
     */
    private void checkShouldShowCommentField(boolean shouldShowCommentField) {
        if (shouldShowCommentField) {
            sendCommentField.setVisibility(View.VISIBLE);
            sendComment.setVisibility(View.VISIBLE);
        } else {
            sendCommentField.setVisibility(View.GONE);
            sendComment.setVisibility(View.GONE);
        }
    }

    private void scrollListViewToBottom() {
        // Posted to the list so the selection runs after the adapter change has been laid out.
        // Selecting the last index, for example 4 when there are five comments, scrolls the newest
        // comment into view.
        commentsList.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                commentsList.setSelection(commentsAdapter.getCount() - 1);
            }
        });
    }

    private void initializeAdapters() {
        // FavoritesAdapter starts with its own empty list, which still yields one row for the
        // uploader; CommentsAdapter gets the fragment's current comments list.
        favoritesAdapter = new FavoritesAdapter(context);
        favoritesList.setAdapter(favoritesAdapter);
        commentsAdapter = new CommentsAdapter(context, comments);
        commentsList.setAdapter(commentsAdapter);
        commentsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the current user's comments can be deleted. A long press on anyone else's
                // comment does nothing, but returning true still consumes the press.
                if (comments.get(position).getUserId().equals(userId)) {
                    commentId = comments.get(position).getId();
                    confirmDeleteComment();
                }
                return true;
            }
        });
    }

    /**
     * REQUEST_CODE_DELETE_COMMENT must match the case in onEvent. That is how the confirmation event is tied
     * back to this dialog.
     */
    private void confirmDeleteComment() {
        // The dialog answers through the EventBus rather than through a callback, so the comment
        // to delete is carried by the commentId field and not by the dialog.
        ConfirmationDialog.newInstance(
                "Delete Comment?",
                "Delete",
                "Cancel",
                ConfirmationDialog.REQUEST_CODE_DELETE_COMMENT
        ).show(getFragmentManager(), "ConfirmationDialog");
    }

    private void setupFavoritesList() {
        // With no favorites the adapter keeps its earlier list, so only the uploader's row is
        // shown.
        if (favorites != null && favorites.size() > 0) {
            favoritesAdapter.setFavorites(favorites);
            favoritesAdapter.notifyDataSetChanged();
        }
    }

    private void getCommentsFavorites() {
        GetCommentsFavoritesRequest request = new GetCommentsFavoritesRequest(clusterPhotoId);
        request.get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                CommentsFavoritesResponse result = (CommentsFavoritesResponse) response.getDeserializedResult();
                // Each part replaces the current value only when it is present, so a null part
                // leaves the list or map created in onCreate in place.
                if (result.getComments() != null) {
                    comments = result.getComments();
                }
                if (result.getFavorites() != null) {
                    favorites = result.getFavorites();
                }
                if (result.getUsers() != null) {
                    usersMap = result.getUsers();
                }

                // Both setup calls run after the fields are replaced, because they hand the new
                // lists to the adapters.
                setupCommentsList();
                setupFavoritesList();
            }

            @Override
            public void onFailure(ApiResponse response) {

            }
        });
    }

    /**
     * The comment the server returns is appended locally, so the whole list is not fetched again.
     */
    private void sendComment(String commentBody) {
        SendCommentRequest request = new SendCommentRequest(clusterPhotoId, commentBody);
        request.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                SendCommentResponse result = (SendCommentResponse) response.getDeserializedResult();
                appendCommentToList(result.getComment());
            }

            @Override
            public void onFailure(ApiResponse response) {
                // The field was cleared when the comment was sent; the comment is given back.
                sendCommentField.setText(commentBody);
            }
        });
    }

    private void removeComment() {
        // Removal goes through the iterator so the list can shrink during the loop. commentId is
        // cleared at the first match, so later comments are compared against null and are kept.
        for (Iterator<Comment> iterator = comments.iterator(); iterator.hasNext();) {
            Comment comment = iterator.next();
            if (comment.getId().equals(commentId)) {
                iterator.remove();
                commentId = null;
            }
        }
        commentsAdapter.setComments(comments);
        commentsAdapter.notifyDataSetChanged();
        notifyCaller();
    }

    private void deleteComment() {
        // commentId is read when the request is built, while removeComment matches against
        // whatever the field holds when the response arrives.
        DeleteCommentRequest request = new DeleteCommentRequest(clusterPhotoId, commentId);
        request.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                // The local list changes only after the server confirms the delete; a failed
                // delete leaves the comment on screen.
                removeComment();
            }

            @Override
            public void onFailure(ApiResponse response) {

            }
        });
    }

    @Subscribe
    public void onEvent(ConfirmationButtonClickedEvent event) {
        ConfirmationButtonClickedEvent.SelectedButton button = event.getSelectedButton();
        int requestCode = event.getRequestCode();

        if (button == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) {
            switch(requestCode) {
                case ConfirmationDialog.REQUEST_CODE_DELETE_COMMENT:
                    deleteComment();
                    break;
            }
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    static class FavoritesRowHolder {
        ImageView avatarImage;
        ImageView avatarAction;
        TextView avatarInitials;
    }

    /**
     * Row 0 is always the uploader's avatar with a camera badge; every later row is a user who
     * favorited the photo, with a heart badge.
     */
    public class FavoritesAdapter extends BaseAdapter {

        Context context;

        List<Favorite> favorites;

        public FavoritesAdapter(Context context) {
            this.context = context;
            favorites = new ArrayList<Favorite>();
        }


        @Override
        public int getCount() {
            // One extra row for the uploader, so two favorites give a count of three.
            return favorites.size() + 1;
        }

        @Override
        public Favorite getItem(int position) {
            // Takes an index into favorites, not an adapter position; getView shifts the position
            // before calling it.
            return favorites.get(position);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Adapter positions become favorite indexes minus one. With two favorites, positions
            // 0, 1 and 2 become -1, 0 and 1, and -1 marks the uploader row.
            position -= 1;
            FavoritesRowHolder holder;
            String url = null;
            int id = -1;
            String initials = "";

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.avatar_row_item_small, viewGroup, false);

                holder = new FavoritesRowHolder();
                holder.avatarImage = (ImageView)convertView.findViewById(R.id.avatar_image);
                holder.avatarAction = (ImageView)convertView.findViewById(R.id.avatar_action);
                holder.avatarInitials = (TextView)convertView.findViewById(R.id.avatar_initials);
                convertView.setTag(holder);
            } else {
                holder = (FavoritesRowHolder)convertView.getTag();
            }

            if (position == -1) {
                url = uploaderAvatarUrl;
                // This is the 'creator's avatar' row item
            } else {
                // The user who favorited the photo is looked up in usersMap, and the small avatar
                // url is taken from that entry.
                url = usersMap.get(getItem(position).getUserId()).getAvatarUrls().getSmall();
            }

            if (position == -1) {
                id = R.drawable.ic_avatar_camera;
            } else {
                id = R.drawable.ic_avatar_heart;
            }

            // The badge is set on every bind, so a recycled row never keeps the other kind of
            // badge.
            holder.avatarAction.setImageDrawable(resources.getDrawable(id));

            // A null or empty url falls back to the empty-avatar drawable with initials on top;
            // the uploader row has no name data, so its initials stay blank. Both branches set the
            // initials' visibility, which resets recycled rows.
            if (url != null && !url.isEmpty()) {
                GlideApp.with(context).load(url)
                        .transform(new CircleCrop())
                        .dontAnimate()
                        .into(holder.avatarImage);
                holder.avatarInitials.setVisibility(View.INVISIBLE);
            } else {
                if (position == -1) {
                    initials = "";
                } else {
                    initials = usersMap.get(getItem(position).getUserId()).getNames().getInitials();
                }

                GlideApp.with(context).load(R.drawable.ic_empty_avatar)
                        .transform(new CircleCrop())
                        .dontAnimate()
                        .into(holder.avatarImage);
                holder.avatarInitials.setVisibility(View.VISIBLE);
                holder.avatarInitials.setText(initials);
            }

            return convertView;
        }


        public void setFavorites(List<Favorite> favorites) {
            this.favorites = favorites;
        }
    }

    /**
     * Tag cache for comment rows, used the same way as FavoritesRowHolder.
     */
    static class CommentsRowHolder {
        TextView commentTime;
        ImageView avatarPhoto;
        TextView avatarInitials;
        TextView commenterName;
        TextView comment;
    }

    /**
     * Renders each comment with the commenter's name, their avatar or initials, the comment body
     * and its relative creation time.
     */
    public class CommentsAdapter extends BaseAdapter {

        private Context context;
        private List<Comment> comments;

        /**
         * Holds the list it is given, so changes the fragment makes to that same list appear after
         * notifyDataSetChanged; a replacement list must be passed in through setComments.
         */
        public CommentsAdapter(Context context, List<Comment> comments) {
            this.context = context;
            this.comments = comments;
        }

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Comment getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            CommentsRowHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.photo_comment_row_item, viewGroup, false);

                holder = new CommentsRowHolder();
                holder.avatarPhoto = (ImageView)convertView.findViewById(R.id.avatar_image);
                holder.avatarInitials = (TextView)convertView.findViewById(R.id.avatar_initials);
                holder.commenterName = (TextView)convertView.findViewById(R.id.commenter_name);
                holder.comment = (TextView)convertView.findViewById(R.id.comment);
                holder.commentTime = (TextView)convertView.findViewById(R.id.comment_time);
                convertView.setTag(holder);
            } else {
                holder = (CommentsRowHolder)convertView.getTag();
            }

            // If the commenter is not in the users map, the row is rendered with the current user's data
            ClusterUser mapUser = usersMap.get(getItem(position).getUserId());
            // The create time goes through Double.valueOf and is truncated to a long before
            // RelativeTimeCalculator formats it, so a value of 12.9 becomes 12.
            String commentTime = RelativeTimeCalculator.calculateRelativeTime(Double.valueOf(getItem(position).getCreateTime()).longValue());
            if (mapUser != null) {
                // Load user data from users map
                String avatarUrl = mapUser.getAvatarUrls().getSmall();
                holder.commenterName.setText(mapUser.getNames().getFullName());

                // Only a null url selects the fallback here; the current-user branch below also
                // treats an empty url as missing.
                if (avatarUrl != null) {
                    GlideApp.with(context).load(avatarUrl)
                            .transform(new CircleCrop())
                            .into(holder.avatarPhoto);
                    holder.avatarInitials.setVisibility(View.INVISIBLE);
                } else {
                    GlideApp.with(context).load(R.drawable.ic_empty_avatar)
                            .transform(new CircleCrop())
                            .into(holder.avatarPhoto);
                    holder.avatarInitials.setVisibility(View.VISIBLE);
                    holder.avatarInitials.setText(mapUser.getNames().getInitials());
                }
            } else {
                // Load user data from current user object
                ClusterUser user = ClusterApplication.getInstance().getUser();
                // With no current user, the row reads "You" and shows the empty avatar with blank
                // initials.
                String avatarUrl = user == null ? null : user.getAvatarUrls().getSmall();
                String name = user == null ? "You" : user.getNames().getFullName();
                holder.commenterName.setText(name);
                if (avatarUrl != null && !avatarUrl.isEmpty()) {
                    GlideApp.with(context).load(avatarUrl)
                            .transform(new CircleCrop())
                            .into(holder.avatarPhoto);
                    holder.avatarInitials.setVisibility(View.INVISIBLE);
                } else {
                    GlideApp.with(context).load(R.drawable.ic_empty_avatar)
                            .transform(new CircleCrop())
                            .into(holder.avatarPhoto);
                    holder.avatarInitials.setVisibility(View.VISIBLE);
                    holder.avatarInitials.setText(user == null ? "" : user.getNames().getInitials());
                }
            }

            // We always render comment body and comment time, loaded from model object
            holder.comment.setText(getItem(position).getBody());
            holder.commentTime.setText(commentTime);

            return convertView;
        }


        /**
         * Replaces the adapter's list reference; each caller in this file then calls
         * notifyDataSetChanged to redraw.
         */
        public void setComments(List<Comment> comments) {
            this.comments = comments;
        }
    }
}
