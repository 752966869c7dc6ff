/*
 * Holder of the campaign, experiment and variant ids, with Gson names matching the fields. Only
 * getters are exposed. When a CampaignData is passed to reportEvent, all three ids are copied onto
 * the event.
 */
package com.ironsource.aura.engage.sdk;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CampaignData implements Serializable {

    /**
     * -1 is only the initializer value; the single constructor sets all three ids.
     */
    @SerializedName("campaignId")
    private int campaignId = -1;

    @SerializedName("experimentId")
    private int experimentId = -1;

    @SerializedName("variantId")
    private int variantId = -1;

    public CampaignData(int campaignId, int experimentId, int variantId) {
        this.campaignId = campaignId;
        this.experimentId = experimentId;
        this.variantId = variantId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public int getExperimentId() {
        return experimentId;
    }

    public int getVariantId() {
        return variantId;
    }
}
