package com.ironsource.appmanager.oldcommons;

import com.ironsource.apeapi.internal.callbacks.ResultListener;
import com.ironsource.appmanager.logging.Logger;

import java.util.concurrent.CopyOnWriteArraySet;

@Deprecated
public abstract class ReadyCallbackManager extends BaseManager {

    /**
     * Being a set, adding the same listener twice keeps one entry; the notify loops walk a
     * snapshot, so listeners added or removed during a callback don't change that pass.
     */
    private CopyOnWriteArraySet<ResultListener<Void, ManagerError>> listeners = new CopyOnWriteArraySet<ResultListener<Void, ManagerError>>();

    protected ReadyCallbackManager() {
        super();
    }

    /**
     * Each observer is notified when the manager is ready, or if an error occurred when preparing the manager.
     *
     * @param listener - object listening
     */
    public synchronized void addListener(ResultListener<Void, ManagerError> listener) {
        EState state = getState();
        Logger.debug("current state:" + state.toString());
        // The listener is added even when already READY, so it also receives any later
        // notifySuccess or notifyError.
        listeners.add(listener);

        // if the manager is already ready, notify the new listener right away
        if (state.equals(EState.READY)) {
            listener.onSuccess(null);
        }
    }

    /**
     * @param listener - object no longer listening
     */
    public synchronized void removeListener(ResultListener<Void, ManagerError> listener) {
        Logger.logCall();
        listeners.remove(listener);
    }

    protected void notifySuccess() {
        Logger.logCall();
        // A listener that throws stops the loop, so later listeners are not notified.
        for (ResultListener<Void, ManagerError> listener : listeners) {
            listener.onSuccess(null);
        }
    }

    protected void notifyError(ManagerError errorDescription) {
        Logger.logCall();
        for (ResultListener<Void, ManagerError> listener : listeners) {
            listener.onFailure(errorDescription);
        }
    }

    public class ManagerError {

        private String message;

        public ManagerError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

}
