package com.b.a.a.a.a;

/**
 * Simple marker interface used for all entities that will be persisted to database.
 */
public interface Entity {
}
