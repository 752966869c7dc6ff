/*
 * Collects device, app and advertising-ID details into a JSON client-data object, which becomes
 * available only after an asynchronous advertising-ID fetch finishes. The constructor starts the
 * fetch. The fetch callback builds the JSON, wraps it in ClientData, runs every callback queued by
 * whenReady in order, and then clears the queue. Before that point, whenReady and putAll defer
 * their work by queueing callbacks; after it, they act at once on the stored ClientData. addParam
 * writes into the stored JSON itself, while withParams returns an extended copy and leaves the
 * stored object unchanged.
 */
package com.ironsource.apeapi.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ironsource.apeapi.device.CarrierInfo;
import com.ironsource.apeapi.internal.callback.ResultCallback;
import com.ironsource.apeapi.internal.identity.AdIdProvider;
import com.ironsource.apeapi.internal.identity.IdFetcher;
import com.ironsource.apeapi.internal.log.APELogManager;
import com.ironsource.apeapi.internal.util.CommonUtils;
import com.ironsource.apeapi.internal.util.DeviceTimeInfo;
import com.ironsource.apeapi.internal.util.NetworkTypeUtils;
import com.ironsource.apeapi.internal.util.PackageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the client data JSON.
 * <p/>
 * Notice there is an asynchronous method of building client data which requires a <code>Callback</code>
 * because of the need to fetch the Google advertising ID.
 */
final class ClientDataBuilder {

    private String appBundle;
    private String appKey;

    /**
     * Null until the advertising-ID callback runs. Whether it is non-null decides if whenReady and
     * putAll act immediately or queue their work.
     */
    private ClientData clientData;
    /**
     * Callbacks waiting for clientData. They run in the order they were added, then the list is
     * emptied once the fetch completes.
     */
    private ArrayList<ResultCallback<ClientData>> pendingCallbacks = new ArrayList<>();

    ClientDataBuilder(Context context, String appBundle, String appKey) {

        this.appBundle = appBundle;
        this.appKey = appKey;
        pendingCallbacks = new ArrayList<>();

        // Called from the constructor, so the fetch begins as soon as the builder exists and
        // client data can never be ready before construction returns.
        fetchAdvertisingId(context);
    }

    private void fetchAdvertisingId(Context context) {

        // The deferred build keeps the application context rather than the context the caller
        // passed in.
        final Context appContext = context.getApplicationContext();

        IdFetcher.getInstance().fetch(
                appContext,
                new ResultCallback<AdIdProvider.AdIdInfo>() {
                    @Override
                    public void onResult(AdIdProvider.AdIdInfo info) {

                        // A null info is logged but still produces client data; only the gaid and
                        // late entries are left out.
                        if (info == null) {
                            APELogManager.error("Could not retrieve GAID", APELogManager.ELogScope.LIB_DEVELOPER);
                        }

                        // Assigned before the queue is drained. If a queued callback calls
                        // whenReady again, that call runs at once instead of adding to the list
                        // being iterated.
                        clientData = new ClientData(buildClientData(appContext, info));

                        for (ResultCallback<ClientData> clientDataCallback : pendingCallbacks) {
                            clientDataCallback.onResult(clientData);
                        }

                        // Cleared so that each queued callback runs only once.
                        pendingCallbacks.clear();
                    }
                });

    }

    /**
     * Execute the passed callback when client data is ready.
     */
    void whenReady(ResultCallback<ClientData> callback) {

        // Once data exists, the callback runs synchronously on the calling thread. Before that, it
        // runs later, inside the fetch callback.
        if (clientData != null) {
            callback.onResult(clientData);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    /**
     * Wraps a single pair in a map so it takes the same immediate-or-deferred path as putAll.
     */
    void put(String key, Object value) {
        Map<String, Object> param = new HashMap<>();
        param.put(key, value);
        putAll(param);
    }

    void putAll(final Map<String, Object> params) {

        final Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();

        // Pairs are written into the stored ClientData itself, so they appear in every later
        // toJsonString and withParams result.
        if (clientData != null) {
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                clientData.addParam(entry.getKey(), entry.getValue());
            }
        } else {
            // When client data is not ready, the pairs are applied inside a queued callback after
            // the fetch completes. The iterator created above is consumed at that later time.
            whenReady(new ResultCallback<ClientData>() {
                @Override
                public void onResult(ClientData data) {
                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> entry = iterator.next();
                        data.addParam(entry.getKey(), entry.getValue());
                    }
                }
            });
        }
    }

