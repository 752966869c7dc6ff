/*
 * Push action that opens a link. The constructor pulls a URL from the "link" action parameter.
 * checkPreconditions accepts the URL only if it passes the web-link check and some activity
 * resolves a browsable VIEW intent for it. performAction then starts that activity. parseParams
 * builds and resolves a new intent on each call instead of keeping one between calls.
 */
package com.ironsource.aura.engage.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PushMessageOpenLinkAction extends AbstractPushMessageAction {

    private String url;

    PushMessageOpenLinkAction(Context context, PushAction action) throws PushMessageActionException {
        super(context, action);
        String linkValue = action.getActionParams().get("link");
        // the link is taken from between the first pair of double quotes
        int first = linkValue.indexOf("\"");
        int second = linkValue.indexOf("\"", first + 1);
        url = linkValue.substring(first + 1, second).trim();
    }

    @Override
    List<PushActionParam> getSupportedParams() {
        List<PushActionParam> supportedParams = new ArrayList<>();
        supportedParams.add(new PushActionParam("link", true));
        return supportedParams;
    }

    @Override
    void checkPreconditions() throws PushMessageActionException {
        // URLs that are not http or https, such as custom schemes, pass this check, so only
        // network URLs are matched against the web-URL pattern.
        if (!Utils.isValidWebUrl(url)) {
            throw new PushMessageOpenLinkException("Invalid web link: " + url);
        }
        // The intent is resolved here only to confirm that a handler exists; performAction
        // resolves it a second time when it launches.
        if (parseParams() == null) {
            throw new PushMessageOpenLinkException("No activity found to handle link: " + url);
        }
    }

    @Override
    void release() {}

    @Override
    public void performAction() throws PushMessageActionException {
        // Expects checkPreconditions to have run first, since only that check guarantees that
        // parseParams returns an intent here.
        context.startActivity(parseParams());
    }

    private Intent parseParams() {
        Intent intent = new Intent();
        // NEW_TASK is required to start an activity from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // MATCH_DEFAULT_ONLY limits the match to activities that accept CATEGORY_DEFAULT, which is
        // what startActivity uses for implicit intents.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null) {
            return null;
        } else {
            String packageName = resolveInfo.activityInfo.packageName;
            String className = resolveInfo.activityInfo.name;
            // The intent is pinned to the resolved component only when both names are non-empty;
            // otherwise it stays implicit and the system picks the handler at launch.
            if (!(TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className))) {
                intent.setComponent(new ComponentName(packageName, className));
            }
            return intent;
        }
    }
}
