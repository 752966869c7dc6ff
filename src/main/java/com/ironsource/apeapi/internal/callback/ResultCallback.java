package com.ironsource.apeapi.internal.callback;

/**
 * Receives the result of an asynchronous operation.
 */
public interface ResultCallback<T> {

    void onResult(T result);
}
