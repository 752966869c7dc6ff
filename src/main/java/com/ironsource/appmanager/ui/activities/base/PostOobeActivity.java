/*
 * Host activity for a post-OOBE screen flow. It creates the flow through the subclass and decides
 * on first creation whether to show it, carrying that decision across recreation in the saved
 * state. It forwards back presses, state saving and completion callbacks to the flow. It also
 * holds the ProductFeedEngagementState that the flow reads and writes through PostOobeHost.
 */
package com.ironsource.appmanager.ui.activities.base;

import android.os.Bundle;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.listing.PostOobeHost;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.postoobe.ProductFeedEngagementState;
import com.ironsource.appmanager.ui.callbacks.CompletionCallback;
import com.ironsource.appmanager.utils.ScreenOrientation;

public abstract class PostOobeActivity extends BaseActivity implements PostOobeHost, CompletionCallback
{
    protected boolean showAllowed;
    protected FlowCallbacks flow;
    private ProductFeedEngagementState productFeed;

    protected abstract FlowCallbacks createFlow(Bundle savedState);

    protected abstract boolean shouldShowOnCreate();

    protected abstract String getFlowType();

    @Override
    public ProductFeedEngagementState getPostOobe() {
        return productFeed;
    }

    @Override
    public void setPostOobe(ProductFeedEngagementState productFeedEngagementState) {
        productFeed = productFeedEngagementState;
    }

    @Override
    public boolean readPostponedBindingExtra() {
        // Called from BaseActivity.onCreate before this class's onCreate body runs; only the
        // "secondary" flow type, compared ignoring case, enables binding.
        return getFlowType().equalsIgnoreCase("secondary");
    }

    @Override
    public void onBackPressed() {
        boolean isConsumed = flow.handleBackPress();
        if (!isConsumed) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_oobe);

        Logger.logCall();

        // The flow is created even when showing is not allowed, because onSaveInstanceState calls
        // flow.saveState in every case.
        flow = createFlow(savedInstanceState);
        boolean isFirstRun = savedInstanceState == null;
        if (isFirstRun) {
            showAllowed = shouldShowOnCreate();
        } else {
            showAllowed = savedInstanceState.getBoolean("com.ironsource.STATE_IS_SHOW_ACTIVITY_ALLOWED");
        }
        // When showing is not allowed, the flow is never started and the screen stays on the bare
        // layout.
        if (showAllowed) {
            ScreenOrientation.lockPortraitIfPhone(this);
            String flowType = getFlowType();
            flow.start(savedInstanceState, flowType);
        }
    }

    @Override
    protected void onDestroy() {
        Logger.logCall();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.logCall();
        outState.putBoolean("com.ironsource.STATE_IS_SHOW_ACTIVITY_ALLOWED", showAllowed);
        flow.saveState(outState);
    }

    @Override
    public void onComplete() {
        // A false result means the flow reached its finish step, so the activity closes with a
        // fade.
        boolean isFlowProceeds = flow.advance();
        if (!isFlowProceeds) {
            finishWithAnimation();
        }
    }

    protected void finishWithAnimation() {
        finishWithTransition();
    }

    private void finishWithTransition() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
