/*
 * Sends caught exceptions as JSON to the error report URL in the server settings. reportException
 * first notifies any exception listener registered with the SDK. It then copies a cached device
 * and app header that is built on first use, and adds caller-supplied custom fields, a category
 * taken from the exception message, and a nested description of the exception and its causes, then
 * posts the result. init must run before any report, because the static application context is
 * used both to build the header and to send the request.
 */
package com.ironsource.aura.engage.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.ironsource.aura.sdk.network.volley.VolleyResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ExceptionReporter {

    /**
     * Built once and then reused. Changes made after the first report to the user ids, API key or
     * advertising id do not appear in later reports.
     */
    private static JSONObject reportData;

    /**
     * Holds the application context rather than the caller's context, so this static reference
     * never keeps an activity alive.
     */
    private static Context appContext;

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

     static void reportException(Exception exception) {
         reportException(exception, null);
     }

    static void reportException(Exception exception, Map<String, Object> custom) {
        try {
            SdkExceptionListener listener = AuraEngage.getInstance().getSdkExceptionListener();
            if (listener != null) {
                listener.onException(exception);
            }
            buildReportData(appContext);
            // Copies the cached header into a fresh object, so per-report fields never leak into
            // the shared reportData.
            JSONObject reportDataJson = new JSONObject(reportData, Utils.getJsonKeys(reportData));
            addCustomParams(reportDataJson, exception.getMessage(), custom);
            addExceptionData(exception, reportDataJson);
            sendReportRequest(appContext, reportDataJson.toString());
        } catch (JSONException e) {
            EngageLog.error("Failed to report exception: " + e.toString());
        }
    }

    /**
     * Synchronized so that two threads reporting at the same moment cannot both build the header;
     * together with the null check, the header is built once.
     */
    private static synchronized void buildReportData(Context context) throws JSONException {
        if (reportData == null) {
            reportData = new JSONObject();
            reportData.put("sdk_version", "0.9.9");
            reportData.put("device_os", "android");
            reportData.put("device_os_version", DeviceUtils.getOsVersion());
            reportData.put("device_os_full_name", "android " + DeviceUtils.getOsVersion());
            reportData.put("manufacturer", DeviceUtils.getManufacturer());
            reportData.put("model", DeviceUtils.getModel());
            reportData.put("device_language", DeviceUtils.getLanguage());
            reportData.put("app_package_name", DeviceUtils.getPackageName(context));
            reportData.put("app_package_version", DeviceUtils.getAppVersionName(context));
            reportData.put("operator", DeviceUtils.getNetworkOperatorName(context));
            reportData.put("api_key", EngagePreferences.getInstance(context).getApiKey());
            reportData.put("customerUserId", AuraEngage.getInstance().getCustomerUserId());
            reportData.put("customerDeviceId", AuraEngage.getInstance().getCustomerDeviceId());
            reportData.put("device_id", EngagePreferences.getInstance(context).getAdvertisingId());
            reportData.put("advertise_id", EngagePreferences.getInstance(context).getAdvertisingId());
            reportData.put("app_package_id", EngagePreferences.getInstance(context).getAppPackageId());
        }
    }

    /**
     * Null or empty custom values are skipped, and List values become JSON arrays. The category is
     * put after the custom fields, so a custom "category" key is replaced by the exception
     * message; a null message removes that key.
     */
    private static void addCustomParams(JSONObject reportDataJson, String category, Map<String, Object> custom) throws JSONException {
        if (!ValidationUtils.isEmptyMap(custom)) {
            for (Map.Entry<String, Object> entry : custom.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (!ValidationUtils.isEmptyValue(value)) {
                    if (value instanceof List) {
                        reportDataJson.put(key, new JSONArray((List) value));
                    } else {
                        reportDataJson.put(key, value);
                    }
                }
            }
        }
        reportDataJson.put("category", category);
    }

    private static void addExceptionData(Exception exception, JSONObject postObj) throws JSONException {
        JSONObject exceptionDataJson = buildExceptionJson(exception);
        postObj.put("exception_data", exceptionDataJson);
    }

    /**
     * Recurses through getCause and nests each cause under "cause". For example, a wrapper around
     * an IOException gives message, stack_trace and a cause object holding the IOException's own
     * message and trace. stack_trace is left out when the trace is empty. A JSON error is logged,
     * and whatever was filled in so far is returned.
     */
    private static JSONObject buildExceptionJson(Throwable exception) {
        JSONObject exceptionObj = new JSONObject();
        try {
            exceptionObj.put("message", exception.toString());
            StackTraceElement[] stackElements = exception.getStackTrace();
            if (stackElements != null && stackElements.length > 0) {
                List<String> stackTraceJson = new ArrayList<>();
                for (StackTraceElement ste : stackElements) {
                    stackTraceJson.add(ste.toString());
                }
                exceptionObj.put("stack_trace", new JSONArray(stackTraceJson));
            }
            if (exception.getCause() != null) {
                exceptionObj.put("cause", buildExceptionJson(exception.getCause()));
            }
        } catch (JSONException e) {
            EngageLog.error("Failed to build exception data for report");
        }
        return exceptionObj;
    }

    /**
     * Reads the settings at send time rather than caching the URL, so a later settings refresh
     * changes where reports go. With no settings or an empty URL the report is dropped after a log
     * line.
     */
    private static void sendReportRequest(Context context, String reportDataJson) {
        EngageLog.info("performExceptionReporterRequest() method called");
        ServerSettings settings = EngagePreferences.getInstance(context).getSettings();
        if (settings == null) {
            EngageLog.error("failed to report exception - no settings found");
            return;
        }
        String url = settings.getErrorsReportUrl();
        if (TextUtils.isEmpty(url)) {
            EngageLog.error("failed to report exception - error report url is missing");
            return;
        }
        // The same listener is passed as both the success callback and the error callback; both
        // outcomes only log.
        VolleyResponseListener listener = new VolleyResponseListener() {

            @Override
            public void onResponse(Object response) {
                handleResponse((JsonElement) response);
            }

            public void handleResponse(JsonElement response) {
                EngageLog.info("Response succeed for exception logger request");
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                EngageLog.error("Response fail for exception logger request");
            }
        };
        EngageRequests.createPostRequestForBody(context, url, reportDataJson, listener, listener);
    }

}
