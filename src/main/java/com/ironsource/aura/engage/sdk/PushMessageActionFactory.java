package com.ironsource.aura.engage.sdk;

import android.content.Context;

class PushMessageActionFactory {

    /**
     * Maps the action type to its handler. Matching is case-sensitive. A null type throws
     * NullPointerException from the string switch; a missing action (a push or button whose JSON
     * did not parse) throws UnsupportedActionFormatException.
     */
    static AbstractPushMessageAction createAction(Context applicationContext, PushAction pushAction) throws PushMessageActionException {
        AbstractPushMessageAction action;
        if (pushAction == null) {
            throw new UnsupportedActionFormatException("Missing action");
        }
        String actionType = pushAction.getActionType();
        switch (actionType) {

            case "openLink":
                action = new PushMessageOpenLinkAction(applicationContext, pushAction);
                break;

            case "installApp":

                action = new PushMessageInstallAction(applicationContext, pushAction);

                break;

            case "launchApp":

                action = new PushMessageLaunchAction(applicationContext, pushAction);

                break;

            case "refreshSettings":

                action = new ResetCounterAction(applicationContext, pushAction);

                break;

            case "dismiss":
                action = new PushMessageDismissAction(applicationContext, pushAction);
                break;

            default:
                // Any other type throws instead of returning null, so callers always get a handler
                // or an exception.
                throw new UnsupportedActionFormatException("Unsupported actionType " + actionType);
        }

        return action;
    }
}
