/*
 * Shows a photo's comments in a dialog, lets the person add a comment and lets them delete one of
 * their own. On creation it reads the photo id and flags from its arguments, inflates the view and
 * starts the fetch; the reply fills the shared comments list and usersMap, which CommentsAdapter
 * reads to draw each row. Sending and deleting go to the server and, on success, update the list
 * in place and broadcast the updated post on the default EventBus. Deletion takes two steps: a
 * long-press stores the selected id and opens a ConfirmationDialog, whose answer comes back
 * through the event bus to onEvent.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.DeleteCommentRequest;
import com.synetro.android.api.GetCommentsFavoritesRequest;
import com.synetro.android.api.SendCommentRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.ClusterPostUpdatedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Comment;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.CommentsFavoritesResponse;
import com.synetro.android.responses.PhotoDetailResponse;
import com.synetro.android.responses.SendCommentResponse;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.RelativeTimeCalculator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CommentCardDialog extends DialogFragment {

    private static final String CLUSTER_PHOTO_ID = "cluster_photo_id";
    private static final String SHOULD_SHOW_KEYBOARD = "should_show_keyboard";
    private static final String SHOULD_ALLOW_COMMENTING = "should_allow_commenting";
    private static final String COMMENT_TEXT = "comment_text";

    private Context context;
    /**
     * The dialog's reference to the comment list. The fetch may replace it with the reply's list,
     * so the adapter, which holds its own reference, must be handed the new list through
     * setComments after each replacement.
     */
    private List<Comment> comments;
    private CommentsAdapter commentsAdapter;
    private ListView commentsList;
    private ProgressBar loadingSpinner;
    private View noCommentsText;
    private String clusterPhotoId;
    private View sendComment;
    private EditText sendCommentField;
    private boolean shouldShowKeyboard;
    private EventBus eventBus = EventBus.getDefault();
    /**
     * Maps user id to user for getView's commenter lookup; it is replaced only when the fetch
     * reply carries a non-null map.
     */
    private LinkedHashMap<String, ClusterUser> usersMap = new LinkedHashMap<>();
    /**
     * Set by a long-press and read when the delete confirmation arrives; removeComment clears it
     * after a successful deletion.
     */
    private String selectedCommentId;
    private String selectedCommentText;

    /**
     * shouldShowKeyboard makes setupCommentsList open the keyboard after loading;
     * shouldAllowCommenting decides whether the field and send button are visible.
     */
    public static CommentCardDialog newInstance(String clusterPhotoId, boolean shouldShowKeyboard, boolean shouldAllowCommenting) {
        final CommentCardDialog dialog = new CommentCardDialog();
        final Bundle args = new Bundle();
        // Attaching the bundle before filling it still works, because the fragment keeps this same
        // Bundle object and sees the later puts in onCreateDialog.
        dialog.setArguments(args);
        args.putString(CLUSTER_PHOTO_ID, clusterPhotoId);
        args.putBoolean(SHOULD_SHOW_KEYBOARD, shouldShowKeyboard);
        args.putBoolean(SHOULD_ALLOW_COMMENTING, shouldAllowCommenting);
        return dialog;
    }

    /**
     * Saves the unsent text in the field so onCreateDialog can put it back when the dialog is
     * rebuilt; the null check covers a save before any view exists.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (sendCommentField != null) {
            outState.putString(COMMENT_TEXT, sendCommentField.getText().toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription spans onCreate to onDestroy so that onEvent can receive the delete
        // confirmation, which is posted from another dialog.
        eventBus.register(this);
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        Bundle args = getArguments();
        clusterPhotoId = args.getString(CLUSTER_PHOTO_ID);
        shouldShowKeyboard = args.getBoolean(SHOULD_SHOW_KEYBOARD);
        boolean shouldAllowCommenting = args.getBoolean(SHOULD_ALLOW_COMMENTING);

        comments = new ArrayList<>();
        // The stored id of the signed-in user; only comments whose user id equals it respond to a
        // long-press.
        final String currentUserId = ClusterApplication.getInstance().getApplicationPreferences().getString("cluster_user_id", "");

        String commentText = null;
        // Restores a draft saved by onSaveInstanceState; on first creation there is none and the
        // field starts empty.
        if (savedInstanceState != null) {
            commentText= savedInstanceState.getString(COMMENT_TEXT);
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_comment_card, null);
        commentsList = (ListView) view.findViewById(R.id.comments_list);
        noCommentsText = view.findViewById(R.id.no_comments_text);
        sendCommentField = (EditText) view.findViewById(R.id.send_comment_field);
        loadingSpinner = (ProgressBar) view.findViewById(com.synetro.android.tripcast.R.id.loading_spinner);
        sendComment = view.findViewById(R.id.send_comment);

        if (commentText != null) {
            sendCommentField.setText(commentText);
        }

        // The adapter starts with the same empty list as the field, so nothing is listed until the
        // fetch answers.
        commentsAdapter = new CommentsAdapter(context, comments);
        commentsList.setAdapter(commentsAdapter);
        // Long-pressing one of the current user's own comments offers to delete it
        commentsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (comments.get(position).getUserId().equals(currentUserId)) {
                    selectedCommentId = comments.get(position).getId();
                    selectedCommentText = comments.get(position).getBody();
                    confirmDeleteComment();
                }
                // Returning true consumes the long-press on every row, including other people's
                // comments, where nothing else happens.
                return true;
            }
        });

        if (shouldAllowCommenting) {
            sendCommentField.setVisibility(View.VISIBLE);
            sendComment.setVisibility(View.VISIBLE);
        } else {
            sendCommentField.setVisibility(View.GONE);
            sendComment.setVisibility(View.GONE);
        }

        builder.setView(view);
        setupSendComment();
        // The fetch starts from onCreateDialog with a fresh empty list, so a rebuilt dialog loads
        // the comments again.
        getCommentsFavorites();

        final Dialog dialog = builder.create();
        // ADJUST_RESIZE shrinks the dialog window when the keyboard opens, so the field stays in
        // view.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    private void confirmDeleteComment() {
        // This overload takes no title, so ConfirmationDialog shows its default one; the request
        // code is what onEvent checks to recognise the answer.
        ConfirmationDialog.newInstance(
                "Delete Comment?",
                "Delete",
                "Cancel",
                ConfirmationDialog.REQUEST_CODE_DELETE_COMMENT_FROM_CARD).show(getFragmentManager(), "ConfirmationDialog");
    }

    private void setupSendComment() {
        sendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String comment = sendCommentField.getText().toString();
                // Empty text is never sent. The field is cleared straight away and does not wait
                // for the server's reply; a failed send puts the text back.
                if (comment != null && comment.length() > 0) {
                    sendComment(comment);
                    sendCommentField.setText("");
                    hideKeyboard();
                }
            }
        });
    }

    private void getCommentsFavorites() {
        GetCommentsFavoritesRequest commentsFavoritesRequest = new GetCommentsFavoritesRequest(clusterPhotoId);
        commentsFavoritesRequest.get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                CommentsFavoritesResponse commentsFavoritesResponse = (CommentsFavoritesResponse) response.getDeserializedResult();
                if (commentsFavoritesResponse.getComments() != null) {
                    // Replacing the reference rather than copying leaves the adapter on the old
                    // list; setupCommentsList passes the new one on when it is non-empty.
                    comments = commentsFavoritesResponse.getComments();
                }
                if (commentsFavoritesResponse.getUsers() != null) {
                    usersMap = commentsFavoritesResponse.getUsers();
                }
                setupCommentsList();
            }

            @Override
            public void onFailure(ApiResponse response) {
                // The spinner gives way to what is known, and the person is told.
                setupCommentsList();
                Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendComment(String commentText) {
        SendCommentRequest sendCommentRequest = new SendCommentRequest(clusterPhotoId, commentText);
        sendCommentRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                SendCommentResponse commentResponse = (SendCommentResponse) response.getDeserializedResult();
                // The sender may be missing from usersMap, since the reply's users go only to the
                // broadcast post; getView then falls back to the current user for this row.
                appendCommentToList(commentResponse.getComment());

                // The reply also carries the updated photo. It is decorated with the current user
                // and the reply's users, then posted so any subscriber to ClusterPostUpdatedEvent
                // can refresh its copy.
                ClusterPost post = commentResponse.getPhoto();
                post.decorateWithUserMap(ClusterApplication.getInstance().getUser(), commentResponse.getUsers());
                eventBus.post(new ClusterPostUpdatedEvent(post));
            }

            @Override
            public void onFailure(ApiResponse response) {
                // The field was cleared on sending: the comment goes back in it, to be sent again.
                sendCommentField.setText(commentText);
                Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void appendCommentToList(Comment comment) {
        // Unlike setupCommentsList, this always shows the list, since it now holds at least the
        // new comment, even when the fetch found none.
        noCommentsText.setVisibility(View.GONE);
        commentsList.setVisibility(View.VISIBLE);
        comments.add(comment);
        // Keeps the adapter on the same list the field refers to, in case the fetch replaced it.
        commentsAdapter.setComments(comments);
        commentsAdapter.notifyDataSetChanged();
        scrollListViewToBottom();
    }

    /**
     * Runs once the fetch is answered. The keyboard is shown only here, after loading, and it is
     * shown whether or not any comments came back.
     */
    private void setupCommentsList() {
        loadingSpinner.setVisibility(View.GONE);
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
        if (shouldShowKeyboard) {
            showKeyboard();
        }
    }

    /**
     * Holds one row's child views so a recycled row skips the findViewById calls; getView stores
     * it as the row's tag.
     */
    static class CommentsRowHolder {
        ImageView avatarPhoto;
        TextView avatarInitials;
        TextView commenterName;
        TextView comment;
        TextView commentTime;
    }

    /**
     * Draws one row per comment from its own list reference and reads the dialog's usersMap to
     * name the commenter. It sees a new list only after setComments, and notifyDataSetChanged must
     * follow for the ListView to redraw.
     */
    public class CommentsAdapter extends BaseAdapter {

        private List<Comment> comments;
        private Context context;
        private Resources resources;

        public CommentsAdapter(Context context, List<Comment> comments) {
            this.context = context;
            this.comments = comments;
            this.resources = getResources();
        }

        public int getCount() {
            return comments.size();
        }

        public Comment getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentsRowHolder commentsRowHolder;

            // A row is inflated only when the ListView has none to recycle; a recycled row brings
            // its holder in its tag, and the fields below are set again for the new comment.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.photo_comment_row_item, parent, false);
                commentsRowHolder = new CommentsRowHolder();
                commentsRowHolder.avatarPhoto = (ImageView) convertView.findViewById(R.id.avatar_image);
                commentsRowHolder.avatarInitials = (TextView) convertView.findViewById(R.id.avatar_initials);
                commentsRowHolder.commenterName = (TextView) convertView.findViewById(R.id.commenter_name);
                commentsRowHolder.comment = (TextView) convertView.findViewById(R.id.comment);
                commentsRowHolder.commentTime = (TextView) convertView.findViewById(R.id.comment_time);
                convertView.setTag(commentsRowHolder);
            } else {
                commentsRowHolder = (CommentsRowHolder) convertView.getTag();
            }

            ClusterUser user = null;
            ClusterUser you;
            // The creation time is read as a double and truncated to a long, so 1500.7 becomes
            // 1500, before it is turned into relative text.
            String commentTime = RelativeTimeCalculator.calculateRelativeTime(Double.valueOf(getItem(position).getCreateTime()).longValue());

            if (usersMap != null && usersMap.containsKey(getItem(position).getUserId())) {
                user = usersMap.get(getItem(position).getUserId());
            }

            // A known user's small avatar is loaded circle-cropped; with no avatar URL, a
            // placeholder image is loaded and the initials are shown instead. INVISIBLE rather
            // than GONE keeps the initials' space in the row.
            if (user != null) {
                String avatarUrl = user.getAvatarUrls().getSmall();
                commentsRowHolder.commenterName.setText(user.getNames().getFullName());

                if (avatarUrl != null) {
                    GlideApp.with(context).load(avatarUrl).transform(new CircleCrop()).into(commentsRowHolder.avatarPhoto);
                    commentsRowHolder.avatarInitials.setVisibility(View.INVISIBLE);
                } else {
                    GlideApp.with(context).load(R.drawable.ic_empty_avatar).transform(new CircleCrop()).into(commentsRowHolder.avatarPhoto);
                    commentsRowHolder.avatarInitials.setText(user.getNames().getInitials());
                    commentsRowHolder.avatarInitials.setVisibility(View.VISIBLE);
                }
            } else {
                // Commenter not in the users map: fall back to the current user
                you = ClusterApplication.getInstance().getUser();
                if (you != null) {
                    String avatarUrl = you.getAvatarUrls().getSmall();
                    commentsRowHolder.commenterName.setText(you.getNames().getFullName());
                    if (avatarUrl != null) {
                        GlideApp.with(context).load(avatarUrl).transform(new CircleCrop()).into(commentsRowHolder.avatarPhoto);
                        commentsRowHolder.avatarInitials.setVisibility(View.INVISIBLE);
                    } else {
                        GlideApp.with(context).load(R.drawable.ic_empty_avatar).transform(new CircleCrop()).into(commentsRowHolder.avatarPhoto);
                        commentsRowHolder.avatarInitials.setText(you.getNames().getInitials());
                        commentsRowHolder.avatarInitials.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With neither a known commenter nor a current user, only the placeholder
                    // image is set.
                    GlideApp.with(context).load(R.drawable.ic_empty_avatar).transform(new CircleCrop()).into(commentsRowHolder.avatarPhoto);
                }
            }
            commentsRowHolder.comment.setText(getItem(position).getBody());
            commentsRowHolder.commentTime.setText(commentTime);

            return convertView;
        }

        /**
         * Swaps the list reference only; callers follow it with notifyDataSetChanged.
         */
        public void setComments(List<Comment> comments) {
            this.comments = comments;
        }
    }

    private void showKeyboard() {
        // Focus goes to the field first so typed text lands there; toggleSoftInput with
        // SHOW_FORCED then opens the keyboard without a tap from the person.
        sendCommentField.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void hideKeyboard() {
        // Uses the field's window token to close the keyboard after a comment is sent.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sendCommentField.getWindowToken(), 0);
    }

    private void scrollListViewToBottom() {
        // Posting defers the selection until the ListView has taken in the new data. Each caller
        // runs this right after the list holds at least one comment, so the index is at least 0;
        // with 5 comments it selects position 4.
        commentsList.post(new Runnable() {
            @Override
            public void run() {
                commentsList.setSelection(commentsAdapter.getCount() - 1);
            }
        });
    }

    private void removeComment() {
        // Every comment whose id matches the selection is removed, so duplicates of one id all go.
        Iterator<Comment> itr = comments.iterator();
        while (itr.hasNext()) {
            if (itr.next().getId().equals(selectedCommentId)) {
                itr.remove();
            }
        }
        commentsAdapter.setComments(comments);
        commentsAdapter.notifyDataSetChanged();
        // The selection is cleared only here, after the server has accepted the deletion.
        selectedCommentId = null;
        selectedCommentText = null;
    }

    private void deleteComment() {
        // The comment leaves the list only in onSuccess, so it stays visible while the request is
        // pending.
        DeleteCommentRequest deleteCommentRequest = new DeleteCommentRequest(clusterPhotoId, selectedCommentId);
        deleteCommentRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                removeComment();
                PhotoDetailResponse photoDetailResponse = (PhotoDetailResponse) response.getDeserializedResult();
                ClusterPost post = photoDetailResponse.getPhoto();
                post.decorateWithUserMap(ClusterApplication.getInstance().getUser(), photoDetailResponse.getUsers());
                eventBus.post(new ClusterPostUpdatedEvent(post));
            }

            @Override
            public void onFailure(ApiResponse errorResponse) {

            }
        });
    }

    @Subscribe
    public void onEvent(ConfirmationButtonClickedEvent event) {
        // Every ConfirmationDialog posts the same event type on the default bus, so the request
        // code separates this dialog's delete prompt from others; only the positive button leads
        // to deleteComment.
        if (event.getRequestCode() == ConfirmationDialog.REQUEST_CODE_DELETE_COMMENT_FROM_CARD) {
            if (event.getSelectedButton() == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) {
                deleteComment();
            }
        }
    }
}
