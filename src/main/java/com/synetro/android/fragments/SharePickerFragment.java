/*
 * Builds the share screen from the Intent another app sent: newInstance puts that Intent in the
 * fragment's arguments, onCreateView wires a list of space names and starts fetchClusters, and a
 * tap runs share for the chosen Cluster. share turns each shared URI into a local file path
 * through localPath and sorts it by MIME type into photos or a single video, each described by
 * photoInformation or videoInformation. What was found is then written through DatabaseHelper, its
 * upload set id is passed to AssetUploadService, and the host activity, which must implement
 * ShareListener, is told through one of three callbacks.
 */
package com.synetro.android.fragments;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.synetro.android.R;
import com.synetro.android.activities.ShareListener;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterListRequest;
import com.synetro.android.fragments.base.BaseFragment;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.models.VideoInformation;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterListReponse;
import com.synetro.android.services.AssetUploadService;
import com.synetro.android.utils.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;

/**
 * The first share screen: lists the person's spaces for the photos and videos another app shares.
 * A tap stores them for upload to that space, starts the upload and hands the upload set to the
 * host's ShareListener, which opens the captions. Only the first shared video is taken.
 */
public class SharePickerFragment extends BaseFragment {

    /**
     * Key under which newInstance stores the share Intent and share reads it back from
     * getArguments.
     */
    private static final String SHARE_INTENT = "share_intent";
    /**
     * As SelectVideoFragment does, a video is posted up to its first minute.
     */
    private static final int MAX_TRIM_END = 60000;

    /**
     * Kept index-aligned with clusterNames: the click listener maps a list position straight into
     * this list, so both must be cleared and filled together.
     */
    private final List<Cluster> clusters = new ArrayList<>();
    /**
     * Created in onCreateView before fetchClusters runs, because the response callback writes into
     * it.
     */
    private ArrayAdapter<String> clusterNames;

    public static SharePickerFragment newInstance(Intent intent) {
        SharePickerFragment fragment = new SharePickerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        args.putParcelable(SHARE_INTENT, intent);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_share_picker, container, false);
        ListView clustersList = layout.findViewById(R.id.share_clusters_list);
        clusterNames = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        clustersList.setAdapter(clusterNames);
        // The tapped row's position picks the cluster, which relies on clusters and clusterNames
        // holding the same order.
        clustersList.setOnItemClickListener((parent, view, position, id) -> share(clusters.get(position)));

