package com.ironsource.aura.sdk.feature.offers;

import android.content.Context;

import com.ironsource.aura.sdk.feature.offers.model.AppData;
import com.ironsource.aura.sdk.utils.Utils;

/**
 * Including only installed apps or only not installed (on the device)
 */
public class InstalledAppsFilter implements OffersFilter {

  private Context context;
  private boolean installed;

  /**
   * @param context Application context
   * @param installed True - accept only non-installed packages, False - accept only installed
   */
  public InstalledAppsFilter(Context context, boolean installed) {
    // Keeps the application context rather than the one passed in.
    this.context = context.getApplicationContext();
    this.installed = installed;
  }

  @Override public boolean accept(AppData appData) {
    // Passes when the installed state differs from the flag, e.g. installed=true keeps only apps
    // absent from the device.
    return Utils.isAppInstalled(context, appData.getPackageName()) != installed;
  }
}
