/*
 * Marks a feeds config invalid only when its feed list is empty. A valid result carries a null
 * message, while an invalid one carries "feeds list is empty".
 */
package com.ironsource.apeapi.api;

import com.ironsource.apeapi.model.ProductFeed;

public class DefaultFeedsValidator implements FeedsValidator
{
    @Override
    public FeedsValidationResult validate(ProductFeed configObject)
    {
        boolean valid = true;
        String reason = null;

        if (configObject.getFeeds().isEmpty()) {
            valid = false;
            reason = "feeds list is empty";
        }

        return new FeedsValidationResult(valid, reason);
    }
}
