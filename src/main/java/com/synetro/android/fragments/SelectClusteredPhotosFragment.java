/*
 * Lets the user pick up to 15 device photos, shown in clusters by time and place, and posts them
 * as a PhotosSelectedEvent. On resume, once read-storage permission is granted, it queries
 * MediaStore for album buckets at once and for the photos of the current bucket 300 ms later.
 * Photos arrive newest first and are split into clusters whose neighbouring shots are under four
 * hours and 500 m apart, then cut into rows of three, each cluster led by a null entry, for
 * ClusteredPhotosAdapter. The selection is kept both as a PhotoInformation set the adapter
 * callbacks edit and as a list of file paths that outlives reloads and saved state. Choosing an
 * album in the options-menu dialog comes back as an AlbumSelectedEvent on the event bus and
 * reloads the grid for that bucket.
 */
package com.synetro.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;

import com.synetro.android.R;
import com.synetro.android.adapters.ClusteredPhotosAdapter;
import com.synetro.android.dialogs.AlbumPickerDialog;
import com.synetro.android.events.AlbumSelectedEvent;
import com.synetro.android.events.ChangeTabsVisibilityEvent;
import com.synetro.android.events.PhotosSelectedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.ImageAlbum;
import com.synetro.android.models.Location;
import com.synetro.android.models.PhotoInformation;

import java.util.ArrayList;
import java.util.TreeSet;

import org.greenrobot.eventbus.Subscribe;

public class SelectClusteredPhotosFragment extends TabletFragment {

    public static final String ARE_TABS = "are_tabs";
    public static final String BUCKET_NAME = "bucket_name";

    public static final String CLUSTER_TYPE = "cluster_type";

    private static final String CURRENTLY_SELECTED_PHOTOS = "currently_selected_photos";

    /**
     * Passed to requestPermissions so the permission result for the storage read can be told apart
     * from other requests.
     */
    public static final int REQUEST_READ_PERMISSION_CODE = 9111;

    /**
     * Four hours in seconds (4 × 3600), compared against DATE_TAKEN after it is scaled to seconds.
     */
    protected static final int FOUR_HOURS = 14400;

    /**
     * Selected photos as objects; a TreeSet, so an entry that compares equal to one already
     * present is not added twice.
     */
    protected TreeSet<PhotoInformation> currentlySelectedPhotos = new TreeSet<>();
    /**
     * File paths of the selection; buildClusteredPhotos uses it to re-mark photos when the cursor
     * is read again.
     */
    protected ArrayList<String> currentlySelectedAssetUrls = new ArrayList<>();

    protected String clusterId = null;

    /**
     * Photo query result; buildClusteredPhotos reads it to the end and closes it, so each query is
     * turned into clusters once.
     */
    protected Cursor cursor;

    protected int idIndex;

    protected int photoHeightIndex, photoWidthIndex, photoTimeIndex, photoModifiedTimeIndex, longitudeIndex, latitudeIndex, fileLocationIndex,
            photoMimeTypeIndex;

    private View buttonContainer;
    private Button uploadPhotosButton;

    private String bucketName;

    private String currentBucket = null;

    private ListView photosList;

    /**
     * Set once the permission dialog has been shown and never cleared here, so a refusal is not
     * asked again on each resume.
     */
    private boolean askedForPermissionThisTime;

    /**
     * Rows for the adapter: a null entry opening each cluster, then PhotoGroups of exactly three
     * entries.
     */
    private ArrayList<PhotoGroup> displayList = new ArrayList<>();

    /**
     * Stays null until permission is granted and loadDeviceAlbums runs, which keeps the album
     * picker closed until then.
     */
    private ArrayList<ImageAlbum> imageAlbums;

    public static SelectClusteredPhotosFragment newInstance(String bucketName, boolean areTabs) {
        SelectClusteredPhotosFragment myFragment = new SelectClusteredPhotosFragment();

        Bundle args = new Bundle();
        // The Bundle is attached before it is filled; the fragment keeps the same object, so the
        // later puts still reach getArguments.
        myFragment.setArguments(args);
        args.putString(BUCKET_NAME, bucketName);
        args.putBoolean(ARE_TABS, areTabs);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration here is paired with unregister in onDestroy, so AlbumSelectedEvent reaches
        // this fragment for its whole lifetime.
        eventBus.register(this);
        eventBus.post(new ChangeTabsVisibilityEvent(true));

        actionbarTitleResource = R.string.add_photos;

        hasDarkened = true;
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);

