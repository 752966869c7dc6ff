package com.ironsource.appmanager.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.listing.AppListController;
import com.ironsource.appmanager.listing.AppStateListener;
import com.ironsource.appmanager.listing.AppViewCallback;
import com.ironsource.appmanager.ui.appviews.BannerBinder;
import com.ironsource.appmanager.ui.appviews.CardBinder;
import com.ironsource.appmanager.ui.appviews.DescriptionBinder;
import com.ironsource.appmanager.ui.appviews.FreeIndicatorBinder;
import com.ironsource.appmanager.ui.appviews.IconBinder;
import com.ironsource.appmanager.ui.appviews.RatingBinder;
import com.ironsource.appmanager.ui.views.SelectableAppView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the selectable app tiles of the selection screens. A feed's "appUnitsConfig" names the
 * kind of tile ("card", "banner", "description"); anything else gets the plain icon tile. The view
 * type of a kind is its position in UNITS plus one, as 0 is the adapter's header.
 */
public class SelectableAppViewFactory implements AppListController {

    private static final String[] UNITS = {"icon", "card", "banner", "description"};

    @Override
    public String packageAt(int viewType) {
        return UNITS[viewType - 1];
    }

    @Override
    public SelectableAppView createAppView(String key, Context context, AppStateListener listener) {
        List<AppViewCallback> binders = new ArrayList<>();
        binders.add(new IconBinder());
        binders.add(new RatingBinder());
        switch (unitOf(key)) {
            case "card":
                binders.add(new CardBinder());
                binders.add(new FreeIndicatorBinder());
                break;
            case "banner":
                binders.add(new BannerBinder());
                binders.add(new DescriptionBinder());
                break;
            case "description":
                binders.add(new DescriptionBinder());
                binders.add(new FreeIndicatorBinder());
                break;
            default:
                break;
        }
        return new SelectableAppView(countOf(key), context, binders, listener);
    }

    @Override
    public int indexOfApp(String key) {
        String unit = unitOf(key);
        for (int i = 0; i < UNITS.length; i++) {
            if (UNITS[i].equals(unit)) {
                return i + 1;
            }
        }
        return 1;
    }

    @Override
    public boolean isSelected(String key) {
        return isFullWidth(key);
    }

    @Override
    public int countOf(String key) {
        switch (unitOf(key)) {
            case "card":
                return R.layout.view_selectable_app_card;
            case "banner":
                return R.layout.view_selectable_app_banner;
            case "description":
                return R.layout.view_selectable_app_description;
            default:
                return R.layout.view_selectable_app;
        }
    }

    @Override
    public boolean isFullWidth(String key) {
        String unit = unitOf(key);
        return "banner".equals(unit) || "description".equals(unit);
    }

    @Override
    public boolean requiresBanner(String key) {
        return "banner".equals(unitOf(key));
    }

    @Override
    public void scrollTo(RecyclerView recyclerView, int columnCount, int viewType) {
        // Full-width tiles stand one to a row, the others columnCount to a row; keep two rows' worth.
        int perRow = isFullWidth(packageAt(viewType)) ? 1 : columnCount;
        recyclerView.getRecycledViewPool().setMaxRecycledViews(viewType, perRow * 2);
    }

    private static String unitOf(String key) {
        for (String unit : UNITS) {
            if (unit.equals(key)) {
                return unit;
            }
        }
        return UNITS[0];
    }
}
