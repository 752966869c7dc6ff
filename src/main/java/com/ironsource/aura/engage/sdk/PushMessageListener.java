package com.ironsource.aura.engage.sdk;

/**
 * Implement this interface to get hooks to push lifecycle.
 */
public interface PushMessageListener {

    /**
     * Push notification was displayed by SDK.
     *
     * @param pushData The push data
     */
    void onPushDisplayed(PushMessageData pushData);

    /**
     * Push notification was suppressed by SDK.
     *
     * @param campaignData The campaign meta data.
     */
    void onPushSuppressed(CampaignData campaignData);

    /**
     * Push notification was dismissed.
     *
     * @param campaignData The campaign meta data.
     */
    void onPushDismissed(CampaignData campaignData);

    /**
     * Push notification was clicked by the user.
     *
     * @param campaignData The campaign meta data.
     */
    void onPushClicked(CampaignData campaignData);
}
