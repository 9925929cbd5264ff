/*
 * Builds one session's AssetUploadDao from a private copy of the master's config, so each session
 * keeps its own identity cache of loaded entities. clear empties that cache, and getAssetUploadDao
 * exposes the DAO.
 */
package com.synetro.android.daos;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig assetUploadDaoConfig;

    private final AssetUploadDao assetUploadDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so that initIdentityScope attaches a cache to this session only and
        // leaves the master's shared map unchanged.
        assetUploadDaoConfig = daoConfigMap.get(AssetUploadDao.class).clone();
        assetUploadDaoConfig.initIdentityScope(type);

        assetUploadDao = new AssetUploadDao(assetUploadDaoConfig, this);

        registerDao(AssetUpload.class, assetUploadDao);
    }
    
    public void clear() {
        // Drops the cached entities, so later loads in this session read fresh objects from the
        // database.
        assetUploadDaoConfig.getIdentityScope().clear();
    }

    public AssetUploadDao getAssetUploadDao() {
        return assetUploadDao;
    }

}
