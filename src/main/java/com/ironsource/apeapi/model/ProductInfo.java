package com.ironsource.apeapi.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The decoded "token" of an App: its package, its catalog (3, 4 or 5), a subtitle and the delivery
 * assets.
 */
public class ProductInfo implements Serializable {
    @SerializedName("catalog_app_id")
    private String productId;
    @SerializedName("catalog_id")
    private int source;
    @SerializedName("subtitle")
    private String subtitle;
    @SerializedName("delivery_methods")
    private ArrayList<Asset> assets;

    public String getProductId() {
        return productId;
    }

    public int getSource() {
        return source;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public ArrayList<Asset> getAssets() {
        return assets;
    }
}
