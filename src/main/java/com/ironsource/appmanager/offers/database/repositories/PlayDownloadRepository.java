package com.ironsource.appmanager.offers.database.repositories;

import com.ironsource.appmanager.offers.database.dao.AsyncDao;
import com.ironsource.appmanager.offers.database.enums.EPlayDownloadStatus;
import com.ironsource.appmanager.offers.database.helpers.ORMliteDatabaseHelper;
import com.ironsource.appmanager.offers.database.models.PlayDownloadDBItem;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The PlayDownload table, keyed by package name.
 */
public class PlayDownloadRepository extends AsyncDao<PlayDownloadDBItem, String> {

    public PlayDownloadRepository(ORMliteDatabaseHelper helper) {
        super(helper);
    }

    @Override
    protected Class<PlayDownloadDBItem> getDaoClass() {
        return PlayDownloadDBItem.class;
    }

    /**
     * The package names of the items in this status; empty when the query fails.
     */
    public List<String> getByDownloadStatusBlocking(EPlayDownloadStatus status) {
        final List<String> packageNames = new ArrayList<>();
        try {
            for (PlayDownloadDBItem item : mDao.queryBuilder()
                    .where().eq(PlayDownloadDBItem.COLUMN_NAME_STATUS, new SelectArg(status.getId()))
                    .query()) {
                packageNames.add(item.getPackageName());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return packageNames;
    }
}
