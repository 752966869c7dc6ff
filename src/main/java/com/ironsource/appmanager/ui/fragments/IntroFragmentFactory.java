/*
 * Maps a funnel flow type string, "primary", "app drawer" or "secondary", to its intro fragment.
 * Any other value is logged as an exception and yields null; a null argument makes the String
 * switch throw NullPointerException.
 */
package com.ironsource.appmanager.ui.fragments;

import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.ui.fragments.base.BaseIntroFragment;

public class IntroFragmentFactory {

    public static BaseIntroFragment createFragment(String funnelFlowType) {

        switch (funnelFlowType) {
            case "primary":
                return PrimaryIntroFragment.newInstance();
            case "app drawer":
                return AppDrawerOobeFragment.newInstance();
            case "secondary":
                return SecondaryIntroFragment.newInstance();
            default:
                IllegalArgumentException iae = new IllegalArgumentException(
                        "received invalid FunnelFlowType: " + funnelFlowType);
                Logger.logException(iae);
                return null;
        }
    }
}
