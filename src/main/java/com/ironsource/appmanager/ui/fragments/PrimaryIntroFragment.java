/*
 * Primary intro step of the post-OOBE flow, identified by its key, which always allows finishing
 * when asked.
 */
package com.ironsource.appmanager.ui.fragments;

import com.ironsource.appmanager.ui.fragments.base.PostOobeFragment;

public class PrimaryIntroFragment extends PostOobeFragment {

    public static PrimaryIntroFragment newInstance() {
        return new PrimaryIntroFragment();
    }

    @Override
    public String getKey() {
        return "primary OOBE intro";
    }

    @Override
    public boolean isFinishable() {
        return true;
    }
}
