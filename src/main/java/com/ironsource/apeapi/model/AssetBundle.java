/*
 * Sorts a list of typed assets into named slots by their type string. For icon, banner and cover
 * image, a later entry of the same type replaces an earlier one, every screenshot URL is kept in
 * order, and a ribbon keeps its whole AppStoreInfo entry.
 */
package com.ironsource.apeapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AssetBundle implements Serializable {
    private String icon;
    private String banner;
    private ArrayList<String> screenshots;
    private String coverImg;
    private AppStoreInfo ribbon;

    AssetBundle(List<AppStoreInfo> assets) {
        // The list is created before the null check, so getScreenshots returns an empty list, not
        // null, when no assets are given.
        screenshots = new ArrayList<>();
        if (assets != null) {
            for (AppStoreInfo asset : assets) {
                // A switch on a String throws NullPointerException when getType() returns null;
                // any type not matched here goes to default and is ignored.
                switch (asset.getType()) {
                    case "icon":
                        icon = asset.getUrl();
                        break;
                    case "banner":
                        banner = asset.getUrl();
                        break;
                    case "screenshot":
                        screenshots.add(asset.getUrl());
                        break;
                    case "coverImg":
                        coverImg = asset.getUrl();
                        break;
                    case "ribbon":
                        ribbon = asset;
                    default:
                        break;
                }
            }
        }
    }

    public String getIcon() {
        return icon;
    }

    public String getBanner() {
        return banner;
    }


    public ArrayList<String> getScreenshots() {
        return screenshots;
    }

    public AppStoreInfo getRibbon() {
        return ribbon;
    }

}
