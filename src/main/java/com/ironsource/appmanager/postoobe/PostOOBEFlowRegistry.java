package com.ironsource.appmanager.postoobe;

import com.ironsource.appmanager.app.AppHelpers;

/**
 * Provides a static access point to a cached {@linkplain PostOOBEFlow} instance.
 */
public abstract class PostOOBEFlowRegistry {
    /**
     * Created on first access and kept for the rest of the process.
     */
    private static PostOOBEFlow instance;

    /**
     * The class holds only static state, so no instance is created.
     */
    private PostOOBEFlowRegistry() {
    }

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized PostOOBEFlow getInstance() {
        if (instance == null) {
            instance = AppHelpers.HelperFactory.createPostOobeFlowHelper();
        }
        return instance;
    }

}
