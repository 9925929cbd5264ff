/*
 * Feeds a ListView of photos grouped under date headers and lets the user pick photos up to a
 * fixed cap. The backing list mixes null entries, which render as headers, with photo groups,
 * which render as rows of three slots; one extra position past the list renders as bottom padding.
 * Tapping a slot toggles that photo through PhotoOnClickListener, while tapping a header toggles
 * every real photo in the group below it through SelectAllClickListener. Both listeners share
 * photoCounter and selectedPhotos with the adapter, report each change to the fragment's
 * PhotoItemClickListener, and repaint visible rows directly through the ListView.
 */
package com.synetro.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.fragments.SelectClusteredPhotosFragment;
import com.synetro.android.fragments.SelectClusteredPhotosFragment.PhotoGroup;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.models.SelectedPhoto;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.RelativeTimeCalculator;
import com.synetro.android.views.SquareImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Slot content is read from positions 0, 1 and 2 of each group, so every photo group must hold at
 * least three entries; a slot whose imageManagerId is not positive counts as empty.
 */
public class ClusteredPhotosAdapter extends BaseAdapter {

    private static final String DATE_FORMAT = "%B %e, %G %H:%M %p";
    /**
     * View type codes returned by getItemViewType and switched on in getView.
     */
    private static final int HEADER_ROW = 0;
    private static final int PHOTOS_ROW = 1;
    private static final int BOTTOM_PADDING_ROW = 2;
    private static final boolean ALL_SELECTED = true;
    private static final boolean ANY_DESELECTED = false;
    private Context context;
    private int idIndex;
    /**
     * Set true by the constructor for low and medium density screens.
     */
    private boolean isMdpiDevice = false;
    /**
     * Selection cap checked against photoCounter before any photo is selected; the toast text
     * spells out the same number separately.
     */
    private int PHOTO_UPLOAD_COUNT_LIMIT = 15;

    /**
     * Static, so every adapter shares these and each constructor call overwrites them with values
     * from its own context's resources.
     */
    private static Resources resources;
    /**
     * Null entries are header rows; each header's group is the run of non-null entries after it up
     * to the next null or the end of the list.
     */
    private ArrayList<PhotoGroup> photoGroups;
    private static int blueColor, lightGreyColor, greyColor;
    private static String selectMessage, deselectMessage;
    private SelectClusteredPhotosFragment.PhotoItemClickListener photoItemClickListener;
    /**
     * Row and slot of each photo currently selected, kept alongside photoCounter; lookups and
     * removals go through SelectedPhoto.equals.
     */
    private List<SelectedPhoto> selectedPhotos;
    /**
     * Number of photos currently selected; raised and lowered by both click listeners and compared
     * against PHOTO_UPLOAD_COUNT_LIMIT.
     */
    private int photoCounter = 0;

    public ClusteredPhotosAdapter(Context context, int idIndex,
                                  ArrayList<PhotoGroup> photoGroups, SelectClusteredPhotosFragment.PhotoItemClickListener photoItemClickListener) {
        super();
        this.context = context;
        this.idIndex = idIndex;
        this.photoGroups = photoGroups;
        this.photoItemClickListener = photoItemClickListener;

        resources = context.getResources();

        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final int dpi = metrics.densityDpi;
        if (dpi == DisplayMetrics.DENSITY_LOW || dpi == DisplayMetrics.DENSITY_MEDIUM) {
            isMdpiDevice = true;
        }

        blueColor = resources.getColor(R.color.cluster_blue);
        lightGreyColor = resources.getColor(R.color.light_gray_bg);
        greyColor= resources.getColor(R.color.c_gray);
        selectMessage = resources.getString(R.string.select_all);
        deselectMessage = resources.getString(R.string.deselect);
        // Selection bookkeeping starts empty and photoCounter at zero, independent of any
        // isSelected flags already set on the given photos.
        selectedPhotos = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // One more than the list size for the trailing padding row: with 5 entries, positions 0 to
        // 4 come from the list and position 5 is padding.
        return photoGroups.size() + 1;
    }

