/*
 * Maps AssetUpload objects to rows of the ASSET_UPLOAD SQLite table on top of greenDAO's
 * AbstractDao. createTable and dropTable manage the table and its two indexes. bindValues and the
 * readEntity methods move data in and out by position: Properties ordinals match cursor offsets,
 * and statement parameters are one higher. A change to one of these orders must be made in all of
 * them. Null object fields are stored as SQL NULL, Booleans as 0/1 integers and Dates as epoch
 * milliseconds. updateKeyAfterInsert copies the generated row id back onto the entity so that
 * later updates and deletes can find it.
 */
package com.synetro.android.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table ASSET_UPLOAD.
*/
public class AssetUploadDao extends AbstractDao<AssetUpload, Long> {

    /**
     * createTable and dropTable spell this same name literally, so a rename has to change all
     * three places.
     */
    public static final String TABLENAME = "ASSET_UPLOAD";

    /**
     * Properties of entity AssetUpload.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the position used by bindValues (plus one) and readEntity (as
         * offset), true marks the primary key, and the last argument is the SQL column name, here
         * "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The column is NOT NULL and bindValues binds it with no null check, so every entity that
         * is stored must carry a value; Android's bindString throws on null.
         */
        public final static Property UploadSetId = new Property(1, String.class, "uploadSetId", false, "UPLOAD_SET_ID");
        /**
         * A primitive int can never be null, so it is read with getInt and no isNull check.
         */
        public final static Property UploadSetIndex = new Property(2, int.class, "uploadSetIndex", false, "UPLOAD_SET_INDEX");
        public final static Property UploadType = new Property(3, String.class, "uploadType", false, "UPLOAD_TYPE");
        /**
         * Stored as an INTEGER of epoch milliseconds via Date.getTime() and rebuilt with new
         * Date(long).
         */
        public final static Property CreateTime = new Property(4, java.util.Date.class, "createTime", false, "CREATE_TIME");
        public final static Property ImageManagerId = new Property(5, Integer.class, "imageManagerId", false, "IMAGE_MANAGER_ID");
        public final static Property LocalFilePath = new Property(6, String.class, "localFilePath", false, "LOCAL_FILE_PATH");
        public final static Property OriginalWidth = new Property(7, Integer.class, "originalWidth", false, "ORIGINAL_WIDTH");
        public final static Property OriginalHeight = new Property(8, Integer.class, "originalHeight", false, "ORIGINAL_HEIGHT");
        public final static Property TimeTaken = new Property(9, Long.class, "timeTaken", false, "TIME_TAKEN");
        public final static Property TimeModified = new Property(10, Long.class, "timeModified", false, "TIME_MODIFIED");
        /**
         * Booleans go into an INTEGER column as 1 or 0, and any nonzero value reads back as true.
         */
        public final static Property HasLocation = new Property(11, Boolean.class, "hasLocation", false, "HAS_LOCATION");
        public final static Property Latitude = new Property(12, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(13, Double.class, "longitude", false, "LONGITUDE");
        /**
         * Float values are widened to double for the REAL column and narrowed again with getFloat
         * on read.
         */
        public final static Property Accuracy = new Property(14, Float.class, "accuracy", false, "ACCURACY");
        public final static Property Altitude = new Property(15, Integer.class, "altitude", false, "ALTITUDE");
        public final static Property MimeType = new Property(16, String.class, "mimeType", false, "MIME_TYPE");
        public final static Property TrimStart = new Property(17, Integer.class, "trimStart", false, "TRIM_START");
        public final static Property TrimEnd = new Property(18, Integer.class, "trimEnd", false, "TRIM_END");
        public final static Property TargetWidth = new Property(19, Integer.class, "targetWidth", false, "TARGET_WIDTH");
        public final static Property TargetHeight = new Property(20, Integer.class, "targetHeight", false, "TARGET_HEIGHT");
        public final static Property TargetQuality = new Property(21, Float.class, "targetQuality", false, "TARGET_QUALITY");
        public final static Property RemoteAssetId = new Property(22, String.class, "remoteAssetId", false, "REMOTE_ASSET_ID");
        public final static Property CallbackUrl = new Property(23, String.class, "callbackUrl", false, "CALLBACK_URL");
        public final static Property IsLibraryPhoto = new Property(24, Boolean.class, "isLibraryPhoto", false, "IS_LIBRARY_PHOTO");
        public final static Property PostToClusterId = new Property(25, String.class, "postToClusterId", false, "POST_TO_CLUSTER_ID");
        public final static Property Comment = new Property(26, String.class, "comment", false, "COMMENT");
        public final static Property FinishTime = new Property(27, java.util.Date.class, "finishTime", false, "FINISH_TIME");
        public final static Property Attempts = new Property(28, Integer.class, "attempts", false, "ATTEMPTS");
        public final static Property ReadyToPost = new Property(29, Boolean.class, "readyToPost", false, "READY_TO_POST");
        /**
         * The last ordinal is 30, so the row has 31 columns and the statement has parameters 1
         * through 31.
         */
        public final static Property PostTime = new Property(30, java.util.Date.class, "postTime", false, "POST_TIME");
    };


