/*
 * Parses a push action string into an action type and URL-decoded parameters, and keeps them with
 * the campaign data the push arrived with. toJson serializes the whole object through Gson.
 */
package com.ironsource.aura.engage.sdk;

import com.google.gson.annotations.SerializedName;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple class that holds parsed push message action data
 */
class PushAction {
    /**
     * Gson uses these names when toJson serializes the action.
     */
    @SerializedName("action_type")
    private String actionType;
    @SerializedName("action_params")
    private Map<String, String> actionParams = new HashMap<>();
    @SerializedName("campaign_data")
    private CampaignData campaignData;

    /**
     * Text before the first "?" is the type. The rest is split on "&" into pairs, each split at
     * its first "=", so "openLink?url=a%20b&x=1" gives type "openLink" and params {url: "a b", x:
     * "1"}. Pairs without "=" are logged and skipped, a repeated key keeps its last value, and a
     * string without "?" becomes the type with no params.
     */
    PushAction(String pushActionString, CampaignData campaignData) {
        int indexOfQuestion = pushActionString.indexOf("?");
        if (indexOfQuestion != -1) {
            actionType = pushActionString.substring(0, indexOfQuestion);
            String paramsString = pushActionString.substring(indexOfQuestion + 1);
            actionParams = new HashMap<>();
            for (String param : paramsString.split("&")) {
                int indexOfEqual = param.indexOf("=");
                if (indexOfEqual != -1) {
                    String key = URLDecoder.decode(param.substring(0, indexOfEqual));
                    String value = URLDecoder.decode(param.substring(indexOfEqual + 1));
                    actionParams.put(key, value);
                } else {
                    EngageLog.error("pushActionString bad format: " + param);
                }
            }
        } else {
            actionType = pushActionString;
        }
        this.campaignData = campaignData;
    }

    String toJson() {
        return Utils.getGson().toJson(this, PushAction.class);
    }

    // region Getters

    String getActionType() {
        return actionType;
    }

    Map<String, String> getActionParams() {
        return actionParams;
    }

    CampaignData getCampaignData() {
        return campaignData;
    }

    // endregion Getters
}
