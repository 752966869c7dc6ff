/*
 * Runs an offer in fixed steps: execute rejects a null offer, logs the offer, and asks the
 * subclass's isValid. A valid offer goes to doExecute. An invalid one is not executed and is
 * reported to analytics as a "dropped invalid offer" conversion.
 */
package com.ironsource.appmanager.offers.execution;

import com.ironsource.apeapi.model.App;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.offers.OfferExtras;

public abstract class OfferExecutor {
    private App.AppDetails offer;

    public OfferExecutor(App.AppDetails offer) {
        this.offer = offer;
    }

    public void execute(OfferExtras offerExtras) {
        // A null offer is only logged; there are no fields to report to analytics.
        if (offer == null) {
            Logger.error("got null data");
            return;
        }

        Logger.debug("executing offer: " + offer.getName() + " (" + offer.getProductId() + "). " +
                        "catalog:" +
                        offer.getSource() + ", installType:" + offer.getAssetType());

        if (isValid(offer)) {
            doExecute(offer, offerExtras);
        } else {
            Logger.error("got invalid data");
            // offerExtras must be non-null on this path, because getFeatureName is called on it.
            AnalyticsTracker.getInstance().reportConversion(
                    "dropped invalid offer",
                    offer.getProductId(),
                    offerExtras.getFeatureName(),
                    offer.getAssetType(),
                    offer.getSource(),
                    offer.getPreselect(),
                    offer.getExtras()
            );
        }
    }

    /**
     * Subclasses define what makes an offer valid; a false result sends it to the analytics report
     * instead of doExecute.
     */
    protected abstract boolean isValid(App.AppDetails offer);

    /**
     * all distinct cases for offer execution are handled here.
     */
    protected abstract void doExecute(App.AppDetails offer, OfferExtras parsedExtras);


}
