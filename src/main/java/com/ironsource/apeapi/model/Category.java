package com.ironsource.apeapi.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Parsed by Gson; name stays null when the JSON has no "name" key.
 */
public class Category implements Serializable {
    @SerializedName("name")
    private String name;

    /**
     * gets the value of the {@code name} param, which determines Category name
     *
     * @return The name of the Category
     */
    public String getName() {
        return name;
    }
}