    @Override
    public ArrayList<PhotoInformation> getItem(int position) {
        // Only valid for photo rows, since header entries are null and the padding position lies
        // past the end of the list.
        return photoGroups.get(position).getPhotoGroup();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // The ListView needs this to be at least the number of distinct codes getItemViewType
        // returns, here 0 to 2, so each kind of row gets its own recycling pool.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        // Tested first because photoGroups.get at this position would be out of range.
        if (position == photoGroups.size()) {
            return BOTTOM_PADDING_ROW;
        }
        if (photoGroups.get(position) == null) {
            return HEADER_ROW;
        }
        return PHOTOS_ROW;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        switch (getItemViewType(position)) {
            case HEADER_ROW:
                HeaderRowHolder headerHolder;
                if (convertView == null) {
                    // row (single label) not present, create it
                    convertView = LayoutInflater.from(context).inflate(R.layout.clustered_photos_header_item, parent, false);
                    headerHolder = new HeaderRowHolder();
                    headerHolder.photoGroupName = (TextView) convertView.findViewById(R.id.photo_group_name);
                    headerHolder.selectAllText = (TextView) convertView.findViewById(R.id.select_all);
                    convertView.setTag(headerHolder);
                } else {
                    // row already present, reuse its holder
                    headerHolder = (HeaderRowHolder) convertView.getTag();
                }

                // show the date
                String relativeTime = RelativeTimeCalculator.calculateRelativeTime(photoGroups.get(position + 1).getPhotoGroup().get(0).getPhotoTime());
                // The date comes from the first photo of the row just below the header, so each
                // header must be followed by a photo row whose slot 0 holds a photo.
                headerHolder.photoGroupName.setText(relativeTime);
                // The listener gets the group's first photo row, position + 1, rather than the
                // header position; a recycled header gets a fresh listener on every bind.
                convertView.setOnClickListener(new SelectAllClickListener(position + 1, parent));
                // Only that first row decides the label: with any selection in it the header
                // offers deselect, otherwise select all.
                if (hasSelectedPhotosInRow(position + 1)) {
                    headerHolder.selectAllText.setText(deselectMessage);
                } else {
                    headerHolder.selectAllText.setText(selectMessage);
                }
                return convertView;
            case PHOTOS_ROW:
                ThumbnailRowHolder thumbnailHolder;
                if (convertView == null) {
                    // row (three thumbnails) not present, create it
                    convertView = LayoutInflater.from(context).inflate(R.layout.clustered_photos_row_item, parent, false);
                    thumbnailHolder = new ThumbnailRowHolder();
                    thumbnailHolder.photo1 = (SquareImageView) convertView.findViewById(R.id.photo1);
                    thumbnailHolder.photo2 = (SquareImageView) convertView.findViewById(R.id.photo2);
                    thumbnailHolder.photo3 = (SquareImageView) convertView.findViewById(R.id.photo3);
                    thumbnailHolder.photoContainer1 = (RelativeLayout) convertView.findViewById(R.id.photo1_container);
                    thumbnailHolder.photoContainer2 = (RelativeLayout) convertView.findViewById(R.id.photo2_container);
                    thumbnailHolder.photoContainer3 = (RelativeLayout) convertView.findViewById(R.id.photo3_container);
                    thumbnailHolder.check1 = (ImageView) convertView.findViewById(R.id.check1);
                    thumbnailHolder.check2 = (ImageView) convertView.findViewById(R.id.check2);
                    thumbnailHolder.check3 = (ImageView) convertView.findViewById(R.id.check3);
                    convertView.setTag(thumbnailHolder);
                } else {
                    // row already present, reuse its holder
                    thumbnailHolder = (ThumbnailRowHolder) convertView.getTag();
                }

                // Clears a listener a recycled view may still carry; taps are taken by the three
                // slot containers instead.
                convertView.setOnClickListener(null);

                // Reads slots 0 to 2 unconditionally, so empty slots must still be present in the
                // group, marked by a non-positive id.
                int imageId1 = getItem(position).get(0).getImageManagerId();
                int imageId2 = getItem(position).get(1).getImageManagerId();
                int imageId3 = getItem(position).get(2).getImageManagerId();
                String path1 = getItem(position).get(0).getOriginalAssetUrl();
                String path2 = getItem(position).get(1).getOriginalAssetUrl();
                String path3 = getItem(position).get(2).getOriginalAssetUrl();

                // Grey placeholder shows while Glide loads and covers whatever a recycled row
                // showed before.
                thumbnailHolder.photo1.setBackgroundColor(greyColor);
                thumbnailHolder.photo2.setBackgroundColor(greyColor);
                thumbnailHolder.photo3.setBackgroundColor(greyColor);

                // Slot 0 is always loaded and clickable; loadBitmap clears it when its id is not
                // positive.
                loadBitmap(imageId1, thumbnailHolder.photo1, path1);

                thumbnailHolder.photoContainer1.setOnClickListener(new PhotoOnClickListener(position, 0, parent));

                // A non-positive id hides the slot with INVISIBLE rather than GONE, so it keeps
                // its space and a short last row still lays out three columns; its click listener
                // is removed.
                if (imageId2 > 0) {
                    thumbnailHolder.photo2.setVisibility(View.VISIBLE);
                    loadBitmap(imageId2, thumbnailHolder.photo2, path2);
                    thumbnailHolder.photoContainer2.setOnClickListener(new PhotoOnClickListener(position, 1, parent));
                } else {
                    thumbnailHolder.photo2.setVisibility(View.INVISIBLE);
                    thumbnailHolder.photo2.setBackgroundColor(lightGreyColor);
                    thumbnailHolder.photo2.setImageDrawable(null);
                    thumbnailHolder.photoContainer2.setOnClickListener(null);
                }

                if (imageId3 > 0) {
                    thumbnailHolder.photo3.setVisibility(View.VISIBLE);
                    loadBitmap(imageId3, thumbnailHolder.photo3, path3);
                    thumbnailHolder.photoContainer3.setOnClickListener(new PhotoOnClickListener(position, 2, parent));
                } else {
                    thumbnailHolder.photo3.setVisibility(View.INVISIBLE);
                    thumbnailHolder.photo3.setBackgroundColor(lightGreyColor);
                    thumbnailHolder.photo3.setImageDrawable(null);
                    thumbnailHolder.photoContainer3.setOnClickListener(null);
                }


                // Selection visuals are set from the model on every bind, since the row view may
                // be recycled from another group with other check marks showing.
                if (photoGroups.get(position).getPhotoGroup().get(0).isSelected()) {
                    thumbnailHolder.check1.setVisibility(View.VISIBLE);
                    thumbnailHolder.photoContainer1.setBackgroundColor(blueColor);
                } else {
                    thumbnailHolder.check1.setVisibility(View.GONE);
                    thumbnailHolder.photoContainer1.setBackgroundColor(lightGreyColor);
                }

                if (photoGroups.get(position).getPhotoGroup().get(1).isSelected()) {
                    thumbnailHolder.check2.setVisibility(View.VISIBLE);
                    thumbnailHolder.photoContainer2.setBackgroundColor(blueColor);
                } else {
                    thumbnailHolder.check2.setVisibility(View.GONE);
                    thumbnailHolder.photoContainer2.setBackgroundColor(lightGreyColor);
                }

                if (photoGroups.get(position).getPhotoGroup().get(2).isSelected()) {
                    thumbnailHolder.check3.setVisibility(View.VISIBLE);
                    thumbnailHolder.photoContainer3.setBackgroundColor(blueColor);
                } else {
                    thumbnailHolder.check3.setVisibility(View.GONE);
                    thumbnailHolder.photoContainer3.setBackgroundColor(lightGreyColor);
                }

                return convertView;
            // Padding row after the last group; it carries no data.
            case BOTTOM_PADDING_ROW:
                BottomRowHolder bottomHolder;
                if (convertView == null) {
                    // padding row not present, create it
                    convertView = LayoutInflater.from(context).inflate(R.layout.select_photos_bottom_padding_row_item, parent, false);
                    bottomHolder = new BottomRowHolder();
                    convertView.setTag(bottomHolder);
                } else {
                    // row already present, reuse its holder
                    bottomHolder = (BottomRowHolder) convertView.getTag();
                }
                return convertView;
            default:
                // getItemViewType only yields codes 0 to 2, so this blank view is a fallback.
                return new View(context);
        }
    }

