package com.ironsource.appmanager.oldcommons;

import android.content.Context;

import com.ironsource.appmanager.logging.Logger;

@Deprecated
public abstract class BaseManager {

    /**
     * The manager start in NOT_INIT state.
     * When the manager is preparing it's in PREPARING state.
     * When the manager is ready it's in READY state.
     */
    public enum EState {NOT_INIT, PREPARING, READY}

    private EState mState;

    protected BaseManager() {
        setState(EState.NOT_INIT);
    }

    /**
     * Called to start preparing the manager.
     * Only has an effect while the manager is in {@link EState#NOT_INIT}.
     */
    protected final synchronized void prepareManagerIfPossible() {

        // Any call while PREPARING or READY only logs and returns, so prepareManager runs at most
        // once until resetManager moves the state back to NOT_INIT.
        if (getState() != EState.NOT_INIT) {
            Logger.error("method called on invalid state (" + getState().name() + ")");
            return;
        }

        // The state changes before prepareManager runs, so a nested call from within it finds
        // PREPARING and stops.
        setState(EState.PREPARING);
        prepareManager();
    }

    /**
     * Holds the code that prepare the manager.
     * This method is called from the method prepareManagerIfPossible after the state
     * has been change to {@link EState#PREPARING}.
     */
    protected abstract void prepareManager();

    /**
     * @return current state, either NOT_INIT, PREPARING or READY
     */
    public synchronized EState getState() {
        return mState;
    }

    protected synchronized void setState(EState state) {
        Logger.debug("from:" + mState + " , to:" + state);
        mState = state;
    }

    public void resetManager(Context context) {
        setState(EState.NOT_INIT);
    }
}
