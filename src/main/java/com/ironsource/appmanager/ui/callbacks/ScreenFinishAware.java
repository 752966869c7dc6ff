package com.ironsource.appmanager.ui.callbacks;

/**
 * A screen that handles Back itself.
 */
public interface ScreenFinishAware {
    /**
     * Returns true when the screen handled the back press.
     */
    boolean isFinishable();
}
