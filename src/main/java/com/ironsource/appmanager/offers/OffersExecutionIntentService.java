/*
 * Carries a batch of offers to a background IntentService and runs an executor for each one.
 * startExecution builds each App into its details and stores the list in a SharedPreferenceStore
 * file under a fresh key. Only that key, plus the options serialized as JSON by Gson, goes into
 * the intent. onHandleIntent reads the list back, deletes the stored entry, rebuilds the options,
 * and runs an ApkDownloadFlow or PlayStoreDownloadFlow for each item according to its asset type.
 */
package com.ironsource.appmanager.offers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ironsource.apeapi.model.App;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.offers.download.ApkDownloadFlow;
import com.ironsource.appmanager.offers.download.PlayStoreDownloadFlow;
import com.ironsource.appmanager.offers.execution.OfferExecutor;
import com.ironsource.appmanager.preferences.SharedPreferenceStore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An {@link IntentService} subclass for handling building and executing {@link com.ironsource.appmanager.offers.execution.OfferExecutor}.
 */
public class OffersExecutionIntentService extends IntentService {
    public OffersExecutionIntentService() {
        super(OffersExecutionIntentService.class.getSimpleName());
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.logCall();
        if (intent == null) {
            Logger.warning("called onHandleIntent() with a null intent");
            Logger.logException(new IllegalArgumentException("called onHandleIntent() with a null intent"));
            return;
        }

        // This extra name and the store file name must match, character for character, the ones
        // that putLeanAppDataList and startExecution write. Otherwise the key and the list cannot
        // be found.
        final String dataListStorageKey = intent.getStringExtra("com.ironsrouce.appmananger.EXTRA_LEAN_APP_DATA_LIST_PREF_KEY");

        final SharedPreferenceStore sharedPreferenceStore = new SharedPreferenceStore(
                MainApplication.getContext(),
                "com.ironsrouce.appmananger.EXTRA_LEAN_APP_DATA_SHARED_PREF_FILENAME");

        // The anonymous TypeToken subclass keeps the ArrayList<App.AppDetails> type argument at
        // runtime, which a plain class literal loses to erasure.
        Type leanAppDataListType = new TypeToken<ArrayList<App.AppDetails>>() {
        }.getType();
        final List<App.AppDetails> leanAppDataList = (List<App.AppDetails>) sharedPreferenceStore.getObject(dataListStorageKey, leanAppDataListType);
        // The entry is deleted right after reading, so each stored batch is run only once and
        // entries do not pile up in the file.
        sharedPreferenceStore.remove(dataListStorageKey);

        final String executorOptionsJson = intent.getStringExtra("com.ironsrouce.appmananger.EXTRA_OFFERS_EXECUTOR_OPTIONS_JSON");
        // The same options object is passed to every executor in the batch.
        final OfferExtras offerExtras = new Gson().fromJson(executorOptionsJson, OfferExtras.class);
        for (App.AppDetails leanAppData : leanAppDataList) {
            final OfferExecutor offerExecutor = createOfferForLeanApp(leanAppData);
            if (offerExecutor != null) {
                offerExecutor.execute(offerExtras);
            }
        }
    }

    /**
     * Picks the flow by exact asset type, "apk" or "play". Any other value returns null, and the
     * caller skips that item. A null asset type throws, since equals is called on it.
     */
    private OfferExecutor createOfferForLeanApp(App.AppDetails leanAppData) {
        Logger.logCall();

        OfferExecutor offerExecutor = null;

        if (leanAppData.getAssetType().equals("apk")) {
            offerExecutor = new ApkDownloadFlow(leanAppData);
        } else if (leanAppData.getAssetType().equals("play")) {
            offerExecutor = new PlayStoreDownloadFlow(leanAppData);
        }

        return offerExecutor;
    }

    /**
     * Starts this service to build and execute an {@link com.ironsource.appmanager.offers.execution.OfferExecutor} for each app.
     *
     * @param leanAppDataList list of lean app data to build offers from
     * @param offerExtras     options passed to each offer executor
     */
    public static void startExecution(List<App> leanAppDataList, OfferExtras offerExtras) {
        Logger.logCall();

        final Context context = MainApplication.getContext();
        final Intent executionIntent = new Intent(context, OffersExecutionIntentService.class);
        putLeanAppDataList(context, executionIntent, leanAppDataList);
        executionIntent.putExtra("com.ironsrouce.appmananger.EXTRA_OFFERS_EXECUTOR_OPTIONS_JSON", new Gson().toJson(offerExtras));
        context.startService(executionIntent);
    }

    /**
     * Builds each App into its details and stores the list under a key made from the decimal
     * string of System.currentTimeMillis() and a random UUID. Only that key goes into the intent.
     */
    public static void putLeanAppDataList(Context context, Intent intent, List<App> leanAppDataList) {

        final List<App.AppDetails> appDetailsList = new ArrayList<>();
        for (App app : leanAppDataList) {
            appDetailsList.add(app.build());
        }

        // The random UUID keeps keys distinct even when two batches are stored in the same
        // millisecond, so one batch cannot overwrite another.
        final String dataListStorageKey = String.valueOf(System.currentTimeMillis()) + "_" + UUID.randomUUID().toString();

        final SharedPreferenceStore sharedPreferenceStore = new SharedPreferenceStore(
                context,
                "com.ironsrouce.appmananger.EXTRA_LEAN_APP_DATA_SHARED_PREF_FILENAME");
        sharedPreferenceStore.putObject(dataListStorageKey, appDetailsList, true);

        intent.putExtra("com.ironsrouce.appmananger.EXTRA_LEAN_APP_DATA_LIST_PREF_KEY", dataListStorageKey);
    }
}
