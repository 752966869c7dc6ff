package com.ironsource.appmanager.recycler;

import android.support.v7.widget.RecyclerView;

import com.ironsource.apeapi.model.App;

import java.util.List;

/**
 * Base for app adapters whose positions may differ from data list indexes; subclasses translate
 * positions in getSublist and getPosition.
 */
public abstract class BaseAppAdapter extends RecyclerView.Adapter {

    /**
     * Gets a sub-list of items currently in adapter list.<br>
     * may need to alter and adapt the request to the adapter's data source. (i.e. positions origin)<br>
     * NOTE: 'to' position is inclusive!
     */
    public abstract List<App> getSublist(int from, int to);

    /**
     * Gets the app's position in the adapter's data list.
     */
    public abstract int getPosition(App app);
}