    /**
     * True if any of the three slots in the given photo row is selected; callers pass a header
     * position plus one to ask about a group's first row.
     */
    private boolean hasSelectedPhotosInRow(int position) {
        // check state of three photos
        return photoGroups.get(position).getPhotoGroup().get(0).isSelected() ||
                photoGroups.get(position).getPhotoGroup().get(1).isSelected() ||
                photoGroups.get(position).getPhotoGroup().get(2).isSelected();
    }


    /**
     * Empty holder that only marks a padding row's view as already inflated.
     */
    static class BottomRowHolder {

    }

    static class HeaderRowHolder {
        TextView photoGroupName;
        TextView selectAllText;
    }

    /**
     * Caches the image, check mark and container views of a photo row's three slots.
     */
    static class ThumbnailRowHolder {
        SquareImageView photo1, photo2, photo3;
        ImageView check1, check2, check3;
        RelativeLayout photoContainer1, photoContainer2, photoContainer3;
        boolean isSelected;
    }

    /**
     * Handles a tap on one slot; position is the row in photoGroups, index the slot, and parent
     * must be the ListView hosting this adapter since it is cast to one.
     */
    public class PhotoOnClickListener implements View.OnClickListener {
        private int index;
        private int position;
        private ListView parent;

        public PhotoOnClickListener(int position, int index, ViewGroup parent) {
            this.position = position;
            this.index = index;
            this.parent = (ListView) parent;

        }

