/*
 * Shows every asset of one upload set with its own caption field and, on Post, sends the typed
 * captions out on the event bus. The factory methods pack the set id, photos, video, location and
 * share flag into the arguments bundle. onCreateView reads them back, builds the list in code and
 * records each caption field in captionFields in the order it adds them. postCaptions reads that
 * list in the same order, so a caption's position is what ties it to its asset.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.synetro.android.activities.ShareListener;
import com.synetro.android.events.LocationPostedEvent;
import com.synetro.android.events.PhotoCommentsCompletedEvent;
import com.synetro.android.fragments.base.BaseFragment;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.models.VideoInformation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;

/**
 * The captions screen: each photo, video or location of an upload set with a caption field. "Post"
 * posts PhotoCommentsCompletedEvent with the captions; in the share flow the host ShareListener is
 * told as well.
 */
public class AssetFileCommentsFragment extends BaseFragment {

    /**
     * These are the argument keys. Only newInstance writes LOCATION, so with every other factory
     * getDoubleArray returns null.
     */
    private static final String UPLOAD_SET_ID = "upload_set_id";
    private static final String PHOTOS = "photos";
    private static final String VIDEO = "video";
    private static final String LOCATION = "location";
    private static final String IS_SHARING = "is_sharing";

    private String uploadSetId;
    /**
     * Holds one field per shown asset, in screen order; the index of each posted caption comes
     * from this order.
     */
    private final List<EditText> captionFields = new ArrayList<>();

    /**
     * The non-sharing factories pass false for sharing, so no ShareListener is called after
     * posting.
     */
    public static AssetFileCommentsFragment createAssetFileCommentsFragmentForPhoto(String uploadSetId, TreeSet<PhotoInformation> photos) {
        return create(uploadSetId, photos, null, false);
    }

    public static AssetFileCommentsFragment createAssetFileCommentsFragmentForVideo(String uploadSetId, VideoInformation video) {
        return create(uploadSetId, null, video, false);
    }

    public static AssetFileCommentsFragment createAssetFileCommentsFragmentForPhotoSharing(String uploadSetId, TreeSet<PhotoInformation> photos, boolean isSharing) {
        return create(uploadSetId, photos, null, isSharing);
    }

    public static AssetFileCommentsFragment createAssetFileCommentsFragmentForVideoSharing(String uploadSetId, VideoInformation video, boolean isSharing) {
        return create(uploadSetId, null, video, isSharing);
    }

    public static AssetFileCommentsFragment createAssetFileCommentsFragmentForPhotoVideoSharing(String uploadSetId, TreeSet<PhotoInformation> photos, VideoInformation video, boolean isSharing) {
        return create(uploadSetId, photos, video, isSharing);
    }

    /**
     * Builds the arguments with no photos and no video, then adds the location as a two-element
     * array, latitude then longitude. onCreateView shows it as one text line with a single caption
     * field.
     */
    public static AssetFileCommentsFragment newInstance(String uploadSetId, LocationPostedEvent locationPostedEvent) {
        AssetFileCommentsFragment fragment = create(uploadSetId, null, null, false);
        fragment.getArguments().putDoubleArray(LOCATION, new double[] {
            locationPostedEvent.getLatLng().latitude, locationPostedEvent.getLatLng().longitude });
        return fragment;
    }

    /**
     * The Bundle is attached before it is filled; the fragment holds the same object, so keys put
     * afterwards, as in newInstance, still reach it. A null photo set or video is stored as null
     * and skipped when the screen is built.
     */
    private static AssetFileCommentsFragment create(String uploadSetId, TreeSet<PhotoInformation> photos, VideoInformation video, boolean isSharing) {
        AssetFileCommentsFragment fragment = new AssetFileCommentsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        args.putString(UPLOAD_SET_ID, uploadSetId);
        args.putSerializable(PHOTOS, photos);
        args.putSerializable(VIDEO, video);
        args.putBoolean(IS_SHARING, isSharing);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        Bundle args = getArguments();
        uploadSetId = args.getString(UPLOAD_SET_ID);
        TreeSet<PhotoInformation> photos = (TreeSet<PhotoInformation>) args.getSerializable(PHOTOS);
        VideoInformation video = (VideoInformation) args.getSerializable(VIDEO);
        double[] location = args.getDoubleArray(LOCATION);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Color.WHITE);
        // Taps stay on this screen instead of reaching the one beneath.
        scrollView.setClickable(true);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, so on a screen of density 2.0 the padding is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);
        scrollView.addView(list);

        // onCreateView runs again when the view is rebuilt; clearing first keeps fields from a
        // destroyed view out of the posted captions.
        captionFields.clear();
        // Photos come first in the TreeSet's order, then the video, then the location. With two
        // photos and a video the captions list holds photo one, photo two, video.
        if (photos != null) {
            for (PhotoInformation photo : photos) {
                addAsset(list, photo.getOriginalAssetUrl());
            }
        }
        if (video != null) {
            addAsset(list, video.getVideoData());
        }
        if (location != null) {
            TextView locationText = new TextView(context);
            // The coordinates are shown as plain doubles, so latitude 48.85 and longitude 2.35
            // read "48.85, 2.35".
            locationText.setText(location[0] + ", " + location[1]);
            list.addView(locationText);
            addCaptionField(list);
        }

        Button postButton = new Button(context);
        postButton.setText("Post");
        postButton.setOnClickListener(view -> postCaptions());
        list.addView(postButton);

        return scrollView;
    }

    private void addAsset(LinearLayout list, String path) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image row has a fixed height of 200 dp, and its width fills the list.
        int height = (int) (200 * getResources().getDisplayMetrics().density);
        list.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        // A video shows one of its frames.
        Glide.with(this).load(new File(path)).into(imageView);
        addCaptionField(list);
    }

    private void addCaptionField(LinearLayout list) {
        EditText captionField = new EditText(getContext());
        captionField.setHint("Add a caption");
        list.addView(captionField);
        captionFields.add(captionField);
    }

    /**
     * DatabaseHelper.updateAssetUploadsWithComments gives the captions to the set's rows in index
     * order: the photos in the order shown, then a video shared with them.
     */
    private void postCaptions() {
        List<String> captions = new ArrayList<>();
        for (EditText captionField : captionFields) {
            captions.add(captionField.getText().toString());
        }

        // The event is posted even when every caption is empty, with one entry per field, so the
        // count matches the assets shown.
        EventBus.getDefault().post(new PhotoCommentsCompletedEvent(uploadSetId, captions));

        // The host is told only in the share flow and only if it implements ShareListener;
        // otherwise posting the event is the only effect.
        if (getArguments().getBoolean(IS_SHARING) && getActivity() instanceof ShareListener) {
            ((ShareListener) getActivity()).onCommentsAdded();
        }
    }
}
