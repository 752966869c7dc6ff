/*
 * Holds a JSON object of short-keyed app, OS, device, SIM and network facts, filled once in the
 * constructor and later extended with the advertising ID by a background task. Until that task
 * completes, ready is false: build queues listeners and verifyReady blocks worker threads, and
 * completion sets ready, wakes waiters and fires the queued listeners once. The stored JSON is
 * read and changed after construction only through methods synchronized on this instance, so the
 * locale receiver, the task and callers can touch it from different threads. toJsonStringWith
 * serializes a merged copy and leaves the stored params unchanged.
 */
package com.ironsource.aura.sdk.feature.cd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ironsource.aura.sdk.analytics.AnalyticsConsts;
import com.ironsource.aura.sdk.analytics.AnalyticsReportManager;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.utils.ConnectivityUtil;
import com.ironsource.aura.sdk.utils.Utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the Client Descriptor which is a JSON representation of many params that describe the
 * user's profile.
 */
public final class ClientDescriptor {

    /**
     * Shared descriptor state, replaced only in buildParams during construction and afterwards
     * used under this instance's lock.
     */
    private JSONObject cdParams;
    private Context appContext;
    /**
     * Set to true once, when the lookup task finishes, whether or not an ID was found; it is also
     * written under the lock so it stays consistent with readyListeners.
     */
    private volatile boolean ready;
    /**
     * A HashSet, so a listener added twice before readiness is queued once; drained and cleared at
     * completion so each queued listener fires at most once.
     */
    private Set<OnCreateDescriptorListener> readyListeners;
    private String auraBrand;
    private String auraCustomer;
    private String auraEnvironment;

