package com.ironsource.aura.engage.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK remembers of one campaign: how many of its notifications were shown and when the
 * last one was (epoch millis). Stored as JSON in the preferences' campaigns map.
 */
class CampaignState {

    private int campaignId;
    private int displayCount;
    private long lastDisplayedAt;

    CampaignState(int campaignId, int displayCount, long lastDisplayedAt) {
        this.campaignId = campaignId;
        this.displayCount = displayCount;
        this.lastDisplayedAt = lastDisplayedAt;
    }

    int getCampaignId() {
        return campaignId;
    }

    int getDisplayCount() {
        return displayCount;
    }

    long getLastDisplayedAt() {
        return lastDisplayedAt;
    }

    String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("campaign_id", campaignId);
            json.put("display_count", displayCount);
            json.put("last_displayed_at", lastDisplayedAt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Missing keys read as 0.
     */
    static CampaignState fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return new CampaignState(jsonObject.optInt("campaign_id"), jsonObject.optInt("display_count"),
                    jsonObject.optLong("last_displayed_at"));
        } catch (JSONException e) {
            EngageLog.error(e.toString());
            return null;
        }
    }
}
