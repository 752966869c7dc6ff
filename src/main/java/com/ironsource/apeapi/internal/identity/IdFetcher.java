/*
 * Fetches the advertising ID info on a background task and delivers it to every caller that asked
 * while that task was pending. fetch adds the caller's callback to a shared listener list and
 * starts a new AsyncTask only when none is running. When the task completes, onPostExecute takes
 * the list and resets the task under the object's lock, then calls each callback. The next fetch
 * after that starts a fresh lookup.
 */
package com.ironsource.apeapi.internal.identity;

import android.content.Context;
import android.os.AsyncTask;

import com.ironsource.apeapi.internal.callback.ResultCallback;
import com.ironsource.apeapi.internal.log.APELogManager;
import com.ironsource.apeapi.internal.util.CommonUtils;

import java.util.ArrayList;

public class IdFetcher {

    private ArrayList<ResultCallback<AdIdProvider.AdIdInfo>> listeners;
    private AsyncTask<Void, Void, AdIdProvider.AdIdInfo> task;
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static IdFetcher instance = null;

    private IdFetcher() {
        listeners = new ArrayList<>();
    }

    public static IdFetcher getInstance() {
        if (instance == null) {
            instance = new IdFetcher();
        }
        return instance;
    }

    public synchronized void fetch(final Context context, ResultCallback<AdIdProvider.AdIdInfo> listener) {
        // contains uses equals, so a callback passed twice while a task runs is notified once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // A running task will notify the newly added listener, so no second lookup starts.
        if (task != null) {
            APELogManager.debug("IDFetcher already have running task", APELogManager.ELogScope.LIB_DEVELOPER);
            return;
        } else {
            APELogManager.debug("IDFetcher initiating task execution", APELogManager.ELogScope.LIB_DEVELOPER);
        }
        task =
                new AsyncTask<Void, Void, AdIdProvider.AdIdInfo>() {
                    @Override
                    protected AdIdProvider.AdIdInfo doInBackground(Void... args) {
                        AdIdProvider.AdIdInfo info = null;
                        try {
                            // Any exception leaves info null, and listeners then receive null
                            // rather than an error.
                            info = AdIdProvider.getAdIdInfo(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return info;
                    }

                    @Override
                    protected void onPostExecute(AdIdProvider.AdIdInfo result) {
                        if (!isCancelled()) {
                            ArrayList<ResultCallback<AdIdProvider.AdIdInfo>> toNotify;
                            synchronized (IdFetcher.this) {
                                // The copy is iterated outside the lock after the list and task
                                // are reset, so a callback that calls fetch again starts a new
                                // task without altering the loop.
                                toNotify = new ArrayList<>(listeners);
                                listeners.clear();
                                task = null;
                            }
                            for (ResultCallback<AdIdProvider.AdIdInfo> cb : toNotify) {
                                cb.onResult(result);
                            }
                            APELogManager.debug("IDFetcher task finished. notified " + toNotify.size() + " listeners!", APELogManager.ELogScope.LIB_DEVELOPER);
                        }

                    }

                };
        CommonUtils.executeTask(task);
    }

}
