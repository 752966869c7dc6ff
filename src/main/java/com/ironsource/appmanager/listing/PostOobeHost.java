package com.ironsource.appmanager.listing;

import com.ironsource.appmanager.postoobe.ProductFeedEngagementState;

/**
 * An activity that holds the post-OOBE feed state for the screens it hosts.
 */
public interface PostOobeHost {
    ProductFeedEngagementState getPostOobe();

    void setPostOobe(ProductFeedEngagementState state);
}
