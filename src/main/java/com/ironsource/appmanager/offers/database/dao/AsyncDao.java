package com.ironsource.appmanager.offers.database.dao;

import android.os.AsyncTask;

import com.ironsource.appmanager.offers.database.dao.contract.AsyncDaoContract;
import com.ironsource.appmanager.offers.database.dao.contract.Entity;
import com.ironsource.apeapi.internal.util.CommonUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.List;

/**
 * This class defines the required async entity persistence operations.
 */
public abstract class AsyncDao<T extends Entity, K> extends BaseDao<T, K> implements
        AsyncDaoContract<T, K> {

    /**
     * Create entity Dao. This is then used for all persistence operations.
     *
     * @param pHelper the OrmLiteSqliteOpenHelper
     */
    public AsyncDao(OrmLiteSqliteOpenHelper pHelper) {

        super(pHelper);
    }

    //region Async operations

    /**
     * Creates the entity in the background and passes the result to the callback.
     */
    public AsyncTask<Void, Void, Integer> createAsync(final T pEntity,
                                                      final Callback<Integer> pCallback) {

        // The count comes from BaseDao.create, which yields 0 when the insert fails, so the
        // callback cannot tell a failure from nothing created.
        final AsyncTask<Void, Void, Integer> task =
                new AsyncCallbackTask<Integer>(pCallback) {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    protected Integer doInBackground(Void... pParams) {

                        return create(pEntity);
                    }
                };

        CommonUtils.executeTask(task);

        // If the caller cancels the returned task, onPostExecute is skipped and the callback never
        // runs.
        return task;
    }

    /**
     * Loads the entity with the given id in the background; a null id completes at once with null.
     */
    public AsyncTask<Void, Void, T> getAsync(final K pId, final Callback<T> pCallback) {

        // Stays null when pId is null, so callers must expect a null task.
        AsyncTask<Void, Void, T> task = null;

        if (pId == null) {
            // Runs synchronously on the calling thread, unlike the other paths, and needs a
            // non-null callback here, since only AsyncCallbackTask tolerates a null one.
            pCallback.onComplete(null);
        } else {
            task =
                    new AsyncCallbackTask<T>(pCallback) {

                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        protected T doInBackground(Void... pParams) {

                            // Qualified because AsyncTask declares its own get methods, which
                            // would otherwise hide the DAO's get inside this class.
                            return AsyncDao.this.get(pId);
                        }
                    };

            CommonUtils.executeTask(task);
        }

        return task;
    }

    /**
     * Updates the entity in the background and passes the result to the callback.
     */
    public AsyncTask<Void, Void, Integer> updateAsync(final T pEntity,
                                                      final Callback<Integer> pCallback) {

        final AsyncTask<Void, Void, Integer> task =
                new AsyncCallbackTask<Integer>(pCallback) {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    protected Integer doInBackground(Void... pParams) {

                        // As with create, 0 covers both a failed update and no matching row.
                        return update(pEntity);
                    }
                };

        CommonUtils.executeTask(task);

        return task;
    }

    /**
     * Deletes the entity in the background and passes the result to the callback.
     */
    public AsyncTask<Void, Void, Integer> deleteAsync(final T pEntity,
                                                      final Callback<Integer> pCallback) {

        final AsyncTask<Void, Void, Integer> task =
                new AsyncCallbackTask<Integer>(pCallback) {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    protected Integer doInBackground(Void... pParams) {

                        return delete(pEntity);
                    }
                };

        CommonUtils.executeTask(task);

        return task;
    }

    /**
     * Loads all entities in the background and passes them to the callback.
     */
    public AsyncTask<Void, Void, List<T>> getAllAsync(final Callback<List<T>> pCallback) {

        final AsyncTask<Void, Void, List<T>> task =
                new AsyncCallbackTask<List<T>>(pCallback) {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    protected List<T> doInBackground(Void... pParams) {

                        // Passes null, not an empty list, to the callback when the query fails.
                        return getAll();
                    }
                };

        CommonUtils.executeTask(task);

        return task;
    }

    /**
     * Deletes the given entities in the background and passes the result to the callback.
     */
    public AsyncTask<Void, Void, Integer> deleteAsync(final List<T> pEntities,
                                                      final Callback<Integer> pCallback) {

        final AsyncTask<Void, Void, Integer> task =
                new AsyncCallbackTask<Integer>(pCallback) {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    protected Integer doInBackground(Void... pParams) {

                        // Deletes the whole list in one DAO call; 0 also stands for a failed
                        // delete.
                        return delete(pEntities);
                    }
                };

        CommonUtils.executeTask(task);

        return task;
    }
    //endregion

    /**
     * The AsyncCallbackTask handles the execution of background database operation and handling of
     * a result using the supplied callback.
     *
     * @param <V> The result type
     */
    protected abstract class AsyncCallbackTask<V> extends AsyncTask<Void, Void, V> {

        //region Class Variables

        /** The callback to be passed result of background database operation. */
        private Callback<V> mCallback;
        //endregion

        /**
         * Create instance of AsyncCallbackTask using the supplied callback.
         *
         * @param pCallback the callback
         */
        public AsyncCallbackTask(Callback<V> pCallback) {

            // Inner, non-static class, so each task keeps a reference to its AsyncDao until it
            // finishes.
            mCallback = pCallback;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(V result) {

            // onPostExecute runs on the main thread, so the callback may touch the UI; a null
            // callback discards the result.
            if (mCallback != null) {
                mCallback.onComplete(result);
            }
        }
    }
}