    public ClientDescriptor(Context context, String auraBrand, String auraCustomer, String auraEnvironment) {
        // The application context is used for the receiver registration and for the task, which
        // outlive the call.
        this.appContext = context.getApplicationContext();
        this.auraBrand = auraBrand;
        this.auraCustomer = auraCustomer;
        this.auraEnvironment = auraEnvironment;
        this.readyListeners = new HashSet<OnCreateDescriptorListener>();
        // cdParams must exist before the lookup task can report back into it through putCDParam.
        buildParams();
        loadGaid();
        // listen to locale changes and change the locale param accordingly in the descriptor
        appContext.registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    /**
     * Sets the callback listener that will be called whenever the descriptor is ready
     * @param listener callback listener
     */
    public void build(OnCreateDescriptorListener listener) {
        boolean runNow;
        // Checking ready and enqueueing under the same lock that completion takes means a listener
        // is either queued before the flag flips and then drained, or sees ready and runs now; it
        // cannot fall between the two.
        synchronized (this) {
            runNow = ready;
            if (!runNow) {
                this.readyListeners.add(listener);
            }
        }
        if (runNow) {
            // Invoked outside the lock on the caller's thread, so listener code does not hold this
            // monitor.
            listener.onClientDescriptorReady();
        } else {
            ALog.INSTANCE.d("Client descriptor is not ready yet - waiting for gaid to be retrieved...");
        }
    }

    /**
     * Stop the caller thread until {@link #ready} is true
     */
    public synchronized void verifyReady() {
        // Checked first because the wait below can block for as long as the lookup takes.
        Utils.verifyWorkerThread();
        if (!ready) {
            try {
                ALog.INSTANCE.d("ClientDescriptor is not ready yet - waiting...");
                // wait releases the monitor, letting the completion code enter its synchronized
                // block and call notifyAll.
                wait();
            } catch (InterruptedException e) {
                // On interrupt the method logs and returns even though ready may still be false.
                e.printStackTrace();
            }
        }
        ALog.INSTANCE.d("Got notified that ClientDescriptor is ready");
    }

    /**
     * Retrieves the GAID asynchronously
     */
    private void loadGaid() {
        // onPostExecute of an AsyncTask runs on the main thread, so listeners drained here are
        // called there.
        new GetGoogleAdvertisingIdTask(appContext) {
            @Override
            protected void onPostExecute(AdvertisingInfo o) {
                onAdvertisingIdLoaded(o);
            }

            protected void onAdvertisingIdLoaded(AdvertisingInfo ai) {
                // A missing or empty ID still marks the descriptor ready; only the gaid and late
                // keys and the analytics dimensions are skipped.
                if (ai == null || TextUtils.isEmpty(ai.advertisingId)) {
                    ALog.INSTANCE.e("Could not retrieve GAID - adInfo object is null", ALog.Scope.DEV);
                } else {
                    putCDParam(ClientDescriptionParams.GAID, ai.advertisingId);
                    // Stored as the string "true" or "false", not a JSON boolean.
                    putCDParam(ClientDescriptionParams.LIMITED_TRACKING_ENABLED, String.valueOf(ai.limitedTrackingEnabled));
                    // report GAID and limited tracking as user custom dimensions
                    AnalyticsReportManager.getInstance().reportUserCustomDimension(AnalyticsConsts.CUSTOM_DIMENSION_USER_GAID, ai.advertisingId);
                    AnalyticsReportManager.getInstance().reportUserCustomDimension(AnalyticsConsts.CUSTOM_DIMENSION_USER_LIMITED_AD_TRACKING_ENABLED, String.valueOf(ai.limitedTrackingEnabled));
                }
                Set<OnCreateDescriptorListener> listeners;
                // Locks the outer instance, the same monitor used by build, verifyReady and the
                // synchronized JSON methods, so notifyAll reaches threads waiting in verifyReady.
                synchronized (ClientDescriptor.this) {
                    ready = true;
                    ClientDescriptor.this.notifyAll();
                    // Copying before clearing lets listeners run outside the lock, and a listener
                    // that calls build from its callback takes the ready path instead of being
                    // queued again.
                    listeners = new HashSet<OnCreateDescriptorListener>(ClientDescriptor.this.readyListeners);
                    ClientDescriptor.this.readyListeners.clear();
                }
                for (OnCreateDescriptorListener listener : listeners) {
                    listener.onClientDescriptorReady();
                }
            }
        }.execute();
    }

    /**
     * Puts a single param into the descriptor.
     */
    public synchronized void putCDParam(String key, String value) {
        // With org.json a null key throws JSONException, which is printed and dropped; a null
        // value removes the key; an existing key, such as l from the locale receiver, is
        // overwritten.
        try {
            this.cdParams.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry takes and releases the lock separately, so a concurrent serialization can see
     * only part of the map applied.
     */
    public void putCDParams(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            putCDParam(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns the Client Descriptor object as JSON string which can be appended with custom (request specific) params
     * from the input object.
     * @param customParams a json object with custom params
     * @return json string
     */
    public synchronized String toJsonStringWith(JSONObject customParams) {
        String CDString;
        try {
            // copy CD (so we won't change it) & add all the custom params
            JSONObject descriptorCopy = new JSONObject(cdParams, Utils.getJsonFieldNames(cdParams));
            for (String field : Utils.getJsonFieldNames(customParams)) {
                descriptorCopy.put(field, customParams.get(field));
            }
            CDString = descriptorCopy.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // On failure the output falls back to the descriptor alone, without any custom params.
            CDString = toJsonString();
        }
        return CDString;
    }

    /**
     * Returns the client descriptor as json string.
     * @return json string
     */
    public synchronized String toJsonString() {
        return cdParams.toString();
    }

    /**
     * Builds the params of the descriptor
     */
    private JSONObject buildParams() {
        // Create Initial JSON object
        this.cdParams = new JSONObject();

        try {
            // The locale receiver overwrites this key whenever the system locale changes.
            this.cdParams.put(ClientDescriptionParams.LOCALE, Locale.getDefault().toString());
            this.cdParams.put(ClientDescriptionParams.AURA_BRAND, this.auraBrand);
            this.cdParams.put(ClientDescriptionParams.AURA_CUSTOMER, this.auraCustomer);
            this.cdParams.put(ClientDescriptionParams.AURA_ENVIRONMENT, this.auraEnvironment);
            // Stored as a number, while most other values here are strings.
            this.cdParams.put(ClientDescriptionParams.API_VERSION, 20150330);
            this.cdParams.put(ClientDescriptionParams.PACKAGE_NAME, appContext.getPackageName());
            this.cdParams.put(ClientDescriptionParams.CLIENT_VERSION_NAME, Utils.getApplicationVersionName(appContext));
            this.cdParams.put(ClientDescriptionParams.CLIENT_VERSION_CODE, String.valueOf(Utils.getApplicationVersionCode(appContext)));
            // OS:
            this.cdParams.put(ClientDescriptionParams.OS, "Android");
            this.cdParams.put(ClientDescriptionParams.OS_VERSION, Build.VERSION.RELEASE);
            this.cdParams.put(ClientDescriptionParams.OS_VERSION_CODE, Integer.toString(Build.VERSION.SDK_INT));
            this.cdParams.put(ClientDescriptionParams.OS_FINGERPRINT, Build.FINGERPRINT);
            // User device stuff
            this.cdParams.put(ClientDescriptionParams.DEVICE, Build.DEVICE);
            this.cdParams.put(ClientDescriptionParams.DEVICE_MODEL, Build.MODEL);
            this.cdParams.put(ClientDescriptionParams.DEVICE_MANUFACTURER, Build.MANUFACTURER);
            this.cdParams.put(ClientDescriptionParams.DEVICE_PRODUCT, Build.PRODUCT);
            this.cdParams.put(ClientDescriptionParams.DEVICE_BRAND, Build.BRAND);
            // RAM and CPU are added only when non-empty; the value is the raw first line read from
            // /proc/meminfo.
            String RAM = HardwareUtil.getTotalRAM(); // phone RAM
            if (!RAM.isEmpty()) {
                this.cdParams.put(ClientDescriptionParams.DEVICE_RAM, RAM);
            }
            long totalStorage; // total phone storage
            // Each storage lookup has its own catch so an IllegalArgumentException from one does
            // not skip the other; a result of NO_AVAILABLE_VALUE (-1) is still stored.
            try {
                totalStorage = HardwareUtil.getTotalExternalStorage();
                this.cdParams.put(ClientDescriptionParams.DEVICE_TOTAL_STORAGE, String.valueOf(totalStorage));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            long availableStorage; // available storage
            try {
                availableStorage = HardwareUtil.getAvailableStorage();
                this.cdParams.put(ClientDescriptionParams.DEVICE_AVAILABLE_STORAGE, String.valueOf(availableStorage));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            String cpu = HardwareUtil.getCPUModel();
            if (!cpu.isEmpty()) {
                this.cdParams.put(ClientDescriptionParams.DEVICE_CPU, cpu);
            }

            // Get some network data
            TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            // SIM and network operator fields are read only when the SIM state is ready; otherwise
            // those keys are left out.
            if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String mccMnc = telephonyManager.getSimOperator();
                if (!mccMnc.isEmpty()) {
                    this.cdParams.put(ClientDescriptionParams.SIM_MMC_MNC, mccMnc);
                }
                String simOperator = telephonyManager.getSimOperatorName();
                if (!simOperator.isEmpty()) {
                    this.cdParams.put(ClientDescriptionParams.SIM_OPERATOR, simOperator);
                }
                String nmcMnc = telephonyManager.getNetworkOperator();
                if (!nmcMnc.isEmpty()) {
                    this.cdParams.put(ClientDescriptionParams.NETWORK_MCC_MNC, nmcMnc);
                }
                String operator = telephonyManager.getNetworkOperatorName();
                if (!operator.isEmpty()) {
                    this.cdParams.put(ClientDescriptionParams.NETWORK_OPERATOR, operator);
                }
            }
            String networkType = ConnectivityUtil.getNetworkTypeAndClass(appContext);
            if (!networkType.isEmpty()) {
                this.cdParams.put(ClientDescriptionParams.NETWORK_TYPE, networkType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.cdParams;
    }

    /**
     * As a field initializer it is assigned before the constructor body runs, so it is non-null
     * when registered there.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is rechecked because onReceive may be handed any intent.
            if (intent != null && Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                putCDParam(ClientDescriptionParams.LOCALE, Locale.getDefault().toString());
            }
        }
    };

    /**
     * The parameters of the Client Descriptor
     */
    public interface ClientDescriptionParams {
        /**
         * Short JSON keys of the serialized descriptor; changing one changes the key that readers
         * of the JSON receive.
         */
        String LOCALE = "l";
        String AURA_BRAND = "ab";
        String AURA_CUSTOMER = "ac";
        String AURA_ENVIRONMENT = "ae";
        String API_VERSION = "apiv";
        String PACKAGE_NAME = "cid";
        String CLIENT_VERSION_NAME = "cv";
        String CLIENT_VERSION_CODE = "cvc";
        String OS = "os";
        String OS_VERSION = "osv";
        String OS_VERSION_CODE = "osvc";
        String OS_FINGERPRINT = "osfp";
        String DEVICE = "d";
        String DEVICE_MODEL = "dmo";
        String DEVICE_MANUFACTURER = "dma";
        String DEVICE_PRODUCT = "dp";
        String DEVICE_BRAND = "db";
        String DEVICE_RAM = "dr";
        String DEVICE_TOTAL_STORAGE = "dts";
        String DEVICE_AVAILABLE_STORAGE = "das";
        String DEVICE_CPU = "dc";
        String NETWORK_OPERATOR = "no";
        String NETWORK_TYPE = "nt";
        String SIM_MMC_MNC = "smm";
        String SIM_OPERATOR = "so";
        String NETWORK_MCC_MNC = "nmm";
        String GAID = "gaid";
        String LIMITED_TRACKING_ENABLED = "late";
    }
}
