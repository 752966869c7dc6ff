package com.ironsource.aura.sdk.api;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 A callback interface that is used to obtain a connection for all of Aura's outgoing http requests.<br/>
 Simply <b>override {@link #getConnection(URL)}</b> and <b>return an opened connection.</b>
 */
public interface ConnectionProvider {

    /**
     Implement getConnection.
     */
    HttpURLConnection getConnection(URL url);
}
