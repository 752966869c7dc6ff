/*
 * Operations PostOobeActivity calls on its flow; handleBackPress and advance return false when the
 * activity must fall back to its own behaviour.
 */
package com.ironsource.appmanager.ui.activities.base;

import android.content.Intent;
import android.os.Bundle;

public interface FlowCallbacks {
    void start(Bundle savedState, String flowType);

    boolean handleBackPress();

    void saveState(Bundle outState);

    boolean advance();

    void handleIntent(Intent intent);
}
