package com.ironsource.appmanager.app.promotion;

import android.content.Intent;

/**
 * One entry of the feed property "appPromotionsArray" (a JSON array read with Gson). The intent
 * that launches the promoted app is resolved on the device, so it is not part of the JSON.
 */
public class PromotionItem {
    String title;
    String description;
    String imageUrl;
    String actionButtonLabel;
    String deepLinkUri;
    String packageName;
    transient Intent actionIntent;
}
