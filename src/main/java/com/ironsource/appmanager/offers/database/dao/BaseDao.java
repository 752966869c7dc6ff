package com.ironsource.appmanager.offers.database.dao;

import com.ironsource.appmanager.offers.database.dao.contract.Entity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * Base class for all Dao helper classes.
 *
 */
public abstract class BaseDao<T extends Entity, K> {

    //region Class Variables

    /** Provides access to the ORMLite DAO on which operations will be performed. */
    protected Dao<T, K> mDao;

    protected OrmLiteSqliteOpenHelper mDBHelper;
    //endregion

    /**
     * Create the BaseDao providing access to underlying database helper.
     */
    public BaseDao(OrmLiteSqliteOpenHelper pHelper) {

        mDBHelper = pHelper;

        try {
            // getDaoClass is called from this constructor, before subclass fields are set, so
            // overrides must return a constant class literal.
            mDao = mDBHelper.getDao(getDaoClass());
        } catch (SQLException pE) {
            // A failed lookup would leave mDao null, so construction fails with the cause.
            throw new IllegalStateException(pE);
        }
    }

    /**
     * Provide the class to be used by the Dao.
     *
     * @return the class
     */
    protected abstract Class<T> getDaoClass();

    /**
     * Create {@link T} in database.
     *
     * @param pEntity the entity {@link T}
     */
    public int create(T pEntity) {

        // 0 is returned both on failure and when no row was created.
        int lEntitiesCreated = 0;

        try {
            lEntitiesCreated = mDao.create(pEntity);
        } catch (SQLException pE) {
            pE.printStackTrace();
        }

        return lEntitiesCreated;

    }

    /**
     * Update entity.
     *
     * @param pEntity the entity to be updated
     */
    public int update(T pEntity) {

        int lEntitiesUpdated = 0;

        try {
            lEntitiesUpdated = mDao.update(pEntity);
        } catch (SQLException pE) {
            pE.printStackTrace();
        }

        return lEntitiesUpdated;
    }

    /**
     * Get entity of class T based on supplied unique id.
     *
     * @param pId the unique identifier of the entity
     * @return the entity of type {@link T} matching the supplied identifier
     */
    public T get(K pId) {

        T lEntity = null;

        try {
            // ORMLite returns null when no row has this id, so null means either a missing row or
            // a failed query.
            lEntity = mDao.queryForId(pId);
        } catch (SQLException pE) {
            pE.printStackTrace();
        }

        return lEntity;
    }

    /**
     * Get all entities of class T.
     *
     * @return the list of all entities of type {@link T}, or null on failure
     */
    public List<T> getAll() {

        // Null rather than an empty list on failure, so callers must check for null.
        List<T> lEntities = null;

        try {
            lEntities = mDao.queryForAll();
        } catch (SQLException pE) {
            pE.printStackTrace();
        }

        return lEntities;
    }

    /**
     * Delete entity from database.
     *
     * @param pEntity the entity to be deleted
     * @return the number of entities deleted
     */
    public int delete(T pEntity) {

        int lEntitiesDeleted = 0;

        try {
            lEntitiesDeleted = mDao.delete(pEntity);
        } catch (SQLException pE) {
            pE.printStackTrace();
        }

        return lEntitiesDeleted;
    }

    /**
     * Delete entities from database.
     *
     * @param pEntities the entities to be deleted
     * @return the number of entities deleted
     */
    public int delete(List<T> pEntities) {

        int lEntitiesDeleted = 0;

        try {
            // Returns the count of rows removed for the whole list; 0 on failure.
            lEntitiesDeleted = mDao.delete(pEntities);
        } catch (SQLException pE) {
            pE.printStackTrace();
        }

        return lEntitiesDeleted;
    }
}
