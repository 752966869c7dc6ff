package com.ironsource.appcloud.analytics;

import android.content.Context;

import io.ironsourceatom.sdk.IronSourceAtomTracker;

import java.util.Locale;
import java.util.Map;

/**
 * Responsible for tracking the user journey.
 * Contains the user and session that are used by the Preparers.
 * Each preparer prepares its report to be sent via the atom tracker.
 * There are 3 preparers:
 * <p>
 *     - eventPreparer: responsible for events report preparation.
 * </p>
 *
 * <p>
 *     - userPreparer: responsible for users report preparation.
 * </p>
 *
 * <p>
 *     - sessionPreparer: responsible for sessions report preparation.
 * </p>
 */
public class Tracker {
    private Context context;
    private IronSourceAtomTracker atomTracker;
    private String appToken;
    private long sessionTimeoutMs;
    private String ibEndPoint;
    private String ibEndPointBulk;
    private String screenName;

    private Session session;
    private User user;

    private Preparer eventPreparer;
    private Preparer userPreparer;
    private Preparer sessionPreparer;

    Tracker(Context context, String appToken) {

        // The application context is kept because the tracker outlives any single Activity that
        // may be passed in.
        this.context = context.getApplicationContext();
        this.appToken = appToken;
        // 30 min = 1,800,000 ms, which fits in int arithmetic; setSessionTimeout overrides it for
        // sessions created later.
        this.sessionTimeoutMs = 30 * 60 * 1000;
        this.ibEndPoint = "https://ib.isappcloud.com";
        this.ibEndPointBulk = "https://ib.isappcloud.com/bulk";

        this.eventPreparer = new PrepareEventReport();
        this.sessionPreparer = new SessionPreparer();
        this.userPreparer = new UserPreparer();

        ACALog.debug("Created new tracker", ACALog.Scope.USER);
    }

    String getScreenName() {
        return screenName;
    }

    Session getSession() {
        return session;
    }

    User getUser() {
        return user;
    }

    /**
     * Set the name of the current screen.
     *
     * @param screenName the screen's name.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Set the session's timeout.
     * <pre>
     * This method accepts a long argument that describes the timeout in seconds.
     *
     * Default: 30 * 60  * 1000 ms (30 minutes)
     * </pre>
     *
     * @param sessionTimeoutSec the session's timeout in seconds.
     */
    public void setSessionTimeout(long sessionTimeoutSec) {
        // The multiplication is done in long, e.g. 60 s gives 60,000 ms. Only sessions created
        // after this call use the new value.
        this.sessionTimeoutMs = 1000 * sessionTimeoutSec;
    }

    /**
     * Set the ISAEndPoint.
     * The end point is the URL address used to send data to ISA atom client.
     *
     * @param endPoint the URL address end point.
     */
    public void setIBEndPoint(String endPoint) {
        // Read only when the atom tracker is first created in initTracker; changing it afterwards
        // leaves the existing atom tracker unchanged.
        this.ibEndPoint = endPoint;
    }

    /**
     * Set the ISABulkEndPoint.
     * The end point is the bulk URL address used to send data to ISA atom client.
     *
     * @param endPointBulk the bulk URL address end point.
     */
    public void setIBEndPointBulk(String endPointBulk) {
        // Like setIBEndPoint, applied only when the atom tracker is created.
        this.ibEndPointBulk = endPointBulk;
    }

    /**
     * send the given data to the backend.
     *
     * @param map the user-given map that contains values to be sent.
     *            Must contain the destination table value that represents the type of data to be sent.
     *
     */
    public synchronized void send(Map<String, String> map) {
            // Checked before any session or user exists, so an opted-out app neither creates,
            // caches nor reports anything.
            if (AppCloudAnalytics.getInstance(context).isAppOptOut()) {
                return;
            }
            // The map must hold the destination table key; a missing table name throws a
            // NullPointerException on the next line.
            final String tableName = map.get(DataSchemeConstants.DESTINATION_TABLE_KEY);
            final String tableNameLower = tableName.toLowerCase(Locale.US);

            if (!hasSession()) {
                // The first report starts the session and user. A session or user hit is requested
                // only when the incoming report is not itself of that table, so no duplicate is
                // sent.
                initTracker(!tableNameLower.equals(DataSchemeConstants.Tables.TABLE_SESSIONS), tableNameLower.equals(DataSchemeConstants.Tables.TABLE_USERS) ? false : true);
            } else if (session.isExpired()) {
                loadSession(!tableNameLower.equals(DataSchemeConstants.Tables.TABLE_SESSIONS));
            }

            // add data
            if (tableNameLower.equals(DataSchemeConstants.Tables.TABLE_EVENTS)) {
                eventPreparer.prepare(map, this);
            } else if (tableNameLower.equals(DataSchemeConstants.Tables.TABLE_USERS)) {

                userPreparer.prepare(map, this);
                // Saved after preparing so the new change id and merged properties are cached.
                saveUser();
            } else if (tableNameLower.equals(DataSchemeConstants.Tables.TABLE_SESSIONS)) {
                sessionPreparer.prepare(map, this);
                // Only session reports persist the session; other reports update its last event
                // time in memory only.
                saveSession();
            }

            ACALog.debug("Reporting to " + tableName + ":  [" + map + "]", ACALog.Scope.USER);
            // Dry run still prepares the report and caches the session or user; only the network
            // call is skipped.
            if (!AppCloudAnalytics.getInstance(context).isDryRun()) {
                atomTracker.track(tableName, map);
            } else {
                ACALog.debug("Dry run - report not sent", ACALog.Scope.USER);
            }

            // update the last event sent
            session.updateLastEventSentAt();

    }


