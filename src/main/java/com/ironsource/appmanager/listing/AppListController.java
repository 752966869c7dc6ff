package com.ironsource.appmanager.listing;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.ironsource.appmanager.ui.views.SelectableAppView;

/**
 * Knows the kinds of app tiles a feed can be shown with (a feed's "appUnitsConfig" names one).
 * Each kind has a view type of its own, above 0, which the adapter keeps for its header.
 */
public interface AppListController {
    /**
     * The tile kind of a view type.
     */
    String packageAt(int viewType);

    SelectableAppView createAppView(String key, Context context, AppStateListener listener);

    /**
     * The view type of a tile kind; an unknown or null kind gets the default tile's.
     */
    int indexOfApp(String key);

    /**
     * Whether tiles of this kind take a whole row of the grid.
     */
    boolean isSelected(String key);

    /**
     * The layout of a tile kind.
     */
    int countOf(String key);

    boolean isFullWidth(String key);

    boolean requiresBanner(String key);

    /**
     * Prepares the list for tiles of a view type: keeps enough of them for a screen when recycled.
     */
    void scrollTo(RecyclerView recyclerView, int columnCount, int viewType);
}
