package com.synetro.android.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.TrimVideoActivity;
import com.synetro.android.events.ChangeTabsVisibilityEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.events.VideoSelectedEvent;
import com.synetro.android.models.Location;
import com.synetro.android.models.VideoInformation;
import com.synetro.android.utils.ImageResizer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Grid of the device's videos for picking one. A pick either goes through TrimVideoActivity first
 * or is posted directly as a VideoSelectedEvent.
 */
public class SelectVideoFragment extends TabletFragment {

    //Permission request code
    public static final int REQUEST_READ_PERMISSION_CODE = 9113;

    /**
     * Set once a READ_EXTERNAL_STORAGE request has been made, so the retry on each onResume does
     * not prompt again. Nothing in this class resets it.
     */
    private boolean askedForPermissionThisTime;

    /**
     * Views and layouts
     */
    private GridView videoGrid;
    private TextView noVideosText;

    /**
     * Bundle extra's
     */
    public static final String CLUSTER_ID = "cluster_id";
    private String clusterId;

    /**
     * Adapter and list used for making the grid work
     */
    private VideoGridAdapter videoGridAdapter;
    /**
     * Starts empty so the adapter built in setupGrid has a list before any cursor rows exist.
     * notifyGrid replaces it with a new list.
     */
    private ArrayList<VideoInformation> videoInfos = new ArrayList<>();

    /**
     * Variables used for creating the grid of videos.
     */
    protected Cursor cursor;

    /**
     * Column positions cached by initializeIndices. They are valid only for the cursor queried in
     * loadDeviceVideos.
     */
    protected int idIndex;
    protected int fileLocationIndex;

    protected int videoWidthIndex;
    protected int videoHeightIndex;

    protected int videoTimeIndex;
    protected int videoModifiedTimeIndex;

    protected int latitudeIndex, longitudeIndex;

    protected int videoMimeTypeIndex;
    protected int durationIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Change the visibility of the tabs
        eventBus.post(new ChangeTabsVisibilityEvent(true));

