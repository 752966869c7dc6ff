package com.ironsource.appmanager.offers.database.dao.contract;

/**
 * Contract for async entity persistence, providing the completion callback type.
 *
 */
public interface AsyncDaoContract<T extends Entity, K> {

    /**
     * Receives the result of an async operation; lookups may pass null.
     */
    interface Callback<G> {

        void onComplete(G result);
    }
}