        @Override
        public void onClick(View view) {
            // The clicked view is the slot's container, so the check mark is searched inside it;
            // getView creates these listeners with index 0, 1 or 2 only.
            ImageView selectedCheckMark = null;
            switch (index) {
                case 0:
                    selectedCheckMark = (ImageView) view.findViewById(R.id.check1);
                    break;
                case 1:
                    selectedCheckMark = (ImageView) view.findViewById(R.id.check2);
                    break;
                case 2:
                    selectedCheckMark = (ImageView) view.findViewById(R.id.check3);
                    break;
                default:
                    break;
            }

            // Deselecting is never capped: the counter drops, the listener hears of the photo
            // before its flag is cleared, and the slot is repainted in place without rebinding the
            // row.
            if (photoGroups.get(position).getPhotoGroup().get(index).isSelected()) {
                photoCounter--;
                photoItemClickListener.onPhotoItemDeselected(photoGroups.get(position).getPhotoGroup().get(index));
                photoGroups.get(position).getPhotoGroup().get(index).setSelected(false);
                view.setBackgroundColor(lightGreyColor);
                selectedCheckMark.setVisibility(View.INVISIBLE);
                // Only headerPosition of the result is read here, to locate this group's header.
                SelectionHolder selectionHolder = checkAllSelectionState(position, false);
                photoGroups.get(position).setGroupSelected(false);
                // ListView children are indexed from the first visible position: a header at 12
                // with 10 first visible is child 2; an offscreen header yields null and gets its
                // label on its next bind.
                View headerView = parent.getChildAt(selectionHolder.headerPosition - parent.getFirstVisiblePosition());
                if (headerView != null) {
                    TextView selectAllText = (TextView) headerView.findViewById(R.id.select_all);
                    // The header label follows the group's first row, just as getView sets it.
                    selectAllText.setText(hasSelectedPhotosInRow(selectionHolder.headerPosition + 1) ? deselectMessage : selectMessage);
                }
                // Drops the entry matching this row and slot from the selection list.
                deleteSelectedPhotoFromList(new SelectedPhoto(position, index));
            } else {
                // Selecting needs room under the cap; with 15 photos already selected the tap only
                // shows a toast and changes nothing.
                if (photoCounter < PHOTO_UPLOAD_COUNT_LIMIT) {
                    photoItemClickListener.onPhotoItemSelected(photoGroups.get(position).getPhotoGroup().get(index));
                    photoGroups.get(position).getPhotoGroup().get(index).setSelected(true);
                    view.setBackgroundColor(blueColor);
                    selectedCheckMark.setVisibility(View.VISIBLE);
                    SelectionHolder selectionHolder = checkAllSelectionState(position, true);
                    photoGroups.get(position).setGroupSelected(true);
                    View headerView = parent.getChildAt(selectionHolder.headerPosition - parent.getFirstVisiblePosition());
                    if (headerView != null) {
                        TextView selectAllText = (TextView) headerView.findViewById(R.id.select_all);
                        selectAllText.setText(hasSelectedPhotosInRow(selectionHolder.headerPosition + 1) ? deselectMessage : selectMessage);
                    }
                    photoCounter++;
                    addSelectedPhotoToList(new SelectedPhoto(position, index));
                } else {
                    ((Activity) context).runOnUiThread(() -> Toast.makeText(getAdapter().context, "You could not upload more than 15 photos", Toast.LENGTH_LONG).show());
                }
            }
        }