    public AssetUploadDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * DaoSession uses this constructor, passing its own cloned config so this DAO works with that
     * session's identity scope.
     */
    public AssetUploadDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on the table and on both indexes, so with ifNotExists true the
        // whole call can run against an existing schema without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must follow the Properties ordinals because reads and binds are
        // positional. '_id' INTEGER PRIMARY KEY makes it SQLite's rowid alias, so inserting NULL
        // there makes SQLite assign the next id.
        db.execSQL("CREATE TABLE " + constraint + "'ASSET_UPLOAD' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'UPLOAD_SET_ID' TEXT NOT NULL ," + // 1: uploadSetId
                "'UPLOAD_SET_INDEX' INTEGER NOT NULL ," + // 2: uploadSetIndex
                "'UPLOAD_TYPE' TEXT," + // 3: uploadType
                "'CREATE_TIME' INTEGER," + // 4: createTime
                "'IMAGE_MANAGER_ID' INTEGER," + // 5: imageManagerId
                "'LOCAL_FILE_PATH' TEXT," + // 6: localFilePath
                "'ORIGINAL_WIDTH' INTEGER," + // 7: originalWidth
                "'ORIGINAL_HEIGHT' INTEGER," + // 8: originalHeight
                "'TIME_TAKEN' INTEGER," + // 9: timeTaken
                "'TIME_MODIFIED' INTEGER," + // 10: timeModified
                "'HAS_LOCATION' INTEGER," + // 11: hasLocation
                "'LATITUDE' REAL," + // 12: latitude
                "'LONGITUDE' REAL," + // 13: longitude
                "'ACCURACY' REAL," + // 14: accuracy
                "'ALTITUDE' INTEGER," + // 15: altitude
                "'MIME_TYPE' TEXT," + // 16: mimeType
                "'TRIM_START' INTEGER," + // 17: trimStart
                "'TRIM_END' INTEGER," + // 18: trimEnd
                "'TARGET_WIDTH' INTEGER," + // 19: targetWidth
                "'TARGET_HEIGHT' INTEGER," + // 20: targetHeight
                "'TARGET_QUALITY' REAL," + // 21: targetQuality
                "'REMOTE_ASSET_ID' TEXT," + // 22: remoteAssetId
                "'CALLBACK_URL' TEXT," + // 23: callbackUrl
                "'IS_LIBRARY_PHOTO' INTEGER," + // 24: isLibraryPhoto
                "'POST_TO_CLUSTER_ID' TEXT," + // 25: postToClusterId
                "'COMMENT' TEXT," + // 26: comment
                "'FINISH_TIME' INTEGER," + // 27: finishTime
                "'ATTEMPTS' INTEGER," + // 28: attempts
                "'READY_TO_POST' INTEGER," + // 29: readyToPost
                "'POST_TIME' INTEGER);"); // 30: postTime
        // Composite index on (UPLOAD_SET_ID, UPLOAD_SET_INDEX). Queries that filter on the set id
        // alone, or on the set id and index together, can use it.
        db.execSQL("CREATE INDEX " + constraint + "IDX_ASSET_UPLOAD_UPLOAD_SET_ID_UPLOAD_SET_INDEX ON ASSET_UPLOAD" +
                " (UPLOAD_SET_ID,UPLOAD_SET_INDEX);");
        // Single-column index so lookups by POST_TO_CLUSTER_ID need not scan the whole table.
        db.execSQL("CREATE INDEX " + constraint + "IDX_ASSET_UPLOAD_POST_TO_CLUSTER_ID ON ASSET_UPLOAD" +
                " (POST_TO_CLUSTER_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // In SQLite, dropping a table also removes its indexes, so the two indexes need no
        // separate DROP statements.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ASSET_UPLOAD'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AssetUpload entity) {
        // The statement is reused across entities and null fields skip binding. Without clearing
        // first, a null field would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 unbound (NULL), so on insert SQLite picks a new rowid,
        // which updateKeyAfterInsert then writes back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getUploadSetId());
        // The int is widened to long because SQLiteStatement only binds integers as long.
        stmt.bindLong(3, entity.getUploadSetIndex());
 
        String uploadType = entity.getUploadType();
        if (uploadType != null) {
            stmt.bindString(4, uploadType);
        }
 
        // Example: a Date of 1000 ms after the epoch is bound as 1000L, and readEntity turns 1000L
        // back into an equal Date.
        java.util.Date createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(5, createTime.getTime());
        }
 
