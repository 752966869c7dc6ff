/*
 * Stores reported events in the local database and sends them to the server in size-limited
 * batches, on the IntentService worker thread. Callers use enqueueEvent and requestFlush, which
 * put the event JSON or a flush reason into an intent. onHandleIntent decodes that intent and
 * routes it to saveEvent or flushOrSchedule. saveEvent uses settings, device identity and network
 * state to decide whether an event triggers an immediate flush, waits in the database, or
 * schedules FlushEventsJobService, which later calls requestFlush again. Settings, database and
 * preferences singletons are shared state read on every intent.
 */
package com.ironsource.aura.engage.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.JsonObject;
import com.ironsource.aura.sdk.network.volley.VolleyRequestManager;
import com.ironsource.aura.sdk.network.volley.VolleyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Handle adding / flushing events to the local database.
 */
public class EventsIntentService extends IntentService {

    /**
     * Intent action for a save request; MODEL_EVENT carries the event as a JSON string, written by
     * enqueueEvent and read back in onHandleIntent.
     */
    private static final String ACTION_SAVE_EVENT = "com.ironsource.aura.engage.sdk.ACTION_SAVE_EVENT";
    private static final String MODEL_EVENT = "com.ironsource.aura.engage.sdk.MODEL_EVENT";
    /**
     * Intent action for a flush request; FLUSH_REASON carries the caller's reason string, which
     * doFlush only writes into its success log.
     */
    private static final String ACTION_FLUSH_EVENTS = "com.ironsource.aura.engage.sdk.ACTION_FLUSH_EVENTS";
    private static final String FLUSH_REASON = "com.ironsource.aura.engage.sdk.FLUSH_REASON";

    public EventsIntentService() {
        super("");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With redelivery on, an intent whose onHandleIntent had not returned when the process
        // died is delivered again after restart, so a save or flush is not silently lost.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Network usability is computed once per intent, honouring the shared request manager's
        // roaming and mobile-data permissions, and both branches reuse it.
        boolean networkAvailable = Utils.canUseNetwork(this, VolleyRequestManager.INSTANCE.isAllowedOverRoaming(),
                VolleyRequestManager.INSTANCE.isAllowedOverMobileData());
        switch (action) {
            case ACTION_SAVE_EVENT:
                String eventData = intent.getStringExtra(MODEL_EVENT);
                ReportEvent event = Utils.fromJson(Utils.getGson(), eventData, ReportEvent.class);
                saveEvent(event, networkAvailable);
                break;

            case ACTION_FLUSH_EVENTS:

                // The SDK is refreshed before the identity check; without a device identity the
                // flush is dropped and the events stay stored.
                EngageIntentService.refreshSdk(this);
                if (!AuraEngage.getInstance().hasDeviceIdentity()) {
                    return;
                }

                String flushReason = intent.getStringExtra(FLUSH_REASON);
                flushOrSchedule(flushReason, networkAvailable);
                break;
        }
    }

