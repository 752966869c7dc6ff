/*
 * Declares two asynchronous Retrofit endpoints that send cd and tk as query values and deliver
 * their result through a Callback instead of returning it.
 */
package com.ironsource.apeapi.api;

import com.google.gson.JsonElement;
import com.ironsource.apeapi.model.ProductFeed;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

interface APEAPIService {

    /**
     * Each entry in options becomes an extra query parameter next to cd and tk.
     */
    @GET("/feeds/{feedGUID}")
    void getFeed(@Path("feedGUID") String path, @Query("cd") String cd, @Query("tk") String tk, @QueryMap Map<String, String> options, Callback<ProductFeed> cb);

    @GET("/config")
    void getConfig(@Query("cd") String cd, @Query("tk") String tk, Callback<JsonElement> cb);
}