        //Show the action bar but not transparently
        actionbarTitleResource = R.string.add_video;
        hasDarkened = true;
    }

    public static SelectVideoFragment newInstance(String clusterId) {
        SelectVideoFragment fragment = new SelectVideoFragment();
        Bundle bundle = new Bundle();

        fragment.setArguments(bundle);

        bundle.putString(CLUSTER_ID, clusterId);

        return fragment;
    }

    @Override
    protected View getSubView() {
        //Toggle the post button
        eventBus.post(new TogglePostButtonEvent(true));

        //Load the layout for this fragment
        return LayoutInflater.from(context).
                inflate(R.layout.fragment_select_videos, null);
    }

    /**
     * initializeViews needs getView(), so it runs here rather than in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null) {
            clusterId = extras.getString(CLUSTER_ID);
        }

        initializeViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume reloads the grid 400 ms later. The Handler is bound to the main looper, so
        // the query and the list build run on the UI thread.
        new Handler().postDelayed(loadVideosRunnable, 400);

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(videoGrid.getWindowToken(), 0);
    }

    /**
     * Without the permission this asks at most once and then stops, leaving the grid unloaded
     * until a later resume finds the permission granted.
     */
    Runnable loadVideosRunnable = new Runnable() {
        @Override
        public void run() {
            // Check if we have permission to read from external storage
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Request the permission only once
                if (!askedForPermissionThisTime) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_READ_PERMISSION_CODE);

                    askedForPermissionThisTime = true;
                }
                return;
            }

            // Order matters: notifyGrid needs the adapter from setupGrid, and initializeIndices
            // needs the cursor from loadDeviceVideos.
            setupGrid();
            loadDeviceVideos();
            initializeIndices();
            buildVideoList();
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Clear all the button, so none will show
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void setupActionbar() {
        super.setupActionbar();

        //Show the actionbar, not transparent
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }

    private void initializeViews() {
        View view = getView();
        view.setOnClickListener(null);

        videoGrid = (GridView) view.findViewById(R.id.videos_grid);
        noVideosText = (TextView) view.findViewById(R.id.no_videos_text);
    }

    /**
     * Only videos longer than 1 ms are queried, since DURATION is in milliseconds, with the newest
     * DATE_TAKEN first.
     */
    private void loadDeviceVideos() {
        //Query columns for the cursor
        String[] queryColumns = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.LATITUDE,
                MediaStore.Video.Media.LONGITUDE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.MIME_TYPE};

        //Cursor with the videos on the device
        cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                queryColumns, MediaStore.Video.Media.DURATION + " > 1", null,
                MediaStore.Video.Media.DATE_TAKEN + " DESC");
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a column absent from the
     * projection, so every column read here must be listed in loadDeviceVideos.
     */
    private void initializeIndices() {
        //Save the different indexes from the cursor
        idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
        fileLocationIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);

        videoMimeTypeIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);

        videoTimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
        videoModifiedTimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);

        videoHeightIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT);
        videoWidthIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH);

        longitudeIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.LONGITUDE);
        latitudeIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.LATITUDE);
    }

    /**
     * Sets up the adapter, animation and click handling of the grid on
     * this fragment
     */
    private void setupGrid() {
        // The adapter shares this list object with videoInfos until notifyGrid swaps both to the
        // new list.
        videoGridAdapter = new VideoGridAdapter(videoInfos);

        //Animation for fading in
        Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        // Each cell fades in over 300 ms when the grid lays out its children.
        alphaAnimation.setDuration(300);
        LayoutAnimationController controller = new LayoutAnimationController(alphaAnimation);

        //Set up the grid
        videoGrid.setLayoutAnimation(controller);
        videoGrid.setAdapter(videoGridAdapter);
        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                launchVideoEditor(position);
            }
        });
    }

    /**
     * Launches the editor for trimming videos if needed.
     * At the end of the editor, the event {@link VideoSelectedEvent}
     * is posted. 
     *
     * @param position position of the video in the grid
     */
    private void launchVideoEditor(int position) {
        // Ignores clicks before any videos have been loaded.
        if (videoInfos == null || videoInfos.isEmpty()) {
            return;
        }

        VideoInformation videoInformation = videoInfos.get(position);

        // Do we need to edit the length of the video?
        if (videoInformation.getVideoDuration() > 60) {
            //Launch video trimmer
            Intent trimIntent = new Intent(getActivity(), TrimVideoActivity.class);
            trimIntent.putExtra("video_information", videoInformation);

            // The request code must match the check in onActivityResult.
            startActivityForResult(trimIntent, ClustersActivity.REQUEST_CODE_TRIM_VIDEO);
        } else {
            //Post the selected video
            VideoSelectedEvent videoSelectedEvent = new VideoSelectedEvent(videoInformation);
            eventBus.post(videoSelectedEvent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The trimmed VideoInformation comes back inside a nested bundle. A missing intent or
        // bundle drops the pick without posting anything.
        if (requestCode == ClustersActivity.REQUEST_CODE_TRIM_VIDEO) {
            if (data == null) {
                return;
            }

            Bundle bundle = data.getBundleExtra("video_information_bundle");
            if (bundle == null) {
                return;
            }

            VideoInformation videoInformation = (VideoInformation) bundle.getSerializable("video_information");

            VideoSelectedEvent videoSelectedEvent = new VideoSelectedEvent(videoInformation);
            eventBus.post(videoSelectedEvent);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void buildVideoList() {
        ArrayList<VideoInformation> videos = new ArrayList<>();

        // All rows are read once and the cursor is then closed. Reading an already closed cursor
        // yields an empty list, which shows the no-videos text.
        if (!cursor.isClosed()) {
            while (cursor.moveToNext()) {
                VideoInformation video = new VideoInformation();

                //Get the timestamp of the video and the frames
                String videoData = cursor.getString(fileLocationIndex);
                String mimeType = cursor.getString(videoMimeTypeIndex);
                // DATE_TAKEN is in milliseconds, so 1500000000000 is stored as 1500000000;
                // DATE_MODIFIED is already in seconds.
                long currentVideoStamp = (cursor.getLong(videoTimeIndex) / 1000);
                long modifiedTimeStamp = cursor.getLong(videoModifiedTimeIndex);

                int videoHeight = cursor.getInt(videoHeightIndex);
                int videoWidth = cursor.getInt(videoWidthIndex);

                double latitude = cursor.getDouble(latitudeIndex);
                double longitude = cursor.getDouble(longitudeIndex);

                long videoDuration = cursor.getLong(durationIndex);
                // Trim end is the duration in milliseconds capped at 60000. For example, 75000
                // gives 60000 and 42000 stays 42000.
                int trimEndMillis = Math.min((int) videoDuration, 60000);

                video.setVideoData(videoData);
                video.setMimeType(mimeType);
                video.setTimeTaken(currentVideoStamp);
                video.setTimeModified(modifiedTimeStamp);
                video.setVideoHeight(videoHeight);
                video.setVideoWidth(videoWidth);
                video.setLocation(new Location(latitude, longitude));
                // Stored as fractional seconds: 42500 ms becomes 42.5.
                video.setVideoDuration(((double) videoDuration) / 1000);
                video.setTrimStartTime(0);
                video.setTrimEndTime(trimEndMillis);

                videos.add(video);
            }
            cursor.close();
        }

        notifyGrid(videos);
    }

    /**
     * Notifies the grid that the videos have changed and it needs to update it views.
     * It also checks if the list has any information in it and thus if the grid needs
     * to be shown
     *
     * @param videoInformationList list used by the change fragment function to make the grid.
     */
    private void notifyGrid(ArrayList<VideoInformation> videoInformationList) {
        // A null or empty list hides the grid and shows the no-videos text. The adapter keeps
        // whatever list it had before.
        if (videoInformationList == null || videoInformationList.size() <= 0) {
            videoGrid.setVisibility(View.GONE);
            noVideosText.setVisibility(View.VISIBLE);
            return;
        }

        //Add the new data to the adapter and recreate the grid
        noVideosText.setVisibility(View.GONE);
        videoGrid.setVisibility(View.VISIBLE);

        // The field and the adapter point to the same new list, so a click position in
        // launchVideoEditor indexes the item the grid shows.
        videoInfos = videoInformationList;
        videoGridAdapter.setVideos(videoInfos);

        videoGridAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter used for depicting the videos on the device in a grid.
     */
    public class VideoGridAdapter extends BaseAdapter {
        private ArrayList<VideoInformation> videos;

        public VideoGridAdapter(ArrayList<VideoInformation> videoList) {
            this.videos = videoList;
        }

        public ArrayList<VideoInformation> getVideos() {
            return videos;
        }

        public void setVideos(ArrayList<VideoInformation> videos) {
            this.videos = videos;
        }

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public VideoInformation getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoRowHolder holder;
            View view;

            //If the row layout object is null, we need to inflate it
            if (convertView == null) {
                holder = new VideoRowHolder();

                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.single_video_cell, parent, false);
                holder.videoImageView = (ImageView) view.findViewById(R.id.video_image_holder);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (VideoRowHolder) convertView.getTag();
            }

            //Set the image of the grid item
            loadBitmap(holder.videoImageView, getItem(position).getVideoData());
            return view;
        }
    }

    /**
     * The holder of an item the video grid. That is, it contains the
     * thumbnail of the video.
     */
    static class VideoRowHolder {
        ImageView videoImageView;
    }

    /**
     * Attempts to load the thumbnail of a video. This is done asynchronously,
     * to prevent hiccups during the execution of other things.
     *
     * @param imageView ImageView on which to set the thumbnail
     * @param videoData location of the video to make a thumbnail off.
     */
    private void loadBitmap(ImageView imageView, String videoData) {
        // The placeholder AsyncDrawable is set before execute, so the view is linked to its task
        // before the task can finish. Later calls and onPostExecute find the task through that
        // link.
        if (cancelPotentialWork(imageView, videoData)) {
            final ThumbnailLoader task = new ThumbnailLoader(imageView, videoData);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, null, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute();
        }
    }

    /**
     * Returns false when the view's current task already loads videoData, so no new work is
     * started. Otherwise any older task is cancelled and the result is true. A view without an
     * AsyncDrawable also gets true.
     */
    public static boolean cancelPotentialWork(ImageView imageView, String videoData) {
        final ThumbnailLoader thumbnailLoaderTask = getThumbnailLoaderTask(imageView);

        if (thumbnailLoaderTask != null) {
            if (thumbnailLoaderTask.videoData.equals(videoData)) {
                return false;
            } else {
                // Cancel previous task
                thumbnailLoaderTask.cancel(true);
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Returns null for a null view, for a drawable that is not an AsyncDrawable (for example once
     * the real bitmap is set), or when the weakly held task has been collected.
     */
    private static ThumbnailLoader getThumbnailLoaderTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getThumbnailLoaderWorkerTask();
            }
        }

        return null;
    }

    /**
     * Builds a MINI_KIND thumbnail off the UI thread. The view is held weakly so a pending task
     * does not keep a scrolled-away or destroyed view alive.
     */
    class ThumbnailLoader extends AsyncTask<Integer, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        //Location of the video, used to check whether a view is already
        //loading the thumbnail of this video.
        private String videoData;

        public ThumbnailLoader(ImageView imageView, String videoData) {
            imageViewReference = new WeakReference<>(imageView);
            this.videoData = videoData;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            Matrix matrix = null;

            /**
             * Rotate the thumbnail according to the orientation
             * in which the video was shot.
             */
            int orientation = ImageResizer.checkRotation(videoData);
            // Values are ExifInterface orientation constants. Any other value, including normal,
            // leaves the thumbnail unrotated, and -90 equals a 270 turn.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix = new Matrix();
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix = new Matrix();
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix = new Matrix();
                matrix.postRotate(-90);
            }

            //Create a thumbnail from the file location
            Bitmap bitmap = ThumbnailUtils
                    .createVideoThumbnail(videoData, MediaStore.Video.Thumbnails.MINI_KIND);

            // createVideoThumbnail can return null. In that case rotation is skipped and
            // onPostExecute sets nothing.
            if (matrix != null && bitmap != null) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task discards its result.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final ThumbnailLoader loaderTask = getThumbnailLoaderTask(imageView);

                // Only the task still attached to the view sets the bitmap, so a recycled cell
                // never shows an older row's thumbnail. Setting the bitmap replaces the
                // AsyncDrawable, which detaches this task.
                if (this == loaderTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Placeholder drawable, created here with a null bitmap, carrying a weak link to the task
     * loading the real thumbnail.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<ThumbnailLoader> thumbnailLoaderTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             ThumbnailLoader thumbnailLoaderTask) {
            super(res, bitmap);
            thumbnailLoaderTaskReference =
                    new WeakReference<>(thumbnailLoaderTask);
        }

        public ThumbnailLoader getThumbnailLoaderWorkerTask() {
            return thumbnailLoaderTaskReference.get();
        }
    }
}