    /**
     * Stores one event, then picks a follow-up from its batching reason. A null reason (flush
     * event, identity present, usable network) requests an immediate flush. non_flush_event with
     * network flushes only if the database has grown past the max batch size. device_offline
     * schedules the flush job. sdk_was_never_activated and unallowed_network leave the event
     * stored with no follow-up. A failed insert is logged and reported, and nothing else happens.
     */
    private void saveEvent(ReportEvent event, boolean isNetworkAvailable) {
        ServerSettings settings = EngagePreferences.getInstance(this).getSettings();

        String reason = resolveSkipReason(event, settings, isNetworkAvailable);
        event.setReasonForBatching(reason);

        // Without settings the offline cap becomes Integer.MAX_VALUE, so the sliding window never
        // triggers.
        int maxOfflineSizeKb = settings != null ? settings.getMaxOfflineBatchSizeInKb() : Integer.MAX_VALUE;
        boolean added = storeEvent(event, maxOfflineSizeKb);

        String dbSize = " (DB Size: " + EngageDatabase.getInstance(this).getDatabaseSizeKb() + "Kb)";
        if (!added) {
            String errorMsg = "Failed to add event to DB: " + event + dbSize;
            EngageLog.error(errorMsg);
            ExceptionReporter.reportException(new RuntimeException(errorMsg));

        } else if (event.getReasonForBatching() == null) {
            EngageLog.debug("Added " + event + dbSize);
            requestFlush(this, "triggerEvent");

        } else {
            EngageLog.debug("Batched " + event + dbSize);
            if (event.getReasonForBatching().equals("non_flush_event") && isNetworkAvailable) {
                // The database size is read again after the insert so the new event counts; for
                // example 520 Kb against a 500 Kb max batch size requests a flush with reason
                // maxBatchSizeExceeded.
                long dbSizeKb = EngageDatabase.getInstance(this).getDatabaseSizeKb();
                long maxBatchSizeKb = settings.getMaxBatchSizeInKb();

                // Make sure not to exceed the max-batch size, if so, flush the events
                if (dbSizeKb > maxBatchSizeKb) {
                    String errorMsg = event + " caused database to exceed max size ("
                            + dbSizeKb + "Kb > "
                            + maxBatchSizeKb + "Kb) - flushing events";
                    EngageLog.warning(errorMsg);
                    ExceptionReporter.reportException(new RuntimeException(errorMsg));
                    requestFlush(this, "maxBatchSizeExceeded");
                }
            } else if (event.getReasonForBatching().equals("device_offline")) {
                // JobScheduler exists from API 21 only; on older devices the offline event just
                // waits for a later flush request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Utils.scheduleJob(this, FlushEventsJobService.JOB_ID, FlushEventsJobService.class);
                } else {
                    EngageLog.warning("Failed to schedule flush events - Job Scheduler not supported");
                }
            }
        }
    }

    /**
     * Checks run in a fixed order and the first match wins: missing device identity, then an event
     * name outside the server's flush list, then the network. For example, an event absent from
     * the flush list on an offline device yields non_flush_event, not device_offline. When the
     * network is unusable but the device is connected, the reason is unallowed_network, otherwise
     * device_offline. Returns null when the event should be flushed now.
     */
    private String resolveSkipReason(ReportEvent event, ServerSettings settings, boolean isNetworkAvailable) {
        String skipReason = null;
        if (!AuraEngage.getInstance().hasDeviceIdentity()) {
            skipReason = "sdk_was_never_activated";
        } else if (!settings.getFlushEvents().contains(event.getEventName())) {
            skipReason = "non_flush_event";
        } else if (!isNetworkAvailable) {
            skipReason = Utils.isNetworkConnected(this) ? "unallowed_network" : "device_offline";
        }
        return skipReason;
    }

    /**
     * Stamps the event with the server-adjusted time, applies the offline size cap, then inserts;
     * the result is the insert outcome that saveEvent reports on.
     */
    private boolean storeEvent(ReportEvent event, int maxOfflineSizeKb) {
        event.setEventDate(currentEventTimestamp());
        enforceSlidingWindow(maxOfflineSizeKb);

        // Add event to database
        return EngageDatabase.getInstance(this).insertEvent(event);
    }

    /**
     * Serializes the event with the shared Gson instance and converts bytes to Kb rounded to three
     * decimals, e.g. 1536 bytes gives 1.5. The Locale.US format keeps a dot as decimal separator
     * so Float.parseFloat can read it back.
     */
    private float estimateEventSizeKb(ReportEvent event) {
        int eventSizeBytes = Utils.getGson().toJson(event).getBytes().length;
        String eventSizeKb = String.format(Locale.US, "%.3f", eventSizeBytes / 1024.0);
        return Float.parseFloat(eventSizeKb);
    }

    /**
     * Runs before each insert. When the database already exceeds maxOfflineSizeKb it reads the
     * next event and, only if one exists, calls clearEvents(). Either failure is logged and the
     * insert still proceeds.
     */
    private void enforceSlidingWindow(int maxOfflineSizeKb) {
        long dbSizeKb = EngageDatabase.getInstance(this).getDatabaseSizeKb();
        // Check if sliding window is needed
        if (dbSizeKb > maxOfflineSizeKb) {
            // Delete oldest event
            ReportEvent lastEvent = EngageDatabase.getInstance(this).getNextEvent();
            if (!ValidationUtils.isEmptyValue(lastEvent)) {
                boolean deleted = EngageDatabase.getInstance(this).clearEvents();
                if (!deleted) {
                    EngageLog.error("Can't execute sliding window - failed to delete oldest event");
                }
            } else {
                EngageLog.error("Can't execute sliding window - failed to get oldest event");
            }
        }
    }

    private long currentEventTimestamp() {
        // Adjust device time by the server time delta when it exceeds one minute
        long serverTimeDelta = EngagePreferences.getInstance(this).getServerTimeDelta();
        // With a delta of 90000 ms the device clock is shifted by 90 seconds, while a delta of
        // 30000 ms is ignored. Dividing by 1000 truncates to whole seconds.
        long currTimeMillis = (Math.abs(serverTimeDelta) > 60000L)
                ? System.currentTimeMillis() + serverTimeDelta
                : System.currentTimeMillis();

        // Report device timestamp in seconds
        return currTimeMillis / 1000;
    }

    /**
     * With a usable network the flush runs synchronously on this worker thread and is timed;
     * otherwise FlushEventsJobService is scheduled on API 21+, and that job issues a new flush
     * request.
     */
    private void flushOrSchedule(String flushReason, boolean isNetworkAvailable) {
        if (isNetworkAvailable) {
            long startTime = System.nanoTime();
            doFlush(flushReason);
            EngageLog.logTiming("Flushed events", startTime);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Utils.scheduleJob(this, FlushEventsJobService.JOB_ID, FlushEventsJobService.class);
        } else {
            EngageLog.warning("Failed to schedule flush events - Job Scheduler not supported");
        }
    }

    /**
     * Reads all stored events, splits them with batchEvents and posts each batch as its own
     * request, blocking until the response or error arrives. Each payload is a fresh CommonPayload
     * serialized to a JSON object, with the batch added under events. A failed batch does not stop
     * later batches. Volley errors classed as network-related are only logged; other errors are
     * also sent to the exception reporter.
     */
    protected void doFlush(String flushReason) {
        List<ReportEvent> events = EngageDatabase.getInstance(this).getAllEvents();
        if (events.isEmpty()) {
            EngageLog.debug("Ignoring flushEvents() since database is empty");
            return;
        }

        // Split large batch of events into multiple smaller batches
        Map<String, List<ReportEvent>> eventBatches = batchEvents(events);

        // Batches come from a HashMap, so they are sent in no guaranteed order.
        for (Map.Entry<String, List<ReportEvent>> eventBatchEntry : eventBatches.entrySet()) {
            List<ReportEvent> batch = eventBatchEntry.getValue();
            CommonPayload commonPayload = new CommonPayload(this);
            JsonObject payloadJson = Utils.getGson().toJsonTree(commonPayload).getAsJsonObject();
            payloadJson.add("events", Utils.getGson().toJsonTree(batch));
            String eventsPayload = payloadJson.toString();

            EngageLog.debug("Flushing events: " + eventsPayload);

            // Flush events synchronously
            boolean success = true; // Not flushed unless a successful response has been received
            String eventsUrl = EngagePreferences.getInstance(this).getSettings().getEventsEndpoint();
            try {
                RequestFuture<String> future = RequestFuture.newFuture();
                VolleyUtils.requestAndWait(future,
                        EngageRequests.createPostRequest(this, eventsUrl, eventsPayload, future, future));
            } catch (VolleyError e) {
                EngageLog.error("Failed to flush events: " + e);
                success = false;
                if (!VolleyUtils.isNetworkRelatedError(e)) {
                    ExceptionReporter.reportException(e);
                }
            }

            if (success) {
                EngageDatabase.getInstance(this).insertEvents(batch);

                // Log all flushed events in a single statement
                StringBuilder sb = new StringBuilder();
                sb.append("\n============  ").append(batch.size())
                        .append(" events successfully flushed (")
                        .append(flushReason)
                        .append(") ===========");
                for (ReportEvent evt : batch) {
                    sb.append("\n").append(evt);
                }
                sb.append("\n============  ");
                EngageLog.debug(sb.toString());
            }
        }
    }

    /**
     * Groups events in stored order, adding each event's size plus the full common-payload size to
     * a running total and closing the batch as soon as the total exceeds maxBatchSize. With a 10
     * Kb limit, a 1 Kb base and 2 Kb events the totals run 3, 6, 9, 12, so the first batch holds
     * four events. Keys are batch_0, batch_1 and so on. The last batch is always added, even when
     * the previous event just closed one and it is empty.
     */
    private Map<String, List<ReportEvent>> batchEvents(List<ReportEvent> events) {
        int maxBatchSize = EngagePreferences.getInstance(this).getSettings().getMaxBatchSizeInKb();

        List<ReportEvent> currentBatch = new ArrayList<>();
        Map<String, List<ReportEvent>> allBatches = new HashMap<>();

        CommonPayload commonPayload = new CommonPayload(this);
        double basePayloadSizeKb = Utils.getGson().toJson(commonPayload).getBytes().length / 1024.0;
        double currentBatchSizeKb = 0.0;
        int currentBatchIndex = 0;

        for (ReportEvent event : events) {
            currentBatch.add(event);
            // Every event is counted together with the size of the common payload
            currentBatchSizeKb = currentBatchSizeKb + (estimateEventSizeKb(event) + basePayloadSizeKb);

            if (currentBatchSizeKb > maxBatchSize) {
                allBatches.put("batch_" + currentBatchIndex, currentBatch);
                currentBatchIndex++;
                currentBatch = new ArrayList<>();
                currentBatchSizeKb = 0;
            }
        }
        allBatches.put("batch_" + currentBatchIndex, currentBatch);
        return allBatches;
    }

    /**
     * Entry point for reporting: drops the event with a warning unless the SDK is activated,
     * otherwise serializes it to JSON and starts this service with the save action.
     */
    static void enqueueEvent(Context context, ReportEvent event) {
        if (!AuraEngage.getInstance().isActivated()) {
            EngageLog.warning("Ignoring reportEvent() since SDK hasn't been activated: " + event);
            return;
        }

        Intent intent = new Intent(context, EventsIntentService.class);
        intent.setAction(ACTION_SAVE_EVENT);
        String eventData = Utils.toJson(Utils.getGson(), event);
        intent.putExtra(MODEL_EVENT, eventData);
        context.startService(intent);
    }

    /**
     * Used both by saveEvent and by FlushEventsJobService, and the reason string travels in the
     * intent to doFlush. Requests are ignored until the SDK is activated.
     */
    static void requestFlush(Context context, String flushReason) {
        if (!AuraEngage.getInstance().isActivated()) {
            EngageLog.warning("Ignoring flushEvents() request since SDK hasn't been activated");

        } else {
            Intent intent = new Intent(context, EventsIntentService.class);
            intent.setAction(ACTION_FLUSH_EVENTS);
            intent.putExtra(FLUSH_REASON, flushReason);
            context.startService(intent);
        }
    }
}
