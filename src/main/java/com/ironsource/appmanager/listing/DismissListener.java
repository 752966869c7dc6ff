package com.ironsource.appmanager.listing;

import com.ironsource.appmanager.oldcommons.ReadyCallbackManager;

/**
 * Told when preparation failed, and when it succeeded so pending retries can be dismissed.
 */
public interface DismissListener {
    void onError(ReadyCallbackManager.ManagerError managerError);

    void onDismiss();
}
