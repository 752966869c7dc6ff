/*
 * Holds one notification button parsed from its JSON string: a deep link bound to the campaign, a
 * title and an icon. The action is not parsed here; the owning message attaches it later through
 * setAction when it resolves its actions.
 */
package com.ironsource.aura.engage.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data of a single push notification button.
 */
public class PushMessageButtonData {

    private PushAction deepLink;
    private String title;
    private String actionIcon;
    private AbstractPushMessageAction action;

    PushMessageButtonData() {
    }

    /**
     * Reads deeplink, action_icon and title in that order with getString, which throws on a
     * missing key. The error is logged and the partly filled object is returned: a missing
     * action_icon leaves deepLink set but icon and title null. Never returns null.
     */
    static PushMessageButtonData fromJson(String pushData, CampaignData campaignData) {
        PushMessageButtonData pushButtonData = new PushMessageButtonData();
        try {
            JSONObject jsonObj = new JSONObject(pushData);
            pushButtonData.deepLink = new PushAction(jsonObj.getString("deeplink"), campaignData);
            pushButtonData.actionIcon = jsonObj.getString("action_icon");
            pushButtonData.title = jsonObj.getString("title");
        } catch (JSONException e) {
            EngageLog.error(e.toString());
        }
        return pushButtonData;
    }

    void setAction(AbstractPushMessageAction action) {
        this.action = action;
    }

    PushAction getDeepLink() {
        return deepLink;
    }

    public AbstractPushMessageAction getAction() {
        return action;
    }

    public String getActionIcon() {
        return actionIcon;
    }

    public String getTitle() {
        return title;
    }
}
