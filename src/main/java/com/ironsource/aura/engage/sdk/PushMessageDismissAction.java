/*
 * Action that closes the campaign's notification. performAction cancels the notification whose id
 * equals the campaign id, so it only matches notifications posted under that id. It has no
 * preconditions and nothing to release.
 */
package com.ironsource.aura.engage.sdk;

import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

public class PushMessageDismissAction extends AbstractPushMessageAction {

    PushMessageDismissAction(Context context, PushAction payload) throws PushMessageActionException {
        super(context, payload);
    }

    @Override
    void performAction() {
        // Dismiss rich push
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(payload.getCampaignData().getCampaignId());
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
}
