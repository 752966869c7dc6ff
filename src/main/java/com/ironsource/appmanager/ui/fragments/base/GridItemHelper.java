package com.ironsource.appmanager.ui.fragments.base;

import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.model.App;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.postoobe.ProductFeedEngagementState;
import com.ironsource.appmanager.recycler.BaseAppAdapter;
import com.ironsource.appmanager.utils.ScreenUtils;
import com.ironsource.appmanager.utils.ViewUtils;

import java.util.List;

public class GridItemHelper {

    /**
     * @return the number of grid columns, based on the screen width and the
     * desiredWidthPerAppItem dimension
     */
    public static int getColumnCount(Fragment fragment) {
        // Integer division rounds down. For example, a 1080 px screen with 250 px items gives 4
        // columns. A screen narrower than one item gives 0 columns.
        return ScreenUtils.getScreenWidth(fragment.getActivity())
                / (int) fragment.getResources().getDimension(R.dimen.feedScreen_desiredWidthPerAppItem);
    }

    /**
     * Trims the apps so they fill exact rows for the given number of columns.
     */
    public static List<App> trimToFullRows(List<App> apps, int columnCount) {
        // Trimming happens only when the feed config enables it; otherwise the list is returned as
        // is.
        if (APEAPIManager.INSTANCE.getFeeds().getConfigValue(OobeSettings.ConfigKeys.POST_OOBE_FORCE_FILL_ROWS_ENABLED)) {
            int size = apps.size();
            // columnCount must be positive, otherwise this throws ArithmeticException.
            int remainder = size % columnCount;
            int nMinimalPerfectSize = size - remainder;
            //trigger trim only if size differentiates AND if we have more then
            // 1 row.
            boolean shouldTrimList = remainder != 0 && nMinimalPerfectSize >= columnCount;

            if (shouldTrimList) {
                // list doesn't split to perfect lines (e.g. 14 apps when columnCount=4)
                boolean hasDiscardedApps = false;
                for (int i=nMinimalPerfectSize ;i<size ;i++) {
                    // deselect all apps that are not showing
                    apps.get(i).setSelected(false);
                    hasDiscardedApps = true;
                }

                if (hasDiscardedApps) {
                    // now just clip the trimmed apps
                    apps = apps.subList(0, nMinimalPerfectSize);
                }
            }
        }
        return apps;
    }

    public static void prefetchVisibleItems(final BaseAppAdapter adapter, RecyclerView recyclerView, GridLayoutManager layoutManager,
                                            float visibleRatio, final ProductFeedEngagementState state) {

        Logger.logCall();
        if (adapter == null) {
            Logger.error("got null adapter");
            return;
        }

        int[] leadingTrailingArray = new int[2];
        ViewUtils.findVisibleItemRange(recyclerView, layoutManager, visibleRatio, leadingTrailingArray);
        int leadingVisibleItemPosition = leadingTrailingArray[0];
        int trailingVisibleItemPosition = leadingTrailingArray[1];

        // Either bound is -1 when no item meets visibleRatio.
        if (leadingVisibleItemPosition == -1 || trailingVisibleItemPosition == -1) {
            Logger.error("no items have been found visible enough");
            return;
        }

        // The visible range is fixed on the calling thread. Only the marking runs in the
        // background.
        final List<App> visibleItems = adapter.getSublist(leadingVisibleItemPosition, trailingVisibleItemPosition);
        // process the visible apps on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Background priority keeps this work from competing with the UI thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                for (App app : visibleItems) {
                    state.markImpression(app, adapter.getPosition(app));
                }
            }
        }).start();
    }

}
