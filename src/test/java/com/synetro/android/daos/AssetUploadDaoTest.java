/*
 * Robolectric tests of the generated upload-queue DAO against a real SQLite database. Rows are
 * written through one session, then read, updated and reloaded through fresh sessions, so the
 * checked values come from the table rather than from cached objects. A second test runs the dev
 * open helper's upgrade and checks that no queued row survives it. upload builds a fully filled
 * row whose create time is index seconds after the epoch.
 */
package com.synetro.android.daos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetUploadDaoTest {

    private static AssetUpload upload(String setId, int index, String path) {
        AssetUpload upload = new AssetUpload();
        upload.setUploadSetId(setId);
        upload.setUploadSetIndex(index);
        upload.setUploadType("pt");
        // Index 0 gives new Date(0L), which the first test compares after the round trip.
        upload.setCreateTime(new Date(1000L * index));
        upload.setLocalFilePath(path);
        upload.setHasLocation(true);
        upload.setLatitude(48.85);
        upload.setLongitude(2.35);
        upload.setIsLibraryPhoto(true);
        upload.setPostToClusterId("cluster-1");
        upload.setReadyToPost(false);
        return upload;
    }

    @Test
    public void uploadQueueIsStoredAndReadBackInSetOrder() {
        SQLiteDatabase db = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "uploads-test", null)
                .getWritableDatabase();
        AssetUploadDao dao = new DaoMaster(db).newSession().getAssetUploadDao();
        dao.insert(upload("set-a", 1, "/b.jpg"));
        // Rows are inserted out of index order, so only the orderAsc query, not insertion order,
        // can put /a.jpg first.
        dao.insert(upload("set-a", 0, "/a.jpg"));
        dao.insert(upload("set-b", 0, "/c.jpg"));

        // a fresh session reads what the first one wrote, not its cached objects
        AssetUploadDao reader = new DaoMaster(db).newSession().getAssetUploadDao();
        List<AssetUpload> set = reader.queryBuilder()
                .where(AssetUploadDao.Properties.UploadSetId.eq("set-a"))
                .orderAsc(AssetUploadDao.Properties.UploadSetIndex).list();
        assertEquals(2, set.size());
        assertEquals("/a.jpg", set.get(0).getLocalFilePath());
        assertEquals("/b.jpg", set.get(1).getLocalFilePath());
        assertEquals(48.85, set.get(0).getLatitude(), 0.0);
        assertEquals(new Date(0L), set.get(0).getCreateTime());
        assertTrue(set.get(0).getIsLibraryPhoto());
        // The builder never sets a comment, so it must read back as null before the update below
        // sets one.
        assertNull(set.get(0).getComment());

        AssetUpload first = set.get(0);
        first.setComment("At the lake");
        first.setReadyToPost(true);
        first.setAttempts(1);
        reader.update(first);
        // Loading through a brand-new session skips the reader's cached object, so matching values
        // prove the update reached the table.
        AssetUpload again = new DaoMaster(db).newSession().getAssetUploadDao().load(first.getId());
        assertEquals("At the lake", again.getComment());
        assertTrue(again.getReadyToPost());
        assertEquals(Integer.valueOf(1), again.getAttempts());
    }

    @Test
    public void schemaUpgradeDropsQueuedRows() {
        DaoMaster.DevOpenHelper helper =
                new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "uploads-upgrade", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        new DaoMaster(db).newSession().getAssetUploadDao().insert(upload("set-a", 0, "/a.jpg"));
        // Runs the upgrade from the version just below the current one on a table holding one row.
        // A count of 0 afterwards shows that queued uploads are lost on a schema change.
        helper.onUpgrade(db, DaoMaster.SCHEMA_VERSION - 1, DaoMaster.SCHEMA_VERSION);
        assertEquals(0, new DaoMaster(db).newSession().getAssetUploadDao().count());
    }
}
