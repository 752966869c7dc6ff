package com.ironsource.appmanager.offers;

import java.io.Serializable;

/**
 * Options given to every offer executor of one run. Travels as a Serializable intent extra and as
 * JSON (Gson), so it keeps plain fields and a no-arg constructor.
 */
public class OfferExtras implements Serializable {

    private boolean autoInstall;
    private String featureName;

    public OfferExtras() {
    }

    /**
     * Install without asking the user; the download then runs silently.
     */
    public OfferExtras setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
        return this;
    }

    public OfferExtras setFeatureName(String featureName) {
        this.featureName = featureName;
        return this;
    }

    public boolean getAutoInstall() {
        return autoInstall;
    }

    public String getFeatureName() {
        return featureName;
    }
}
