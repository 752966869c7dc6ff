/*
 * Contract for checking a feeds config. It returns whether the config passed, together with a
 * message that may be null. The interface extends Serializable, so implementations are
 * serializable types.
 */
package com.ironsource.apeapi.api;

import com.ironsource.apeapi.model.ProductFeed;

import java.io.Serializable;

/**
 * Validates a feeds config.
 */
public interface FeedsValidator extends Serializable {
    FeedsValidationResult validate(ProductFeed configObject);

    /**
     * Result of the validation process.
     */
    public static class FeedsValidationResult {
        /**
         * Both values are fixed at construction, so a result cannot change after a validator
         * returns it.
         */
        private final boolean valid;
        private final String message;

        public FeedsValidationResult(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }

        public boolean isValid() {
            return valid;
        }

        public String getMessage() {
            return message;
        }
    }
}
