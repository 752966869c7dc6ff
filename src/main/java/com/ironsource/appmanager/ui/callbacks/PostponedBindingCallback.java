package com.ironsource.appmanager.ui.callbacks;

/**
 * A screen that counts as a post-OOBE impression and keeps the setup notification away while shown.
 */
public interface PostponedBindingCallback {
    boolean isPostponedBindingEnabled();
}
