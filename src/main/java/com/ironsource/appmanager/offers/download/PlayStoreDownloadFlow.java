package com.ironsource.appmanager.offers.download;

import android.content.Intent;
import android.text.TextUtils;

import com.ironsource.apeapi.model.App;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.offers.OfferExtras;
import com.ironsource.appmanager.offers.database.enums.EPlayDownloadStatus;
import com.ironsource.appmanager.offers.database.managers.ORMliteDatabaseManager;
import com.ironsource.appmanager.offers.database.models.PlayDownloadDBItem;
import com.ironsource.appmanager.offers.database.repositories.PlayDownloadRepository;
import com.ironsource.appmanager.offers.execution.OfferExecutor;

/**
 * A "play" offer: the offer is stored and a launcher shortcut is dropped. Tapping the shortcut
 * opens GooglePlayAppShortcutActivity, which sends the user to the app's Play Store page.
 */
public class PlayStoreDownloadFlow extends OfferExecutor {

    public PlayStoreDownloadFlow(App.AppDetails offer) {
        super(offer);
    }

    @Override
    protected boolean isValid(App.AppDetails offer) {
        return !TextUtils.isEmpty(offer.getProductId());
    }

    @Override
    protected void doExecute(App.AppDetails offer, OfferExtras parsedExtras) {
        // The subtitle carries the offer's tracking URL, as for direct offers.
        final PlayDownloadDBItem playDownloadDBItem = new PlayDownloadDBItem(offer.getSource(), offer.getProductId(),
                parsedExtras.getFeatureName(), offer.getSubtitle(), offer.getPreselect(), offer.getName(),
                EPlayDownloadStatus.SHORTCUT_DROPPED, offer.getExtras());
        new PlayDownloadRepository(ORMliteDatabaseManager.getInstance().getHelper()).create(playDownloadDBItem);

        // The extras GooglePlayAppShortcutActivity reads.
        final Intent onInstallIntent = AppHelpers.LauncherShortcuts.createGooglePlayShortcutIntent();
        onInstallIntent.putExtra("com.ironsource.EXTRA_PACKAGE_NAME", offer.getProductId());
        onInstallIntent.putExtra("com.ironsource.EXTRA_CLICK_URL", offer.getClickUrl());
        onInstallIntent.putExtra("com.ironsource.EXTRA_DELIVERY_URL", offer.getDeliveryUrl());
        onInstallIntent.putExtra("com.ironsource.EXTRA_ICON_URL", offer.getIcon());
        onInstallIntent.putExtra("com.ironsource.EXTRA_FEATURE_NAME", parsedExtras.getFeatureName());
        onInstallIntent.putExtra("com.ironsource.EXTRA_CATALOG", offer.getSource());
        onInstallIntent.putExtra("com.ironsource.EXTRA_PRESELECTED", offer.getPreselect());
        AppHelpers.LauncherShortcuts.addShortcut(onInstallIntent, offer, parsedExtras.getFeatureName());
    }
}
