/*
 * Keeps an App and a token string that are set once in the constructor; neither has a setter.
 */
package com.ironsource.apeapi.model;

/**
 * Pairs an App with its token.
 */
public class AppEntry
{
    private App app;
    private String token;

    public AppEntry(App app, String token)
    {
        this.app = app;
        this.token = token;
    }

    public App getApp()
    {
        return app;
    }

    public String getToken()
    {
        return token;
    }

}
