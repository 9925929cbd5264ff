/*
 * A media store for Robolectric tests. install() registers the provider under MediaStore's
 * authority, and onCreate builds an in-memory SQLite database with an images table and a video
 * table that share one column list. addPhoto and addVideo write a real file into the app's files
 * directory, insert a row pointing at it, and return a content URI ending in the new row id. query
 * picks the table from the URI and, for a URI naming one item, matches on that id. The two static
 * helpers leave the database alone: one gives the content resolver a named cursor, the other
 * writes a camera photo where a chooser asked.
 */
package com.synetro.android.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's media store, which Robolectric lacks: a provider answering the queries made on
 * MediaStore's images and videos from the rows a test adds, each with a real file in the app's storage.
 */
public final class DeviceMedia extends ContentProvider {

    /**
     * _ID is INTEGER PRIMARY KEY, so SQLite uses it as the rowid that db.insert returns; the add
     * methods append that id to the URIs they return.
     */
    private static final String COLUMNS = MediaColumns._ID + " INTEGER PRIMARY KEY, " + MediaColumns.DATA + ", "
            + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + ", " + MediaStore.Images.ImageColumns.DATE_TAKEN + ", "
            + MediaColumns.DATE_MODIFIED + ", " + MediaColumns.WIDTH + ", " + MediaColumns.HEIGHT + ", "
            + MediaStore.Images.ImageColumns.LATITUDE + ", " + MediaStore.Images.ImageColumns.LONGITUDE + ", " + MediaColumns.MIME_TYPE;

    /**
     * Set only in onCreate, so the add methods and query need install() to have run first.
     */
    private SQLiteDatabase db;

    /** An empty media store on the device. */
    public static DeviceMedia install() {
        return Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database held in memory, so each install starts with no rows.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (" + COLUMNS + ")");
        db.execSQL("CREATE TABLE video (" + COLUMNS + ", " + MediaStore.Video.VideoColumns.DURATION + ")");
        return true;
    }

    /** A JPEG photo of that size in an album, taken at that time (ms) and place. */
    public Uri addPhoto(String album, int width, int height, long takenAt, double latitude, double longitude) throws IOException {
        // The name comes from the album and the time, so two photos with the same album and
        // takenAt share one file but get separate rows.
        File file = new File(getContext().getFilesDir(), album + "_" + takenAt + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank bitmap of the requested size, so the decoded image matches the WIDTH and
            // HEIGHT stored in the row.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = row(file, album, width, height, takenAt, "image/jpeg");
        row.put(MediaStore.Images.ImageColumns.LATITUDE, latitude);
        row.put(MediaStore.Images.ImageColumns.LONGITUDE, longitude);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, row));
    }

    /** An MP4 video of that length (ms), its one track readable by Android's extractor and metadata retriever. */
    public Uri addVideo(String name, long durationMs, long takenAt, byte[] frames) throws IOException {
        File file = new File(getContext().getFilesDir(), name + ".mp4");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(frames);
        }
        // Registers the bytes as the file's one 320x240 AVC track for the extractor; the metadata
        // calls give the retriever the same size plus the duration, and the row repeats that size.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), MediaFormat.createVideoFormat("video/avc", 320, 240), frames);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ContentValues row = row(file, "Camera", 320, 240, takenAt, "video/mp4");
        row.put(MediaStore.Video.VideoColumns.DURATION, durationMs);
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, db.insert("video", null, row));
    }

    /** A photo as a provider without file paths (a documents provider) answers for it: its name, no data column. */
    public static Uri photoWithoutFilePath() {
        // This authority is not the provider's; the resolver shadow serves the cursor for exactly
        // this URI.
        Uri photo = Uri.parse("content://com.example.documents/photos/1");
        RoboCursor named = new RoboCursor();
        named.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
        named.setResults(new Object[][] {{"me.jpg"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(photo, named);
        return photo;
    }

    /** A JPEG photo of that size taken with the camera a photo chooser offers, written where the chooser asked. */
    public static void takeCameraPhoto(Intent chooser, int width, int height) throws IOException {
        // Uses the first of the chooser's initial intents as the camera, and takes the file path
        // from the file URI in its EXTRA_OUTPUT.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Creates the parent folders so the write below also succeeds when the folder does not
        // exist yet.
        shot.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static ContentValues row(File file, String album, int width, int height, long takenAt, String mimeType) {
        ContentValues row = new ContentValues();
        row.put(MediaColumns.DATA, file.getPath());
        row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, album);
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, takenAt);
        // DATE_TAKEN is kept in milliseconds and DATE_MODIFIED in seconds: a takenAt of 1500000
        // stores 1500.
        row.put(MediaColumns.DATE_MODIFIED, takenAt / 1000);
        row.put(MediaColumns.WIDTH, width);
        row.put(MediaColumns.HEIGHT, height);
        row.put(MediaColumns.MIME_TYPE, mimeType);
        return row;
    }

    /** content://media/external/{images|video}/media[/id]; the selection is wrapped as the media provider does. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Four or more segments means the URI ends in an id: .../images/media/7 has four, so the
        // caller's selection is replaced by _id = ? with 7.
        if (uri.getPathSegments().size() > 3) {
            selection = MediaColumns._ID + " = ?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        // The parentheses keep an OR in the caller's selection grouped, and an empty selection
        // becomes null, which returns every row.
        return db.query(uri.getPathSegments().get(1), projection, selection == null || selection.isEmpty() ? null : "(" + selection + ")",
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[] { MediaColumns.MIME_TYPE }, null, null, null)) {
            // For a table URI without an id, this gives the mime type of the first row returned,
            // or null when the table is empty.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Rows come only from the add methods; insert, delete and update through the resolver all
     * throw.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
