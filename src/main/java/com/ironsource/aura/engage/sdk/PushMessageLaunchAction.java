/*
 * Action that opens an installed app. The package comes from the appPackageName action parameter.
 * checkPreconditions confirms the package is installed and has a launch intent, and performAction
 * starts that intent.
 */
package com.ironsource.aura.engage.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class PushMessageLaunchAction extends AbstractPushMessageAction {

    private String packageName;

    PushMessageLaunchAction(Context context, PushAction payload) throws PushMessageActionException {
        super(context, payload);

        // Parse app package from payload
        packageName = payload.getActionParams().get("appPackageName");
    }

    /**
     * Depends on checkPreconditions having passed, since the launch intent is fetched again here
     * and used directly.
     */
    @Override
    void performAction() {
        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
    }

    @Override
    void checkPreconditions() throws PushMessageActionException {
        if (!Utils.containsInstalledApp(context, packageName)) {
            throw new PushMessageLaunchException("Package not installed: " + packageName);
        }

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            throw new PushMessageLaunchException("Can't get launch intent for package: " + packageName);
        }
    }

    @Override
    void release() {
    }

    @Override
    List<PushActionParam> getSupportedParams() {
        // Returns a new list holding the single mandatory parameter on every call.
        List<PushActionParam> params = new ArrayList<>();
        params.add(new PushActionParam("appPackageName", true));
        return params;
    }
}
