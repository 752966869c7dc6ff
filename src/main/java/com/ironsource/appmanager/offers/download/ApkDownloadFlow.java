package com.ironsource.appmanager.offers.download;

import android.text.TextUtils;

import com.ironsource.apeapi.model.App;
import com.ironsource.appmanager.offers.APKOfferQueueManagerIntentService;
import com.ironsource.appmanager.offers.OfferExtras;
import com.ironsource.appmanager.offers.execution.OfferExecutor;

/**
 * An "apk" offer: the APK is downloaded from the offer's delivery URL through the download queue
 * and then installed.
 */
public class ApkDownloadFlow extends OfferExecutor {

    public ApkDownloadFlow(App.AppDetails offer) {
        super(offer);
    }

    @Override
    protected boolean isValid(App.AppDetails offer) {
        return !TextUtils.isEmpty(offer.getProductId()) && !TextUtils.isEmpty(offer.getDeliveryUrl());
    }

    @Override
    protected void doExecute(App.AppDetails offer, OfferExtras parsedExtras) {
        APKOfferQueueManagerIntentService.startAddDownload(offer, parsedExtras);
    }
}
