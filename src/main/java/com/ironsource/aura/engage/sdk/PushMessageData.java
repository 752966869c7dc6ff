/*
 * Parsed push campaign message: fromJson fills text, flags, campaign ids, a main deep link and the
 * buttons from the server JSON. Before use, prepare turns image names into full URLs and builds an
 * action for the main deep link and for each button through PushMessageActionFactory.
 * validateActions then checks every action's preconditions, and onActionFinished releases them
 * all. Both dereference the resolved actions, so they require prepare to have succeeded first.
 */
package com.ironsource.aura.engage.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageData {
    private List<PushMessageButtonData> pushButtons = new ArrayList<>();
    private String userData;
    private CampaignData campaignData;
    private int minTimeBetweenNotifications;
    private AbstractPushMessageAction action;
    private PushAction deepLink;
    private String summary;
    private String imageUrl;
    private String iconUrl;
    private String sound;
    private String message;
    private String titleText;
    private boolean sticky;
    private boolean optOutEnabled;
    private boolean silent;
    /**
     * Guard for prepare, set by prepareImageUrls; once set, a later prepare call neither rebuilds
     * URLs nor recreates actions.
     */
    private boolean imagesPrepared;

    PushMessageData() {
    }

    /**
     * Synchronized so concurrent callers do not both run the one-time preparation and prefix the
     * URLs twice.
     */
    synchronized void prepare(Context context) throws PushMessageActionException {
        if (!imagesPrepared) {
            prepareImageUrls(context);
            resolveActions(context);
        }
    }

    // Build full URLs for images based on the base URL from the server settings
    void prepareImageUrls(Context context) {
        ServerSettings settings = EngagePreferences.getInstance(context).getSettings();
        // Empty fields stay empty, which covers keys missing from the JSON, since optString
        // returns an empty string. For example, an image name a b becomes the base URL plus
        // a+b.png.
        if (!TextUtils.isEmpty(imageUrl)) {
            imageUrl = settings.getBgIamUrl() + URLEncoder.encode(imageUrl) + ".png";
        }
        if (!TextUtils.isEmpty(iconUrl)) {
            iconUrl = settings.getBgIamUrl() + URLEncoder.encode(iconUrl) + ".png";
        }
        imagesPrepared = true;
    }

    /**
     * Replaces the main action and each button's action with fresh instances; a factory exception
     * stops the loop and leaves later buttons without an action.
     */
    void resolveActions(Context context) throws PushMessageActionException {
        action = PushMessageActionFactory.createAction(context, deepLink);

        for (PushMessageButtonData button : pushButtons) {
            button.setAction(PushMessageActionFactory.createAction(context, (button.getDeepLink())));
        }
    }

    void validateActions() throws PushMessageActionException {
        action.checkPreconditions();
        for (PushMessageButtonData button : pushButtons) {
            button.getAction().checkPreconditions();
        }
    }

    void onActionFinished() {
        action.release();

        for (PushMessageButtonData button : pushButtons) {
            button.getAction().release();
        }
    }

    /**
     * Never returns null: on a JSONException the error is logged and the fields parsed so far are
     * kept. Missing ids default to -1 and min_time_between_comm to 0. The push value is itself a
     * JSON string, so a missing push key makes new JSONObject("") throw, leaving only campaign
     * data, interval and user data set. buttons is read with getJSONArray and is required. Each
     * element is passed as a string to PushMessageButtonData.fromJson with this message's campaign
     * data.
     */
    static PushMessageData fromJson(String content) {
        PushMessageData pushData = new PushMessageData();
        try {
            JSONObject jsonObj = new JSONObject(content);
            int campaignId = jsonObj.optInt("campaign_id", -1);
            int experimentId = jsonObj.optInt("experiment_id", -1);
            int variantId = jsonObj.optInt("variant_id", -1);
            pushData.campaignData = new CampaignData(campaignId, experimentId, variantId);
            pushData.minTimeBetweenNotifications = jsonObj.optInt("min_time_between_comm");
            pushData.userData = jsonObj.optString("user_data");

            JSONObject pushJson = new JSONObject(jsonObj.optString("push"));

            // The list is replaced before filling, so a failure partway through the array keeps
            // the buttons already parsed.
            pushData.pushButtons = new ArrayList<>();
            JSONArray buttonsStr = pushJson.getJSONArray("buttons");
            for (int i = 0; i < buttonsStr.length(); i++) {
                pushData.pushButtons.add(PushMessageButtonData
                        .fromJson(buttonsStr.getString(i), pushData.getCampaignData()));
            }
            pushData.deepLink = new PushAction(pushJson.optString("deep_link"), pushData.campaignData);
            pushData.summary = pushJson.optString("summary");
            pushData.imageUrl = pushJson.optString("image_url");
            pushData.iconUrl = pushJson.optString("image_icon_url");
            pushData.sound = pushJson.optString("sound");
            pushData.message = pushJson.optString("message");
            pushData.titleText = pushJson.optString("title");
            pushData.sticky = pushJson.optBoolean("sticky");
            pushData.optOutEnabled = pushJson.optBoolean("opt_out");
            pushData.silent = pushJson.optBoolean("silent");
        } catch (JSONException e) {
            EngageLog.error(e.toString());
        }

        return pushData;
    }

    public int getMinTimeBetweenNotifications() {
        return minTimeBetweenNotifications;
    }

    public CampaignData getCampaignData() {
        return campaignData;
    }

    public List<PushMessageButtonData> getPushButtons() {
        return pushButtons;
    }

    public AbstractPushMessageAction getAction() {
        return action;
    }

    PushAction getDeepLink() {
        return deepLink;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    String getSound() {
        return sound;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return titleText;
    }

    /**
     * Get notification summary.
     */
    public String getSummary() {
        return summary;
    }

    /**
     * Get notification icon URL.
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Whether the push message is marked as sticky.
     */
    public boolean isSticky() {
        return sticky;
    }

    /**
     * Whether opt-out is enabled for this push message.
     */
    public boolean isOptOutEnabled() {
        return optOutEnabled;
    }

    /**
     * Whether the push message is marked as silent.
     */
    boolean isSilent() {
        return silent;
    }
}