        // Runs on each view creation, so the list is fetched again whenever the view is rebuilt.
        fetchClusters();
        return layout;
    }

    private void fetchClusters() {
        new GetClusterListRequest().get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                // The cast expects this request's result to deserialize as ClusterListReponse.
                ArrayList<Cluster> result = ((ClusterListReponse) response.getDeserializedResult()).getClusters();
                // Both lists are emptied before refilling, so a later response replaces the rows
                // instead of adding duplicates.
                clusters.clear();
                clusterNames.clear();
                // A null cluster list leaves the screen empty without an error.
                if (result != null) {
                    for (Cluster cluster : result) {
                        clusters.add(cluster);
                        clusterNames.add(cluster.getName());
                    }
                }
            }

            @Override
            public void onFailure(ApiResponse response) {
                // The rows shown before the failure stay as they were.
                toast(R.string.unable_to_load_spaces);
            }
        });
    }

    private void share(Cluster cluster) {
        Intent intent = getArguments().getParcelable(SHARE_INTENT);
        // The TreeSet orders photos by PhotoInformation's natural ordering and drops any that
        // compare as equal to one already added.
        TreeSet<PhotoInformation> photos = new TreeSet<>();
        VideoInformation video = null;

        for (Uri uri : sharedUris(intent)) {
            // A URI that cannot be turned into a readable file is skipped; the rest of the share
            // still goes ahead.
            String path = localPath(uri);
            if (path == null) {
                continue;
            }
            // The MIME type falls back from the provider's type to the URI's file extension, then
            // to the Intent's own type; a URI ending in .mp4 with no provider type gets video/mp4
            // from its extension.
            String mimeType = getContext().getContentResolver().getType(uri);
            if (mimeType == null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
            }
            if (mimeType == null) {
                mimeType = intent.getType();
            }
            // Only types starting with "video/" count as video; anything else, including a type
            // still null here, is taken as a photo.
            if (mimeType != null && mimeType.startsWith("video/")) {
                // After the first video, any further video URIs are ignored.
                if (video == null) {
                    video = videoInformation(path, mimeType);
                }
            } else {
                photos.add(photoInformation(path, mimeType));
            }
        }

        // With nothing usable, only a toast is shown: nothing is written to the database and no
        // upload starts.
        if (photos.isEmpty() && video == null) {
            toast(R.string.nothing_to_share);
            return;
        }

        DatabaseHelper databaseHelper = new DatabaseHelper();
        // Throws ClassCastException if the host activity does not implement ShareListener.
        ShareListener listener = (ShareListener) getActivity();
        String uploadSetId;
        // Each branch inserts first, because startUpload needs the upload set id the insert
        // returns, and only then tells the listener.
        if (video == null) {
            uploadSetId = databaseHelper.insertSharePhotos(cluster.getId(), photos);
            AssetUploadService.Companion.startUpload(getContext(), uploadSetId);
            listener.onClusterPhotoPicked(uploadSetId, photos);
        } else if (photos.isEmpty()) {
            uploadSetId = databaseHelper.insertVideo(cluster.getId(), video);
            AssetUploadService.Companion.startUpload(getContext(), uploadSetId);
            listener.onClusterVideoPicked(uploadSetId, video);
        } else {
            uploadSetId = databaseHelper.insertSharePhotosAndVideo(cluster.getId(), photos, video);
            AssetUploadService.Companion.startUpload(getContext(), uploadSetId);
            listener.onClusterPhotoVideoPicked(uploadSetId, photos, video);
        }
    }

    /**
     * ACTION_SEND_MULTIPLE carries a list of streams and any other action at most one; with no
     * stream the list comes back empty.
     */
    private static List<Uri> sharedUris(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                uris.addAll(streams);
            }
        } else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            uris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        return uris;
    }

    /**
     * The uploads read files: a file URI is its path, a media URI its file; anything else is
     * copied into the cache first. Null when it can't be read.
     */
    private String localPath(Uri uri) {
        // A file URI is used as its path directly, without checking that the file can be read.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = getContext().getContentResolver();
        // A media store entry gives its file path through the DATA column; a missing row or a null
        // value falls through to copying.
        try (Cursor cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception noDataColumn) {
            // Providers other than the media store have no file path: copied below.
        }
        // The name is "share_" plus the current millis and the URI's last segment, so repeated
        // shares of the same name don't overwrite each other; a URI with no path segment adds
        // "null".
        File file = new File(getContext().getCacheDir(), "share_" + System.currentTimeMillis() + "_" + uri.getLastPathSegment());
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            // Any failure while opening or copying makes this return null, so share skips that
            // item.
            IOUtils.copy(in, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * inJustDecodeBounds reads only the image header, filling width, height and MIME type without
     * allocating a bitmap; a file that fails to decode leaves width and height at -1.
     */
    private static PhotoInformation photoInformation(String path, String mimeType) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        PhotoInformation photo = new PhotoInformation();
        photo.setOriginalAssetUrl(path);
        photo.setOriginalWidth(options.outWidth);
        photo.setOriginalHeight(options.outHeight);
        // The type the decoder found wins over the one guessed from the URI or Intent.
        photo.setMimeType(options.outMimeType != null ? options.outMimeType : mimeType);
        // Times are in seconds.
        long modified = new File(path).lastModified() / 1000;
        // Both times come from the file's last-modified time, so a copied file carries the time of
        // its copy.
        photo.setPhotoTime(modified);
        photo.setPhotoModifiedTime(modified);
        return photo;
    }

    private static VideoInformation videoInformation(String path, String mimeType) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        // The duration is in milliseconds and is 0 when the file reports none.
        int durationMs = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);

        VideoInformation video = new VideoInformation();
        video.setVideoData(path);
        video.setMimeType(mimeType);
        video.setVideoWidth(metadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        video.setVideoHeight(metadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        // Stored in seconds with a fraction: 95500 ms becomes 95.5.
        video.setVideoDuration(durationMs / 1000.0);
        video.setTrimStartTime(0);
        // The trim end is clamped to the first minute: 95500 ms gives 60000, while 42000 ms stays
        // 42000.
        video.setTrimEndTime(Math.min(durationMs, MAX_TRIM_END));
        // File.lastModified gives milliseconds, or 0 for a missing file; dividing by 1000 yields
        // seconds.
        long modified = new File(path).lastModified() / 1000;
        video.setTimeTaken(modified);
        video.setTimeModified(modified);
        try {
            retriever.release();
        } catch (IOException ignored) {
            // Only newer Android versions declare it; nothing is left to free.
        }
        return video;
    }

    private static int metadata(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Integer.parseInt throws NumberFormatException if a value is present but not a whole
        // number.
        return value == null ? 0 : Integer.parseInt(value);
    }
}
