package com.ironsource.appmanager.offers.database.repositories;

import com.ironsource.appmanager.offers.database.dao.AsyncDao;
import com.ironsource.appmanager.offers.database.enums.EDirectDownloadStatus;
import com.ironsource.appmanager.offers.database.helpers.ORMliteDatabaseHelper;
import com.ironsource.appmanager.offers.database.models.DirectDownloadDBItem;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

/**
 * The DirectDownload table. The blocking queries run on the calling thread and, like BaseDao,
 * return null when the query fails.
 */
public class DirectDownloadRepository extends AsyncDao<DirectDownloadDBItem, Long> {

    public DirectDownloadRepository(ORMliteDatabaseHelper helper) {
        super(helper);
    }

    @Override
    protected Class<DirectDownloadDBItem> getDaoClass() {
        return DirectDownloadDBItem.class;
    }

    /**
     * Oldest first, so the queue runs its items in the order they were stored.
     */
    public List<DirectDownloadDBItem> getDBItemsListByDownloadStatusBlocking(EDirectDownloadStatus status) {
        try {
            return mDao.queryBuilder()
                    .orderBy(DirectDownloadDBItem.COLUMN_NAME_LAST_MODIFIED, true)
                    .where().eq(DirectDownloadDBItem.COLUMN_NAME_DOWNLOAD_STATUS, new SelectArg(status.getId()))
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<DirectDownloadDBItem> getDBItemsListByDownloadStatusAndCatalogBlocking(EDirectDownloadStatus status, String catalog) {
        try {
            return mDao.queryBuilder()
                    .orderBy(DirectDownloadDBItem.COLUMN_NAME_LAST_MODIFIED, true)
                    .where().eq(DirectDownloadDBItem.COLUMN_NAME_DOWNLOAD_STATUS, new SelectArg(status.getId()))
                    .and().eq(DirectDownloadDBItem.COLUMN_NAME_CATALOG, new SelectArg(catalog))
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The newest item of the package, or null.
     */
    public DirectDownloadDBItem getDirectDownloadDBItemByPackageNameBlocking(String packageName) {
        try {
            return mDao.queryBuilder()
                    .orderBy(DirectDownloadDBItem.COLUMN_NAME_LAST_MODIFIED, false)
                    .where().eq(DirectDownloadDBItem.COLUMN_NAME_PACKAGE_NAME, new SelectArg(packageName))
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The item whose system DownloadManager download has this id, or null.
     */
    public DirectDownloadDBItem getDirectDownloadDBItemByDownloadEnqueueId(long downloadEnqueueId) {
        try {
            return mDao.queryBuilder()
                    .where().eq(DirectDownloadDBItem.COLUMN_NAME_DOWNLOAD_ENQUEUE_ID, new SelectArg(downloadEnqueueId))
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
