/*
 * Repeatable push action that sets the stored settings last-updated time to zero. It has no
 * preconditions, nothing to release, and reports the inherited allParams as its supported
 * parameters.
 */
package com.ironsource.aura.engage.sdk;

import android.content.Context;

import java.util.List;

class ResetCounterAction extends AbstractPushMessageAction {

    ResetCounterAction(Context context, PushAction action) throws PushMessageActionException {
        super(context, action);
    }

    @Override
    void performAction() {
        EngagePreferences.getInstance(context).setSettingsLastUpdatedAt(0L);
    }

    @Override
    void checkPreconditions() throws PushMessageActionException {
    }

    @Override
    void release() {
    }

    @Override
    List<PushActionParam> getSupportedParams() {
        return allParams;
    }

    @Override
    boolean isRepeatable() {
        return true;
    }
}
