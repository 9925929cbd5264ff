/*
 * Shows a list of image albums and reports the one the user taps. newInstance puts the album list
 * and the currently selected bucket name into the arguments. onCreateDialog reads them back and
 * hands the list to an inner adapter. The adapter draws each row with the album name and photo
 * count, in bold for the current bucket. A tap posts an AlbumSelectedEvent with that album's
 * bucket name on the default EventBus, then closes the dialog.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.events.AlbumSelectedEvent;
import com.synetro.android.models.ImageAlbum;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class AlbumPickerDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Holds one row's text views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class RowHolder{
        TextView albumName;
        TextView photoCount;
    }

    /**
     * This is an inner class rather than a static one, so it can read the fragment's currentBucket
     * and getResources().
     */
    public class AlbumAdapter extends BaseAdapter {
        private ArrayList<ImageAlbum> imageAlbums;
        private Context context;
        private Typeface font;
        public AlbumAdapter(Context context, ArrayList<ImageAlbum> imageAlbums){
            this.context = context;
            this.imageAlbums = imageAlbums;
            // The font is loaded from assets once per adapter rather than once per row.
            font = Typeface.createFromAsset(getActivity().getAssets(),
                    "Roboto-Light.ttf");
        }

        @Override
        public int getCount() {
            return imageAlbums.size();
        }

        @Override
        public ImageAlbum getItem(int position) {
            return imageAlbums.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so onItemClick looks the album up by position rather than by
            // id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            if(convertView == null){
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.album_row_item, parent, false);
                holder = new RowHolder();
                holder.albumName = (TextView) convertView.findViewById(R.id.album_name);
                holder.photoCount = (TextView) convertView.findViewById(R.id.photo_count);
                convertView.setTag(holder);
            }else{
                holder = (RowHolder) convertView.getTag();
            }
            holder.albumName.setText(getItem(position).getBucketName());
            // x_photos is a format string that receives the album's image count as its argument.
            holder.photoCount.setText(getResources().getString(R.string.x_photos, getItem(position).getImageCount()));
            // Both branches set a typeface because rows are recycled. Without the else branch, a
            // row that was once bold would stay bold when reused for another album. The bold
            // branch passes a null family, so the current album is drawn in the default font
            // rather than the loaded one.
            if(getItem(position).getBucketName().equals(currentBucket)){
                holder.albumName.setTypeface(null, Typeface.BOLD);
                holder.photoCount.setTypeface(null, Typeface.BOLD);
            }else{
                holder.albumName.setTypeface(font, Typeface.NORMAL);
                holder.photoCount.setTypeface(font, Typeface.NORMAL);
            }
            return convertView;
        }
    }

    private static final String CURRENT_BUCKET = "current_bucket";
    private static final String IMAGE_ALBUMS = "image_albums";
    private ArrayList<ImageAlbum> imageAlbums;
    private String currentBucket;
    /**
     * Taken at construction time, so every instance posts to the same default bus.
     */
    private EventBus eventBus = EventBus.getDefault();

    public static AlbumPickerDialog newInstance(ArrayList<ImageAlbum> imageAlbums,
                                                String currentBucket) {
        AlbumPickerDialog dialog = new AlbumPickerDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        args.putSerializable(IMAGE_ALBUMS, imageAlbums);
        args.putString(CURRENT_BUCKET, currentBucket);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The cast is unchecked; it relies on newInstance having stored an ArrayList of ImageAlbum
        // under this key.
        imageAlbums = (ArrayList<ImageAlbum>) getArguments().getSerializable(IMAGE_ALBUMS);
        currentBucket = getArguments().getString(CURRENT_BUCKET);
        // With no current bucket given, "All" is treated as selected, so an album whose bucket
        // name is exactly "All" shows in bold.
        currentBucket = currentBucket == null ? "All" : currentBucket;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_album_picker, null);
        builder.setView(view);
        ListView albumList = (ListView) view.findViewById(R.id.album_list);
        AlbumAdapter adapter = new AlbumAdapter(getActivity(), imageAlbums);
        albumList.setAdapter(adapter);
        albumList.setOnItemClickListener(this);
        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same list the adapter was built from, so it maps directly to
        // the tapped album.
        String bucketName = imageAlbums.get(position).getBucketName();
        eventBus.post(new AlbumSelectedEvent(bucketName));
        this.dismiss();
    }
}