    /**
     * @return The current internal user id.
     */
    public synchronized String getInternalUserId() {

        if (!hasSession()) {
            // May itself send a session report and a user report before the id is returned.
            initTracker(true, true);
        }
        return user.getId();
    }

    /**
     * Initialize the atom tracker (if needed), the session and the user.
     */
    private void initTracker(boolean shouldCreateSessionHit, boolean shouldCreateUserHit) {
        ACALog.debug("Initializing tracker...");

        long start = System.nanoTime();

        // Only create a new tracker if one doesn't already exist for this appToken
        if (atomTracker == null) {
            // Created once per Tracker; the endpoints in effect at this moment are the ones it
            // keeps.
            this.atomTracker =
                    AppCloudAnalytics.getInstance(context).getAtomFactory().newTracker(appToken);

            atomTracker.setISAEndPoint(ibEndPoint);
            atomTracker.setISABulkEndPoint(ibEndPointBulk);
        }

        // Order matters: loadSession assigns the session before sending its hit, so the nested
        // send sees hasSession() true and does not re-enter initTracker. The user is still unset
        // during that nested session hit.
        loadSession(shouldCreateSessionHit);

        loadUser(shouldCreateUserHit);

        ACALog.logElapsed("Initialized tracker", start);
    }


    /**
     * Load session from cache, if one exists.
     * If no stored session exists or if the stored session is expired, create a new one.
     * If requested, a session report is sent for the new session.
     */
    private void loadSession(boolean shouldCreateSessionHit) {
        // Load a session that was stored for this app token and check if it's expired.
        final String key = "com.ironsource.appcloud.analytics.PREF_KEY_SAVED_SESSION_WITH_TOKEN_" + appToken;
        // Absent or unreadable JSON yields null and falls through to creating a new session.
        session = CachePrefs.getObject(context, key, Session.class);

        if (session != null && !session.isExpired()) {
            ACALog.info("Found a valid cached session", ACALog.Scope.USER);
        } else {
            ACALog.info((session == null ? "No cached session" : "Session expired") + ". Creating new session...", ACALog.Scope.USER);
            // Assigned before send so the nested call finds a session and skips initialization.
            session = new Session(sessionTimeoutMs);
            if (shouldCreateSessionHit) {
                // Goes through send, so opt-out and dry run apply to this hit too.
                send(new HitBuilders.SessionBuilder().build());
            }
        }



        if (AppCloudAnalytics.getInstance(context).isLoggingEnabled()) {
            ACALog.debug("session: " + Utils.toJson(session));
        }
    }

    /**
     * Save a {@code Session} to the Application Preferences
     */
    private void saveSession() {
        final String key = "com.ironsource.appcloud.analytics.PREF_KEY_SAVED_SESSION_WITH_TOKEN_" + appToken;
        CachePrefs.putObject(context, key, session);
    }

    /**
     * INTERNAL
     * Load user from cache, if one exists. A new user is created if one does not exist.
     *
     * If a user with the same app token was already stored in cache,
     * it is compared with a new user that has the same ID and the external values of the loaded user.
     * If the loaded user is not up-to-date, the new user replaces it.
     */
    private void loadUser(boolean shouldCreateUserHit) {
        // Load a user that was stored for this app token and check if it is still up-to-date.
        final String key = "com.ironsource.appcloud.analytics.PREF_KEY_SAVED_USER_WITH_TOKEN_" + appToken;
        user = CachePrefs.getObject(context, key, User.class);

        if (user == null) {
            ACALog.info("No cached user. Creating new user for the first time...", ACALog.Scope.USER);
            user = new User(context);
            if (shouldCreateUserHit) {
                send(new HitBuilders.UserBuilder().build());
            }
        } else {
            // The fresh user carries current device data; id, custom dimensions and external
            // properties are copied so only device-derived fields can differ from the cached one.
            User newUser = new User(context);
            newUser.setId(user.getId());
            newUser.copyExternalValuesFromCachedUser(user);
            // equals ignores the user id and compares device, app, locale and UTC offset data, so
            // for example an OS update or a locale change replaces the cached user.
            if (!user.equals(newUser)) {
                ACALog.info("Detected change in user data (cached user is not up-to-date) - updating user...", ACALog.Scope.USER);
                // The replacement is cached only when a user report is later sent through send.
                user = newUser;
                if (shouldCreateUserHit) {
                    send(new HitBuilders.UserBuilder().build());
                }
            } else {
                ACALog.info("Found a valid cached user", ACALog.Scope.USER);
            }
        }

        if (AppCloudAnalytics.getInstance(context).isLoggingEnabled()) {
            ACALog.debug("user: " + Utils.toJson(user));
        }




    }

    /**
     * Save a {@code User} to the Application Preferences
     */
    private void saveUser() {
        final String key = "com.ironsource.appcloud.analytics.PREF_KEY_SAVED_USER_WITH_TOKEN_" + appToken;
        CachePrefs.putObject(context, key, user);
    }

    /**
     * The session doubles as the initialized flag for send and getInternalUserId.
     */
    private boolean hasSession() {
        return session != null;
    }

}
