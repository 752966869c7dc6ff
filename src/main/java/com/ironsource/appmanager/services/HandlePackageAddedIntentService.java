/*
 * Reacts to a newly added package by checking whether it matches a stored play offer. For a match,
 * it reports an install success conversion and removes the launcher shortcut by the offer's app
 * name. It then stores INSTALL_SUCCESS or FAILED, depending on how long ago the offer was clicked.
 * A package with no stored play item is only logged.
 */
package com.ironsource.appmanager.services;

import static com.ironsource.appmanager.logging.Logger.debug;
import static com.ironsource.appmanager.logging.Logger.info;
import static com.ironsource.appmanager.logging.Logger.logCall;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.offers.database.enums.EPlayDownloadStatus;
import com.ironsource.appmanager.offers.database.managers.ORMliteDatabaseManager;
import com.ironsource.appmanager.offers.database.models.PlayDownloadDBItem;
import com.ironsource.appmanager.offers.database.repositories.PlayDownloadRepository;

/**
 * Handles an added package: if it belongs to a 'play' offer, reports the install, removes the
 * offer's launcher shortcut and updates the install status in the database.
 */
public class HandlePackageAddedIntentService extends IntentService {

  private static final String EXTRA_PACKAGE = "com.ironsource.EXTRA_PACKAGE";

  public HandlePackageAddedIntentService() {
    super(HandlePackageAddedIntentService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    logCall();
    String appPackage = intent.getStringExtra(EXTRA_PACKAGE);

    PlayDownloadRepository repository = new PlayDownloadRepository(ORMliteDatabaseManager.getInstance().getHelper());
    // Play items are looked up by package name; a null result means the package is not a play
    // offer.
    PlayDownloadDBItem item = repository.get(appPackage);
    boolean isPlayOffer = item != null;

    if (isPlayOffer) {
      AnalyticsTracker.getInstance().reportConversion("install - success", appPackage, item.getFeatureName(),
              "play", item.getCatalog(), item.isPreselected(), item.getCustomDimensionsBundle());

      // The shortcut is removed by the stored app name, not by the package name.
      AppHelpers.LauncherShortcuts.removeShortcut(item.getAppName());

      markInstallStatus(repository, item);
    } else {
      // not a play offer
      info(appPackage + " does not exist in the PlayDownloadRepository DB. not a 'play' offer install");
    }
  }

    private void markInstallStatus(PlayDownloadRepository repository, PlayDownloadDBItem item) {
        debug("appPackage: " + item.getPackageName());

        // 1000 * 60 * 30 is 1,800,000 ms. Example: an offer clicked at 10:00 and installed at
        // 10:20 gives 1,200,000 < 1,800,000, so INSTALL_SUCCESS. Installed at 10:45 it gives
        // 2,700,000, so FAILED, even though the install conversion above was already reported.
        boolean isWithinLastHalfHour = (System.currentTimeMillis() - item.getClickTime()) < 1000 * 60 * 30;

        if (isWithinLastHalfHour) {
            item.setDownloadStatus(EPlayDownloadStatus.INSTALL_SUCCESS);
        } else {
            item.setDownloadStatus(EPlayDownloadStatus.FAILED);
        }

        repository.update(item);
    }

  /**
   * Queues handling of the given package name under EXTRA_PACKAGE.
   */
  public static void start(Context context, String packageName) {
    Intent intent = new Intent(context, HandlePackageAddedIntentService.class);
    intent.putExtra(EXTRA_PACKAGE, packageName);
    context.startService(intent);
  }
}