        /**
         * Builds the state of the group around position, stopping at its header behind it and at
         * the next header ahead. The backward scan always goes on to the header, for headerPosition.
         */
        private SelectionHolder checkAllSelectionState(int position, boolean currentSelection) {
            SelectionHolder selectionHolder = new SelectionHolder(currentSelection);
            // Cleared once a row holding an unselected real photo is found; after that the
            // backward scan only looks for the header and the forward scan stops at once.
            boolean currentPhotoRow = true;
            // Check the previous rows
            for (int i = position - 1; i < photoGroups.size(); i--) {
                // i only decreases, so the size test never ends the scan; it stops at the first
                // null entry, which every photo row needs somewhere above it. A tap in row 5 under
                // a header at 3 checks row 4, then sets headerPosition to 3.
                if (photoGroups.get(i) == null) {
                    selectionHolder.headerPosition = i;
                    break;
                }
                if (!currentPhotoRow) {
                    continue;
                }
                ArrayList<PhotoInformation> currentPhotoGroup = photoGroups.get(i).getPhotoGroup();
                for (PhotoInformation photo : currentPhotoGroup) {
                    // Null slots are skipped, and slots with a non-positive id below are empty and
                    // do not affect the state.
                    if (photo == null) {
                        continue;
                    }
                    if (photo.getImageManagerId() > 0) {
                        if (!photo.isSelected()) {
                            // For a select tap, selectionState stays true only when every real
                            // photo in the group is selected; the first unselected one flips it.
                            selectionHolder.selectionState = !currentSelection;
                            currentPhotoRow = false;
                            break;
                        }
                    }
                }
            }

            // Check the next rows
            for (int i = position; i < photoGroups.size(); i++) {
                // Scans forward from the tapped row itself until an unselected photo was found,
                // the next header, or the end of the list.
                if (!currentPhotoRow) {
                    break;
                }
                if (photoGroups.get(i) == null) {
                    break;
                }
                ArrayList<PhotoInformation> currentPhotoGroup = photoGroups.get(i).getPhotoGroup();
                for (PhotoInformation photo : currentPhotoGroup) {
                    if (photo == null) {
                        continue;
                    }
                    if (photo.getImageManagerId() > 0) {
                        if (!photo.isSelected()) {
                            selectionHolder.selectionState = !currentSelection;
                            currentPhotoRow = false;
                            break;
                        }
                    }
                }
            }

            return selectionHolder;
        }

        /**
         * Result of checkAllSelectionState; headerPosition is the index of the group's null header
         * entry found by the backward scan.
         */
        class SelectionHolder {
            public boolean selectionState;
            public int headerPosition;

