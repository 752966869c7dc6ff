package com.ironsource.appmanager.offers.database.dao.contract;

/**
 * Simple marker interface used for all entities that will be persisted to database.
 */
public interface Entity {
}
