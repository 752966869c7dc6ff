// Stand-in for the atom tracker SDK (io.ironsourceatom.sdk), which no reachable registry serves: a
// small working replacement. track() queues each event of a stream; a flush POSTs one event as
// {"table", "data", "token"} to the endpoint, several as {"table", "data": [..], "bulk": true, "token"}
// to the bulk endpoint. Only the members the project calls.
package io.ironsourceatom.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sends the events of one auth token. Events wait in a queue per stream until the flush interval has
 * passed or the bulk size is reached, and while the network is not allowed or a send fails.
 */
public class IronSourceAtomTracker {

    private static final String TAG = "IronSourceAtom";

    private final IronSourceAtomFactory factory;
    private final String auth;
    private String endPoint;
    private String bulkEndPoint;
    private final Map<String, List<String>> queues = new HashMap<>();

    IronSourceAtomTracker(IronSourceAtomFactory factory, String auth) {
        this.factory = factory;
        this.auth = auth;
    }

    public void setISAEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public void setISABulkEndPoint(String bulkEndPoint) {
        this.bulkEndPoint = bulkEndPoint;
    }

    /**
     * Queues the event (its entries as a JSON object) for the stream.
     */
    public void track(String stream, Map<String, String> data) {
        String json = new JSONObject(data).toString();
        int queued;
        synchronized (queues) {
            List<String> queue = queues.get(stream);
            if (queue == null) {
                queue = new ArrayList<>();
                queues.put(stream, queue);
            }
            queue.add(json);
            queued = queue.size();
        }
        if (queued >= factory.config.bulkSize) {
            factory.executor.execute(() -> flush(stream));
        } else if (queued == 1) {
            scheduleFlush(stream);
        }
    }

    private void scheduleFlush(String stream) {
        factory.executor.schedule(() -> flush(stream), factory.config.flushIntervalMs, TimeUnit.MILLISECONDS);
    }

    private void flush(String stream) {
        List<String> events;
        synchronized (queues) {
            events = queues.remove(stream);
        }
        if (events == null || events.isEmpty()) {
            return;
        }
        String url = events.size() == 1 ? endPoint : bulkEndPoint;
        boolean sent = false;
        if (isNetworkAllowed()) {
            try {
                sent = events.size() == 1 ? post(url, body(stream, events.get(0), false))
                        : post(url, body(stream, new JSONArray(events).toString(), true));
            } catch (IOException | JSONException | RuntimeException e) {
                if (factory.config.errorReporting) {
                    Log.e(TAG, "sending " + stream + " failed: " + e);
                }
                if (factory.config.printStackTrace) {
                    e.printStackTrace();
                }
            }
        }
        if (!sent) {
            // Kept, ahead of newer events, for the next flush.
            synchronized (queues) {
                List<String> newer = queues.remove(stream);
                if (newer != null) {
                    events.addAll(newer);
                }
                queues.put(stream, events);
            }
            scheduleFlush(stream);
        }
    }

    private String body(String stream, String data, boolean bulk) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("table", stream);
        body.put("data", data);
        if (bulk) {
            body.put("bulk", true);
        }
        body.put("token", auth);
        return body.toString();
    }

    private boolean post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (factory.config.logType == IsaConfig.LOG_TYPE.DEBUG) {
                Log.d(TAG, "POST " + url + " -> " + status);
            }
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private boolean isNetworkAllowed() {
        ConnectivityManager cm = (ConnectivityManager) factory.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.isRoaming() && !factory.config.allowedOverRoaming) {
            return false;
        }
        int type = info.getType() == ConnectivityManager.TYPE_WIFI
                ? IronSourceAtomFactory.NETWORK_WIFI : IronSourceAtomFactory.NETWORK_MOBILE;
        return (factory.config.allowedNetworkTypes & type) != 0;
    }
}
