package com.ironsource.apeapi.internal.callbacks;

/**
 * Receives the outcome of an asynchronous operation: a success value or a failure value.
 */
public interface ResultListener<S, F> {

    void onSuccess(S result);

    void onFailure(F failure);
}