        super.onDestroy();
    }

    @Override
    protected View getSubView() {
        eventBus.post(new TogglePostButtonEvent(true));

        return LayoutInflater.from(context).inflate(R.layout.fragment_select_clustered_photos, null);
    }

    private void maybeLoadPhotosAlbums() {
        // Without permission nothing is queried; with it, albums load now and photos load on a
        // delayed task.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (!askedForPermissionThisTime) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_READ_PERMISSION_CODE);

                askedForPermissionThisTime = true;
            }

        } else {
            final Runnable loadPhotosTask = new Runnable() {
                @Override
                public void run() {
                    loadDevicePhotos(bucketName);

                    setupClusteredGrid();
                }
            };

            // new Handler() binds to the looper of the calling thread, so the load runs on that
            // thread 300 ms after resume; loadDevicePhotos already calls setupClusteredGrid, so
            // the second call finds the cursor closed and rebinds the list just built.
            new Handler().postDelayed(loadPhotosTask, 300);
            loadDeviceAlbums();
        }
    }

    @Override
    protected void setupActionbar() {
        super.setupActionbar();

        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
    }

    private void initializeViews() {
        View rootView = getView();

        // Clearing the root listener leaves the view not clickable through this fragment; the
        // button container gets the same treatment below.
        rootView.setOnClickListener(null);

        photosList = (ListView) rootView.findViewById(R.id.photos_list);
        buttonContainer = rootView.findViewById(R.id.button_container);
        uploadPhotosButton = (Button) rootView.findViewById(R.id.upload_button);
    }

    private void setupListeners() {
        uploadPhotosButton.setOnClickListener((View v) -> {
            // The whole current set is posted; what happens with it is up to the event's
            // subscribers.
            isAttachingAnother = true;

            eventBus.post(new PhotosSelectedEvent(currentlySelectedPhotos));
        });

        buttonContainer.setOnClickListener(null);
    }

    protected void setupClusteredGrid() {
        // A closed or null cursor means there is nothing new to read, so the grid is rebound to
        // the existing displayList.
        if (cursor != null && !cursor.isClosed()) buildClusteredPhotos();

        // Rows fade in from fully transparent to opaque over 300 ms when the list lays them out.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(300);

        LayoutAnimationController animationController = new LayoutAnimationController(alphaAnimation);

        photosList.setLayoutAnimation(animationController);

        ClusteredPhotosAdapter adapter = new ClusteredPhotosAdapter(context, idIndex, displayList, new PhotoItemClickListener() {
            @Override
            public void onPhotoItemSelected(PhotoInformation photoInformation) {
                // Selection is capped at 15: the 16th tap does not enter the set and the button
                // text stays unchanged.
                if (currentlySelectedPhotos.size() < 15) {
                    currentlySelectedPhotos.add(photoInformation);

                    setUploadButtonText();
                }
            }

            @Override
            public void onPhotoItemDeselected(PhotoInformation photoInformation) {
                currentlySelectedPhotos.remove(photoInformation);
                // Deselection must leave both forms of the selection, or the path would re-mark
                // the photo on the next rebuild.
                currentlySelectedAssetUrls.remove(photoInformation.getOriginalAssetUrl());

                setUploadButtonText();
            }
        });

        photosList.setAdapter(adapter);
        // The button shows the selection the rows were built with.
        setUploadButtonText();
    }

    private void setUploadButtonText() {
        int selectedPhotoCount = currentlySelectedPhotos.size();

        String buttonText = "";

        if (selectedPhotoCount > 0) {
            // One photo uses its own string; for more, the count fills the format argument, e.g. 4
            // gives the upload_x_photos text with 4.
            buttonText = selectedPhotoCount == 1 ? resources.getString(R.string.upload_one_photo) : resources.getString(R.string.upload_x_photos, selectedPhotoCount);

            uploadPhotosButton.setText(buttonText);
            buttonContainer.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the container's space in the layout; the old text
            // stays but is hidden.
            buttonContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void buildClusteredPhotos() {
        ArrayList<ArrayList<PhotoInformation>> arrayOfArrayToFillWithClusters = new ArrayList<>();
        ArrayList<PhotoInformation> tempList = new ArrayList<>();
        long photoTime = 0, previousPhotoTime = 0;

        double latitude, previousLatitude = 0, longitude, previousLongitude = 0;

        // Reads every row after the cursor's current position; one PhotoInformation is built per
        // row.
        while (cursor.moveToNext()) {
            // DATE_TAKEN is in milliseconds; dividing by 1000 gives seconds, the unit FOUR_HOURS
            // is in. DATE_MODIFIED is already in seconds.
            photoTime = cursor.getLong(photoTimeIndex) / 1000; // Photo taken time in UNIX epoch sec.
            long photoModifiedTime = cursor.getLong(photoModifiedTimeIndex);
            latitude = cursor.getDouble(latitudeIndex);
            longitude = cursor.getDouble(longitudeIndex);

            int imageId = cursor.getInt(idIndex);
            int originalHeight = cursor.getInt(photoHeightIndex);
            int originalWidth = cursor.getInt(photoWidthIndex);
            String localAssetUrl = cursor.getString(fileLocationIndex);
            String mimeType = cursor.getString(photoMimeTypeIndex);

            double aspectRatio = 0;
            // Width over height, e.g. 4000 × 3000 gives 1.333; a missing or zero dimension leaves
            // 0 and avoids dividing by zero.
            if (originalWidth > 0 && originalHeight > 0) {
                aspectRatio = originalWidth / (double) originalHeight;
            }

            final PhotoInformation photoInformation = new PhotoInformation();
            photoInformation.setImageManagerId(imageId);
            photoInformation.setAspectRatio(aspectRatio);
            photoInformation.setOriginalAssetUrl(localAssetUrl);
            photoInformation.setPhotoTime(photoTime);
            photoInformation.setMimeType(mimeType);
            photoInformation.setLocation(new Location(latitude, longitude));
            photoInformation.setOriginalWidth(originalWidth);
            photoInformation.setOriginalHeight(originalHeight);
            photoInformation.setPhotoModifiedTime(photoModifiedTime);

            // Photos whose path was kept from an earlier selection are marked and put back into
            // the set, which onResume emptied.
            if (currentlySelectedAssetUrls.contains(localAssetUrl)) {
                photoInformation.setSelected(true);

                currentlySelectedPhotos.add(photoInformation);
            }

            // The first row always opens the first cluster; tempList stays the cluster that later
            // rows may join.
            if (cursor.isFirst()) {
                tempList.add(photoInformation);
                arrayOfArrayToFillWithClusters.add(tempList);
            } else if (previousPhotoTime - photoTime < FOUR_HOURS && arePhotosWithinProximity(previousLatitude, previousLongitude, latitude, longitude)) {
                tempList.add(photoInformation);

            } else {
                // A new cluster is added to the outer list before filling, so later rows that pass
                // the test go into it too.
                tempList = new ArrayList<>();
                arrayOfArrayToFillWithClusters.add(tempList);

                tempList.add(photoInformation);
            }

            // Each photo is compared only to its direct neighbour, so a cluster can stretch well
            // past four hours through a chain of short gaps.
            previousLatitude = latitude;
            previousLongitude = longitude;
            previousPhotoTime = photoTime;
        }
        cursor.close();

        // Replaced rather than cleared, so an adapter still holding the previous list keeps its
        // own rows.
        displayList = new ArrayList<>();

        for (ArrayList<PhotoInformation> photosArrayList : arrayOfArrayToFillWithClusters) {
            // Each cluster starts with a null entry.
            displayList.add(null);

            int i = 0;
            int lastPhotoIndex = 0;
            // Full rows of three plus a remainder, e.g. 7 photos give 2 full rows (indices 0–5)
            // and a remainder of 1.
            int numberOfPhotoGroupsBeforeLastBatch = photosArrayList.size() / 3;
            int numberOfDummyImagesNeeded = photosArrayList.size() % 3;

            for (; i < numberOfPhotoGroupsBeforeLastBatch; i++) {
                ArrayList<PhotoInformation> newPhotoGroupList = new ArrayList<>();

                PhotoGroup newPhotoGroup = new PhotoGroup(newPhotoGroupList);
                displayList.add(newPhotoGroup);

                for (int j = 0; j < 3; j++) {
                    lastPhotoIndex = (i * 3) + j;
                    newPhotoGroupList.add(photosArrayList.get(lastPhotoIndex));
                }
            }

            if (numberOfDummyImagesNeeded > 0) {
                // With no full row, -1 makes the pre-increment below start at index 0; e.g. 2
                // photos read indices 0 and 1.
                if (numberOfPhotoGroupsBeforeLastBatch == 0) {
                    lastPhotoIndex = -1;
                }

                ArrayList<PhotoInformation> newPhotoGroupList = new ArrayList<>();

                PhotoGroup newPhotoGroup = new PhotoGroup(newPhotoGroupList);
                displayList.add(newPhotoGroup);

                // The last row is padded to three with empty PhotoInformation objects: one real
                // photo gets two blanks, two real photos get one.
                switch (numberOfDummyImagesNeeded) {
                    case 1:
                        newPhotoGroupList.add(photosArrayList.get(++lastPhotoIndex));

                        newPhotoGroupList.add(new PhotoInformation());
                        newPhotoGroupList.add(new PhotoInformation());

                        break;
                    case 2:
                        newPhotoGroupList.add(photosArrayList.get(++lastPhotoIndex));
                        newPhotoGroupList.add(photosArrayList.get(++lastPhotoIndex));

                        newPhotoGroupList.add(new PhotoInformation());
                        break;
                }
            }
        }
    }

    @Subscribe
    public void onEvent(AlbumSelectedEvent albumSelectedEvent) {
        // Loads the chosen bucket; loadDevicePhotos skips the query when it equals the bucket
        // already shown.
        loadDevicePhotos(albumSelectedEvent.getBucketName());
    }

    private boolean arePhotosWithinProximity(double previousLatitude, double previousLongitude,
                                             double latitude, double longitude) {

        // Two photos are grouped together if they are less than 500 meters apart.
        float results[] = new float[1];
        // distanceBetween writes the distance in meters into results[0].
        android.location.Location.distanceBetween(previousLatitude, previousLongitude, latitude, longitude, results);

        return (results[0] < 500);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initializeViews();
        setupListeners();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The bucket from newInstance is what the delayed load in maybeLoadPhotosAlbums
            // queries; null there means every image.
            bucketName = bundle.getString(BUCKET_NAME);
        }

        // Only paths are restored here; the photo objects rejoin currentlySelectedPhotos when
        // buildClusteredPhotos matches those paths.
        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENTLY_SELECTED_PHOTOS)) {
            TreeSet<PhotoInformation> photoInformationTreeSet = (TreeSet<PhotoInformation>) savedInstanceState.get(CURRENTLY_SELECTED_PHOTOS);

            for (PhotoInformation photoInformation : photoInformationTreeSet) {
                currentlySelectedAssetUrls.add(photoInformation.getOriginalAssetUrl());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        maybeLoadPhotosAlbums();

        // Hides the keyboard when returning to this page.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the list's window token, so the views from initializeViews must exist before
        // resume.
        imm.hideSoftInputFromWindow(photosList.getWindowToken(), 0);

        // Runs synchronously right after the delayed load is posted. The selection is kept as the
        // paths of its photos (and of those restored from a saved state), which the load executing
        // 300 ms later marks and collects again.
        for (PhotoInformation photoInformation : currentlySelectedPhotos) {
            if (!currentlySelectedAssetUrls.contains(photoInformation.getOriginalAssetUrl())) {
                currentlySelectedAssetUrls.add(photoInformation.getOriginalAssetUrl());
            }
        }
        currentlySelectedPhotos.clear();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the set object; onActivityCreated reads it back and keeps only its paths.
        outState.putSerializable(CURRENTLY_SELECTED_PHOTOS, currentlySelectedPhotos);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items already in the menu, so inflating again does not duplicate
        // them.
        menu.clear();
        inflater.inflate(R.menu.menu_select_photos, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is matched by its title text, so the picker opens only while that title reads
        // exactly "Albums".
        if (item.getTitle().equals("Albums")) {
            showAlbumPicker();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showAlbumPicker() {
        // After loading, the list always holds at least the "All" entry, so the size check only
        // fails before it is loaded.
        if (imageAlbums != null && imageAlbums.size() > 0) {
            AlbumPickerDialog myDialog = AlbumPickerDialog.newInstance(imageAlbums, currentBucket);
            myDialog.show(getFragmentManager(), "AlbumPickerDialog");
        }
    }

    private void loadDeviceAlbums() {
        String[] projection = new String[] { MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        "COUNT(" + MediaStore.Images.ImageColumns._ID + ")"};

        // content:// style URI for the "primary" external storage volume
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // Make the query.
        @SuppressWarnings("deprecation")
        Cursor cur = context.getContentResolver().query(images,
                projection, // Which columns to return
                MediaStore.Images.Media._ID + " IS NOT NULL) GROUP BY (" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME, // Which rows to return, grouped by album
                null,
                null); // Ordering of the results

        imageAlbums = new ArrayList<>();
        int totalPhotos = 0;

        String bucketName;
        int photoCount;

        int imageId;

        // Now we go through the cursor of all unique bucket_display_names and make ImageAlbums!
        if (cur != null && cur.moveToFirst()) {
            int bucketNameColumn = cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            int photoCountColumn = cur.getColumnIndex("COUNT(" + MediaStore.Images.ImageColumns._ID + ")");
            int imageIdColumn = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);

            do {
                bucketName = cur.getString(bucketNameColumn);

                // Rows with no bucket name are skipped and their images are left out of the "All"
                // total.
                if (bucketName != null) {
                    photoCount = cur.getInt(photoCountColumn);
                    imageId = cur.getInt(imageIdColumn);

                    totalPhotos += photoCount;

                    ImageAlbum imageAlbum = new ImageAlbum(bucketName, imageId, photoCount);
                    imageAlbums.add(imageAlbum);
                }
            } while (cur.moveToNext());
        }
        if (cur != null) {
            cur.close();
        }

        // "All" goes first with id 0 and the sum of the counted buckets; with no rows it holds 0
        // photos and is the only entry.
        ImageAlbum allPhotosAlbum = new ImageAlbum("All", 0, totalPhotos);
        imageAlbums.add(0, allPhotosAlbum);
    }

    protected void loadDevicePhotos(String selectedBucketDisplayName) {
        // Skips the reload only when both names are non-null and equal; null always queries again.
        if (selectedBucketDisplayName != null && currentBucket != null && currentBucket.equals(selectedBucketDisplayName)) {
            return;
        }

        String[] projection = new String[] { MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.HEIGHT,
                MediaStore.Images.ImageColumns.WIDTH,
                MediaStore.Images.ImageColumns.LATITUDE,
                MediaStore.Images.ImageColumns.LONGITUDE,
                MediaStore.Images.ImageColumns.MIME_TYPE};

        // content:// style URI for the "primary" external storage volume
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // Make the query.
        @SuppressWarnings("deprecation")
        String managedQueryString = "";
        String[] selectionArgs = null;
        // null or "All" leaves the selection empty and the args null, so every image is returned;
        // any other name is bound as a query argument.
        if (selectedBucketDisplayName != null && !selectedBucketDisplayName.equals("All")) {
            managedQueryString = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
            selectionArgs = new String[] { selectedBucketDisplayName };
        }

        // Recorded before the query, so the next call with the same name returns early even if
        // this query gives a null cursor.
        currentBucket = selectedBucketDisplayName;

        // DATE_TAKEN DESC gives newest first, the order the clustering's time-gap test relies on.
        cursor = context.getContentResolver().query(images,
                projection, // Which columns to return
                managedQueryString, // Which rows to return
                selectionArgs, // Selection arguments
                MediaStore.Images.Media.DATE_TAKEN + " DESC"); // Ordering

        initializeIndices();

        setupClusteredGrid();
    }

    private void initializeIndices() {
        if (cursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from
            // the projection; with a null cursor the old indices stay.
            idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
            fileLocationIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            photoMimeTypeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE);
            photoTimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
            photoModifiedTimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);
            photoHeightIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.HEIGHT);
            photoWidthIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.WIDTH);
            longitudeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LONGITUDE);
            latitudeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LATITUDE);
        }
    }

    /**
     * Called by the adapter when a tile is toggled; this fragment's implementation keeps the
     * selection set and the button text in step.
     */
    public interface PhotoItemClickListener {
        void onPhotoItemSelected(PhotoInformation photoInformation);
        void onPhotoItemDeselected(PhotoInformation photoInformation);
    }

    /**
     * One row of the grid: three entries, blank padding included, with a selection flag stored for
     * the adapter.
     */
    public class PhotoGroup {
        private ArrayList<PhotoInformation> photoGroupList;
        private boolean isGroupSelected = false;

        public PhotoGroup(ArrayList<PhotoInformation> photoGroupList) {
            setPhotoGroup(photoGroupList);
        }

        public ArrayList<PhotoInformation> getPhotoGroup() {
            return photoGroupList;
        }

        public void setPhotoGroup(ArrayList<PhotoInformation> photoGroupList) {
            this.photoGroupList = photoGroupList;
        }

        public boolean isGroupSelected() {
            return isGroupSelected;
        }

        public void setGroupSelected(boolean groupSelected) {
            isGroupSelected = groupSelected;
        }

        public boolean hasSelectedPhotos() {
            return false;
        }
    }
}
