/*
 * Handles the removal of a package by looking it up first among direct APK offers and, only when
 * none is found there, among play offers. A matching item whose stored status is INSTALL_SUCCESS
 * or LAUNCHED gets an uninstall conversion, and its status is set to UNINSTALL. Items with any
 * other status are only logged. For direct offers, an uninstall shortcut is sent whatever the
 * status.
 */
package com.ironsource.appmanager.services;

import static com.ironsource.appmanager.logging.Logger.info;
import static com.ironsource.appmanager.logging.Logger.logCall;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.offers.database.enums.EDirectDownloadStatus;
import com.ironsource.appmanager.offers.database.enums.EPlayDownloadStatus;
import com.ironsource.appmanager.offers.database.managers.ORMliteDatabaseManager;
import com.ironsource.appmanager.offers.database.models.DirectDownloadDBItem;
import com.ironsource.appmanager.offers.database.models.PlayDownloadDBItem;
import com.ironsource.appmanager.offers.database.repositories.DirectDownloadRepository;
import com.ironsource.appmanager.offers.database.repositories.PlayDownloadRepository;

/**
 * reports user uninstall event
 * handle both direct and play offers cases
 */
public class HandlePackageFullyRemovedIntentService extends IntentService {

  /**
   * Same key string as in HandlePackageAddedIntentService, but each class writes and reads its own
   * extra through its own start method.
   */
  private static final String EXTRA_PACKAGE = "com.ironsource.EXTRA_PACKAGE";

  public HandlePackageFullyRemovedIntentService() {
    super(HandlePackageFullyRemovedIntentService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    logCall();

    String packageName = intent.getStringExtra(EXTRA_PACKAGE);

    DirectDownloadRepository directRepository = new DirectDownloadRepository(ORMliteDatabaseManager.getInstance().getHelper());
    DirectDownloadDBItem directDownloadDBItem = directRepository.getDirectDownloadDBItemByPackageNameBlocking(packageName);
    // A direct item takes precedence, so a package stored in both repositories is handled only as
    // a direct offer.
    if (directDownloadDBItem != null) {
      handleDirectUninstall(directRepository, directDownloadDBItem, packageName);
    } else {
      PlayDownloadRepository playRepository = new PlayDownloadRepository(ORMliteDatabaseManager.getInstance().getHelper());
      PlayDownloadDBItem playDownloadsDBItem = playRepository.get(packageName);

      if (playDownloadsDBItem != null) {
        handlePlayUninstall(playRepository, playDownloadsDBItem, packageName);
      } else {
        info(packageName + " does not exist in the DB");
      }
    }
  }

  /**
   * Queues handling of a removed package. The name is read back under EXTRA_PACKAGE and used for
   * both repository lookups.
   */
  public static void start(Context context, String packageName) {
    Intent intent = new Intent(context, HandlePackageFullyRemovedIntentService.class);
    intent.putExtra(EXTRA_PACKAGE, packageName);
    context.startService(intent);
  }

  /**
   * The uninstall shortcut is sent before the status check, so it goes out even for offers that
   * never reached installation.
   */
  private void handleDirectUninstall(DirectDownloadRepository repository, DirectDownloadDBItem directDownloadDBItem, String packageName) {
      EDirectDownloadStatus currentStatus = directDownloadDBItem.getDownloadStatus();

      // Send an uninstall shortcut for the removed package
      AppHelpers.AppShortcutCreator.sendUninstallShortcut(this, directDownloadDBItem.getPackageName(), directDownloadDBItem.getTitle());

      // LAUNCHED is set by HandleAppFirstLaunchIntentService after the package's first launch.
      if (currentStatus.equals(EDirectDownloadStatus.INSTALL_SUCCESS) ||
              currentStatus.equals(EDirectDownloadStatus.LAUNCHED)) {

      // We send an event only if the previous status has been installed or
      // launched, we can ignore this event otherwise.

      AnalyticsTracker.getInstance().reportConversion("uninstall", packageName, directDownloadDBItem.getFeatureName(),
              "apk", directDownloadDBItem.getCatalog(), directDownloadDBItem.isPreselected(), directDownloadDBItem.getCustomDimensionsBundle());

      // Once UNINSTALL is stored, a repeated removal broadcast for the same package falls to the
      // else branch and is not reported twice.
      directDownloadDBItem.setDownloadStatus(EDirectDownloadStatus.UNINSTALL);
      repository.update(directDownloadDBItem);
    } else {
      // do nothing
      info(packageName + " was not installed by AppManager");
    }
  }

  private void handlePlayUninstall(PlayDownloadRepository repository, PlayDownloadDBItem playDownloadDBItem, String packageName) {
    EPlayDownloadStatus currentStatus = playDownloadDBItem.getDownloadStatus();

    // HandlePackageAddedIntentService sets INSTALL_SUCCESS only when the install came within half
    // an hour of the click. Items it marked FAILED are not reported as uninstalled here.
    if (currentStatus.equals(EPlayDownloadStatus.INSTALL_SUCCESS) ||
        currentStatus.equals(EPlayDownloadStatus.LAUNCHED)) {

      // We send an event only if the previous status has been installed or
      // launched, we can ignore this event otherwise.

      AnalyticsTracker.getInstance().reportConversion("uninstall", packageName, playDownloadDBItem.getFeatureName(),
              "play", playDownloadDBItem.getCatalog(), playDownloadDBItem.isPreselected(), playDownloadDBItem.getCustomDimensionsBundle());

      // As in the direct case, storing UNINSTALL stops a second uninstall report for the same
      // package.
      playDownloadDBItem.setDownloadStatus(EPlayDownloadStatus.UNINSTALL);
      repository.update(playDownloadDBItem);
    } else {
      // do nothing
      info(packageName + " was not installed by AppManager");
    }
  }
}