    /**
     * Pack all client data parameters into a JSON object.
     */
    private JSONObject buildClientData(Context context, AdIdProvider.AdIdInfo adIdInfo) {

        // Filled in two try blocks. An exception in the first returns only the keys added before
        // it. An exception in the second keeps everything added up to the failing step and then
        // still returns params.
        JSONObject params = new JSONObject();

        try {

            // LOCALE
            String l = CommonUtils.getLocaleString();
            if (!TextUtils.isEmpty(l)) {
                params.put("l", l);
            }

            // Without advertising-ID info, both gaid and late are omitted. When info is present,
            // late is always sent, while gaid is sent only if it is non-empty.
            if (adIdInfo != null) {

                // GOOGLE ADV ID
                String gaid = adIdInfo.getGaid();
                if (!TextUtils.isEmpty(gaid)) {
                    params.put("gaid", gaid);
                }

                // LIMITED ADV TRACKING
                params.put("late", String.valueOf(adIdInfo.getLate()));
            }

            // APP KEY
            params.put("ap", appKey);

            // APP BUNDLE
            params.put("ab", appBundle);

            // APP VERSION NAME
            params.put("cv", PackageUtils.getAppVersionName(context));

            // API VERSION
            params.put("apiv", 20150330);

            // CLIENT ID
            params.put("cid", context.getPackageName());

            // APP VERSION CODE
            params.put("cvc", String.valueOf(PackageUtils.getAppVersionCode(context)));

            // DEVICE OS NAME
            params.put("os", "Android");

            // DEVICE OS VERSION
            params.put("osv", Build.VERSION.RELEASE);

            // DEVICE OS VERSION CODE
            params.put("osvc", Integer.toString(Build.VERSION.SDK_INT));

            // DEVICE OS FINGERPRINT
            params.put("osfp", Build.FINGERPRINT);

            // DEVICE
            params.put("d", Build.DEVICE);

            // DEVICE MODEL
            params.put("dmo", Build.MODEL);

            // DEVICE MANUFACTURER
            params.put("dma", Build.MANUFACTURER);

            // DEVICE PRODUCT NAME
            params.put("dp", Build.PRODUCT);

            // DEVICE BRAND
            params.put("db", Build.BRAND);

            // DEVICE REGION
            String dr = DeviceTimeInfo.getRegion();
            if (!TextUtils.isEmpty(dr)) {
                params.put("dr", dr);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return params;
        }


        try {

            // DEVICE TIMESTAMP
            long dts = -1;
            // dts stays at -1 when DeviceTimeInfo throws IllegalArgumentException, and -1 causes
            // the key to be omitted. das below follows the same rule.
            try {
                dts = DeviceTimeInfo.getTimestamp();
            } catch (IllegalArgumentException ignored) {
            }

            if (dts != -1) {
                params.put("dts", String.valueOf(dts));
            }

            // DEVICE SYSTEM UPTIME
            long das = -1;
            try {
                das = DeviceTimeInfo.getSince();
            } catch (IllegalArgumentException ignored) {
            }

            if (das != -1) {
                params.put("das", String.valueOf(das));
            }

            // DEVICE COUNTRY
            String dc = DeviceTimeInfo.getCountry();
            if (!TextUtils.isEmpty(dc)) {
                params.put("dc", dc);
            }

            // DEVICE SUPPORTED ABIS
            ArrayList<String> dcsa = new ArrayList<>();
            // On API 21 and later, the full ABI list is copied. Older versions expose only the two
            // CPU_ABI fields, and each is added only if non-empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (String abi : Build.SUPPORTED_ABIS) {
                    dcsa.add(abi);
                }
            } else {
                if (!TextUtils.isEmpty(Build.CPU_ABI))
                    dcsa.add(Build.CPU_ABI);

                if (!TextUtils.isEmpty(Build.CPU_ABI2))
                    dcsa.add(Build.CPU_ABI2);
            }

            // dcsa is sent as a JSON array and is left out entirely when no ABI was found.
            if (!dcsa.isEmpty()) {
                params.put("dcsa", new JSONArray(dcsa));
            }

            // CARRIER
            if (CarrierInfo.isAvailable(context)) {

                // Carrier values are read only when CarrierInfo reports availability. Each value
                // is added only if it is non-null, so an empty string is still sent.
                String smm = CarrierInfo.getSimMarketingName(context);
                if (smm != null) {
                    params.put("smm", smm);
                }

                String so = CarrierInfo.getSimOperator(context);
                if (so != null) {
                    params.put("so", so);
                }

                String nmm = CarrierInfo.getNetworkMarketingName(context);
                if (nmm != null) {
                    params.put("nmm", nmm);
                }

                String no = CarrierInfo.getNetworkOperator(context);
                if (no != null) {
                    params.put("no", no);
                }
            }

            String nt = NetworkTypeUtils.getNetworkType(context);
            if (!TextUtils.isEmpty(nt)) {
                params.put("nt", nt);
            }

            // debug only
            if (APEAPIManager.INSTANCE.getConfig().getDebugMode()) {
                // In debug mode, every collected key and value is logged after collection, so the
                // log reflects the final contents of params.
                Iterator<String> keySet = params.keys();
                while (keySet.hasNext()) {
                    String key = keySet.next();
                    String value = params.get(key).toString();
                    APELogManager.debug("cd - " + key + ": " + value,
                            APELogManager.ELogScope.LIB_DEVELOPER);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return params;
    }


    /**
     * Wrapper around the client-data JSON. addParam mutates the wrapped object, while withParams
     * works on a copy.
     */
    public static class ClientData {

        private JSONObject json;

        private ClientData(JSONObject json) {
            this.json = json;
        }

        public String toJsonString() {
            return json.toString();
        }

        public String withParams(Map<String, String> params) {

            JSONObject newObj;
            String result;

            try {
                // Copies the JSON by serializing and reparsing it, so the extra params never reach
                // the stored JSON. If reparsing fails, the unmodified JSON string is returned.
                newObj = new JSONObject(json.toString());
            } catch (JSONException e) {
                return toJsonString();
            }

            Iterator it = params.entrySet().iterator();
            // A pair whose put throws JSONException is skipped, and the remaining pairs are still
            // added. An existing key is overwritten in the copy: stored nt=wifi with {nt: lte}
            // yields nt=lte.
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                try {
                    APELogManager.debug("additional cd param - " + pairs.getKey() + ": " + pairs.getValue(),
                            APELogManager.ELogScope.LIB_DEVELOPER);

                    newObj.put((String) pairs.getKey(), pairs.getValue());
                } catch (JSONException ignored) {
                }
            }

            result = newObj.toString();

            return result;
        }

        /**
         * Private, but reachable from the enclosing builder's putAll. A JSONException from put is
         * swallowed, so a rejected pair is simply not added and the existing value under that key
         * is kept.
         */
        private void addParam(String key, Object value) {

            APELogManager.debug("called", APELogManager.ELogScope.LIB_DEVELOPER);

            try {

                APELogManager.debug("adding param - " + key + ": " + value,
                        APELogManager.ELogScope.LIB_DEVELOPER);

                json.put(key, value);

            } catch (JSONException e) {
            }
        }
    }
}