        Integer imageManagerId = entity.getImageManagerId();
        if (imageManagerId != null) {
            stmt.bindLong(6, imageManagerId);
        }
 
        String localFilePath = entity.getLocalFilePath();
        if (localFilePath != null) {
            stmt.bindString(7, localFilePath);
        }
 
        Integer originalWidth = entity.getOriginalWidth();
        if (originalWidth != null) {
            stmt.bindLong(8, originalWidth);
        }
 
        Integer originalHeight = entity.getOriginalHeight();
        if (originalHeight != null) {
            stmt.bindLong(9, originalHeight);
        }
 
        Long timeTaken = entity.getTimeTaken();
        if (timeTaken != null) {
            stmt.bindLong(10, timeTaken);
        }
 
        Long timeModified = entity.getTimeModified();
        if (timeModified != null) {
            stmt.bindLong(11, timeModified);
        }
 
        Boolean hasLocation = entity.getHasLocation();
        if (hasLocation != null) {
            // true is bound as 1L and false as 0L; readEntity decodes it with getShort(...) != 0.
            stmt.bindLong(12, hasLocation ? 1L: 0L);
        }
 
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(13, latitude);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(14, longitude);
        }
 
        Float accuracy = entity.getAccuracy();
        if (accuracy != null) {
            // bindDouble widens the Float, so a value like 0.1f is stored as the double nearest to
            // that float, not as 0.1.
            stmt.bindDouble(15, accuracy);
        }
 
        Integer altitude = entity.getAltitude();
        if (altitude != null) {
            stmt.bindLong(16, altitude);
        }
 
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(17, mimeType);
        }
 
        Integer trimStart = entity.getTrimStart();
        if (trimStart != null) {
            stmt.bindLong(18, trimStart);
        }
 
        Integer trimEnd = entity.getTrimEnd();
        if (trimEnd != null) {
            stmt.bindLong(19, trimEnd);
        }
 
        Integer targetWidth = entity.getTargetWidth();
        if (targetWidth != null) {
            stmt.bindLong(20, targetWidth);
        }
 
        Integer targetHeight = entity.getTargetHeight();
        if (targetHeight != null) {
            stmt.bindLong(21, targetHeight);
        }
 
        Float targetQuality = entity.getTargetQuality();
        if (targetQuality != null) {
            // Same widening as accuracy; readEntity reads it back with getFloat, which restores
            // the original float value.
            stmt.bindDouble(22, targetQuality);
        }
 
        String remoteAssetId = entity.getRemoteAssetId();
        if (remoteAssetId != null) {
            stmt.bindString(23, remoteAssetId);
        }
 
        String callbackUrl = entity.getCallbackUrl();
        if (callbackUrl != null) {
            stmt.bindString(24, callbackUrl);
        }
 
        Boolean isLibraryPhoto = entity.getIsLibraryPhoto();
        if (isLibraryPhoto != null) {
            stmt.bindLong(25, isLibraryPhoto ? 1L: 0L);
        }
 
        String postToClusterId = entity.getPostToClusterId();
        if (postToClusterId != null) {
            stmt.bindString(26, postToClusterId);
        }
 
        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(27, comment);
        }
 
        java.util.Date finishTime = entity.getFinishTime();
        if (finishTime != null) {
            stmt.bindLong(28, finishTime.getTime());
        }
 
        Integer attempts = entity.getAttempts();
        if (attempts != null) {
            stmt.bindLong(29, attempts);
        }
 
        Boolean readyToPost = entity.getReadyToPost();
        if (readyToPost != null) {
            // Same 1/0 encoding as hasLocation and isLibraryPhoto.
            stmt.bindLong(30, readyToPost ? 1L: 0L);
        }
 
        java.util.Date postTime = entity.getPostTime();
        if (postTime != null) {
            // The parameter index is always the Properties ordinal plus one; postTime (ordinal 30)
            // is the last one, 31.
            stmt.bindLong(31, postTime.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so a query that puts
        // other columns first still reads the key from the right place. A NULL _id gives a null
        // key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AssetUpload readEntity(Cursor cursor, int offset) {
        // Arguments are passed in AssetUpload's constructor order, each reading column
        // offset+ordinal. Only uploadSetId and uploadSetIndex skip the isNull check, relying on
        // their NOT NULL columns; every other NULL column becomes a null field.
        AssetUpload entity = new AssetUpload( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // uploadSetId
            cursor.getInt(offset + 2), // uploadSetIndex
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // uploadType
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // createTime
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // imageManagerId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // localFilePath
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // originalWidth
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // originalHeight
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // timeTaken
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // timeModified
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // hasLocation
            cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12), // latitude
            cursor.isNull(offset + 13) ? null : cursor.getDouble(offset + 13), // longitude
            cursor.isNull(offset + 14) ? null : cursor.getFloat(offset + 14), // accuracy
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // altitude
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // mimeType
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // trimStart
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // trimEnd
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // targetWidth
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // targetHeight
            cursor.isNull(offset + 21) ? null : cursor.getFloat(offset + 21), // targetQuality
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // remoteAssetId
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // callbackUrl
            cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0, // isLibraryPhoto
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // postToClusterId
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // comment
            cursor.isNull(offset + 27) ? null : new java.util.Date(cursor.getLong(offset + 27)), // finishTime
            cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28), // attempts
            cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0, // readyToPost
            cursor.isNull(offset + 30) ? null : new java.util.Date(cursor.getLong(offset + 30)) // postTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AssetUpload entity, int offset) {
        // Refreshes an existing instance in place with the same column mapping as the constructor
        // form. Every field is overwritten, so a NULL column clears a value the entity held
        // before.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUploadSetId(cursor.getString(offset + 1));
        entity.setUploadSetIndex(cursor.getInt(offset + 2));
        entity.setUploadType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreateTime(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setImageManagerId(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setLocalFilePath(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setOriginalWidth(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setOriginalHeight(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setTimeTaken(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setTimeModified(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setHasLocation(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setLatitude(cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12));
        entity.setLongitude(cursor.isNull(offset + 13) ? null : cursor.getDouble(offset + 13));
        entity.setAccuracy(cursor.isNull(offset + 14) ? null : cursor.getFloat(offset + 14));
        entity.setAltitude(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setMimeType(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setTrimStart(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setTrimEnd(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setTargetWidth(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setTargetHeight(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setTargetQuality(cursor.isNull(offset + 21) ? null : cursor.getFloat(offset + 21));
        entity.setRemoteAssetId(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setCallbackUrl(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setIsLibraryPhoto(cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0);
        entity.setPostToClusterId(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setComment(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setFinishTime(cursor.isNull(offset + 27) ? null : new java.util.Date(cursor.getLong(offset + 27)));
        entity.setAttempts(cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28));
        entity.setReadyToPost(cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0);
        entity.setPostTime(cursor.isNull(offset + 30) ? null : new java.util.Date(cursor.getLong(offset + 30)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AssetUpload entity, long rowId) {
        // rowId is the id SQLite assigned on insert. Storing it on the entity means a later update
        // or delete targets this row, and the same value is returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AssetUpload entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows update operations on AssetUpload rows through this DAO.
        return true;
    }
    
}