            public SelectionHolder(boolean selectionState) {
                this.selectionState = selectionState;
            }
        }

        /**
         * Gives the toast lambda the outer adapter's context.
         */
        private ClusteredPhotosAdapter getAdapter() {
            return ClusteredPhotosAdapter.this;
        }
    }

    /**
     * Loads the original file at imagePath from local storage into the view with Glide and logs
     * the path; a non-positive id clears the view instead, so a recycled view keeps no old image.
     */
    private void loadBitmap(int id, ImageView imageView, String imagePath) {
        if (id > 0) {
            Log.d("Asset", " Url is " + imagePath);
            GlideApp
                    .with(context)
                    .load(Uri.fromFile(new File(imagePath)))
                    .into(imageView);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Appends without a duplicate check; the group path checks contains before calling.
     */
    private void addSelectedPhotoToList(SelectedPhoto selectedPhoto) {
        selectedPhotos.add(selectedPhoto);
    }

    /**
     * Removes the first entry equal to the given one and leaves the loop at once, so the for-each
     * never continues over the changed list; nothing happens when no entry matches.
     */
    private void deleteSelectedPhotoFromList(SelectedPhoto selectedPhoto) {
        for (SelectedPhoto photo : selectedPhotos) {
            if (photo.equals(selectedPhoto)) {
                selectedPhotos.remove(photo);
                break;
            }
        }
    }

    /**
     * Handles a tap on a header; rowPosition is the group's first photo row, header position plus
     * one, and parent must be the hosting ListView.
     */
    public class SelectAllClickListener implements View.OnClickListener {

        ListView parent;
        int rowPosition;

        public SelectAllClickListener(int rowPosition, ViewGroup parent) {
            this.rowPosition = rowPosition;
            this.parent = (ListView) parent;
        }

        @Override
        public void onClick(View view) {
            // The view is the header row. Whether the first row has any selection decides the
            // direction: with one the whole group is deselected, otherwise selected up to the cap;
            // if photoCounter exceeds the cap neither branch runs.
            TextView selectAllText = (TextView) view.findViewById(R.id.select_all);
            // check photos group's selection state

            if (hasSelectedPhotosInRow(rowPosition) && photoCounter <= PHOTO_UPLOAD_COUNT_LIMIT) {
                iterateGroupAndSelect(false);
                selectAllText.setText(selectMessage);
            } else if (!hasSelectedPhotosInRow(rowPosition) && photoCounter <= PHOTO_UPLOAD_COUNT_LIMIT) {
                iterateGroupAndSelect(true);
                selectAllText.setText(deselectMessage);
            }
        }

        /**
         * Walks rows from rowPosition until the next null header or the end of the list, applying
         * the change to each slot with a positive id; i counts every slot, empty ones included, so
         * it matches slot views 1 to 3.
         */
        private void iterateGroupAndSelect(boolean isRowSelected) {
            int currentRow = rowPosition;
            while (currentRow < photoGroups.size() && photoGroups.get(currentRow) != null) {
                ArrayList<PhotoInformation> rowPhotos = photoGroups.get(currentRow).getPhotoGroup();
                int i = 0;
                for (PhotoInformation photo : rowPhotos) {
                    if (photo.getImageManagerId() > 0) {
                        // Null when the row is offscreen; then only the model and counters change
                        // and the row takes its look on its next bind.
                        View photoView = parent.getChildAt(currentRow - parent.getFirstVisiblePosition());

                        if (isRowSelected) {
                            // Checked per photo: with 13 already selected and a group of 4 real
                            // photos, the first two are selected and each of the other two shows
                            // the toast.
                            if (photoCounter < PHOTO_UPLOAD_COUNT_LIMIT) {
                                boolean wasSelected = photo.isSelected();
                                // The flag is set before the contains check, so a photo already in
                                // selectedPhotos keeps its count and list entry unchanged.
                                photo.setSelected(isRowSelected);
                                switch (i) {
                                    case 0:
                                        if (!selectedPhotos.contains(new SelectedPhoto(currentRow, i))) {
                                            if (photoView != null) {
                                                photoView.findViewById(R.id.photo1_container).setBackgroundColor(blueColor);
                                                photoView.findViewById(R.id.check1).setVisibility(View.VISIBLE);
                                            }
                                            photoCounter++;
                                            addSelectedPhotoToList(new SelectedPhoto(currentRow, i));
                                        }
                                        break;
                                    case 1:
                                        if (!selectedPhotos.contains(new SelectedPhoto(currentRow, i))) {
                                            if (photoView != null) {
                                                photoView.findViewById(R.id.photo2_container).setBackgroundColor(blueColor);
                                                photoView.findViewById(R.id.check2).setVisibility(View.VISIBLE);
                                            }
                                            photoCounter++;
                                            addSelectedPhotoToList(new SelectedPhoto(currentRow, i));
                                        }
                                        break;
                                    case 2:
                                        if (!selectedPhotos.contains(new SelectedPhoto(currentRow, i))) {
                                            if (photoView != null) {
                                                photoView.findViewById(R.id.photo3_container).setBackgroundColor(blueColor);
                                                photoView.findViewById(R.id.check3).setVisibility(View.VISIBLE);
                                            }
                                            photoCounter++;
                                            addSelectedPhotoToList(new SelectedPhoto(currentRow, i));
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // The listener has heard of the photos selected one by one.
                                if (!wasSelected) {
                                    photoItemClickListener.onPhotoItemSelected(photo);
                                }
                                // Rebinds the visible rows, which also refreshes the header label
                                // from the first row's flags.
                                notifyDataSetChanged();
                            } else {
                                ((Activity) context).runOnUiThread(() -> Toast.makeText(getAdapter().context, "You could not upload more than 15 photos", Toast.LENGTH_LONG).show());
                            }
                        } else {
                            // Only photos found in selectedPhotos lower the counter, so it never
                            // drops for a photo it did not count.
                            photo.setSelected(isRowSelected);
                            switch (i) {
                                case 0:
                                    if (selectedPhotos.contains(new SelectedPhoto(currentRow, i))) {
                                        if (photoView != null) {
                                            photoView.findViewById(R.id.photo1_container).setBackgroundColor(lightGreyColor);
                                            photoView.findViewById(R.id.check1).setVisibility(View.INVISIBLE);
                                        }
                                        photoCounter--;
                                        deleteSelectedPhotoFromList(new SelectedPhoto(currentRow, i));
                                    }
                                    break;
                                case 1:
                                    if (selectedPhotos.contains(new SelectedPhoto(currentRow, i))) {
                                        if (photoView != null) {
                                            photoView.findViewById(R.id.photo2_container).setBackgroundColor(lightGreyColor);
                                            photoView.findViewById(R.id.check2).setVisibility(View.INVISIBLE);
                                        }
                                        photoCounter--;
                                        deleteSelectedPhotoFromList(new SelectedPhoto(currentRow, i));
                                    }
                                    break;
                                case 2:
                                    if (selectedPhotos.contains(new SelectedPhoto(currentRow, i))) {
                                        if (photoView != null) {
                                            photoView.findViewById(R.id.photo3_container).setBackgroundColor(lightGreyColor);
                                            photoView.findViewById(R.id.check3).setVisibility(View.INVISIBLE);
                                        }
                                        photoCounter--;
                                        deleteSelectedPhotoFromList(new SelectedPhoto(currentRow, i));
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The listener hears of every real photo in the group, whether or not
                            // it was selected before.
                            photoItemClickListener.onPhotoItemDeselected(photo);
                            notifyDataSetChanged();
                        }
                    }
                    // Advances for every slot, empty or not, so the next photo maps to the right
                    // slot index.
                    i++;
                }
                currentRow++;
            }
        }

        private ClusteredPhotosAdapter getAdapter() {
            return ClusteredPhotosAdapter.this;
        }
    }
}
