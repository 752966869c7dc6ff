package com.ironsource.appmanager.offers.database.models.interfaces;

/**
 * What every stored offer (direct or Play) tells about itself.
 */
public interface IOffer {

    String getPackageName();

    String getCatalog();

    boolean isPreselected();
}
