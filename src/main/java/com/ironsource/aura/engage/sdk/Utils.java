package com.ironsource.aura.engage.sdk;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ironsource.aura.sdk.network.volley.VolleyRequestManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new PostProcessingEnabler())
            .create();

    /*package*/ static Gson getGson() {
        return gson;
    }

    /*package*/ static String toJson(Gson gson, Object jsonInterface) {
        return gson.toJson(jsonInterface);
    }

    /*package*/ static <T> T fromJson(Gson gson, String json, Type classOfT) {
        return gson.fromJson(json, classOfT);
    }


    /*package*/ static boolean containsInstalledApp(Context context, String packageName) {
        return getInstalledAppPackages(context).contains(packageName);
    }

    /**
     * Validates a url. Urls that are not network urls (e.g. custom schemes) are considered valid.
     *
     * @param url - url that was received from backend.
     * @return true - if url is valid
     */
    /*package*/ static boolean isValidWebUrl(String url) {
        if (!URLUtil.isNetworkUrl(url)) {
            return true;
        }

        return Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * return: a == b, or a.equals(b)
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Enables or disables a component in the PackageManager.
     *
     * @param context     - app context
     * @param className   - component class
     * @param enableState - true - enable component, false - disable component
     */
    /*package*/
    static void setComponentState(Context context, Class className, boolean enableState) {
        if (enableState == isComponentEnabled(context, className)) {
            EngageLog.debug("Skipping " + (enableState ? "enable" : "disable") + " component - " + className + " is already " + (enableState ? "enabled" : "disabled"));
            return;
        }

        int state = enableState ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        EngageLog.debug((enableState ? "Enabling" : "Disabling") + " component - " + className + "...");

        ComponentName component = new ComponentName(context, className);

        PackageManager packageManager = context.getPackageManager();

        packageManager.setComponentEnabledSetting(
                component,
                state,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Checks if component is enabled.
     *
     * @param context   - app context
     * @param className - component class
     * @return true - if component is enabled, false - otherwise
     */
    private static boolean isComponentEnabled(Context context, Class className) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName component = new ComponentName(context, className);
        return packageManager.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Get package names of installed non-system applications, plus system applications
     * listed in the settings.
     *
     * @param context - app context
     * @return set of package names
     */
    /*package*/
    static Set<String> getInstalledAppPackages(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<String> allAppsFromServer = EngagePreferences.getInstance(context).getSettings().getPreloadedAppsToInclude();

        List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        Set<String> installedList = new HashSet<>();

        if (installedApplications != null) {
            for (ApplicationInfo info : installedApplications) {
                // contains installed and preloaded apps
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    installedList.add(info.packageName);
                } else if (allAppsFromServer.contains(info.packageName)) {
                    installedList.add(info.packageName);
                }
            }
        }

        return installedList;
    }

    /**
     * Checks if network is connected.
     *
     * @param context
     * @return true - connected, otherwise false
     */
    /*package*/
    static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Checks if network is roaming
     *
     * @param context
     * @return true - roaming, otherwise false
     */
    /*package*/
    static boolean isRoaming(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isRoaming();
    }

    /**
     * Checks if network is mobile data
     *
     * @param context
     * @return true - mobile data, otherwise false
     */
    /*package*/
    static boolean isMobileData(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /*package*/
    static boolean isBackgroundDataRestricted(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isBackgroundDataRestricted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            switch (connectivityManager.getRestrictBackgroundStatus()) {
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                    isBackgroundDataRestricted = true;
                    break;
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                    isBackgroundDataRestricted = false;
                    break;
            }
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED) {
                isBackgroundDataRestricted = true;
            }
        }

        return isBackgroundDataRestricted;
    }

    /**
     * @param context a context.
     * @return Returns the most recent active network information (we make sure that result is
     * connected).
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isConnected()) {
            return null;
        }

        return networkInfo;
    }

    /**
     * Check if network services access allowed.
     *
     * @param context       - context
     * @param isRoamingNetworkAllowed   - true = allowed, otherwise false
     * @param isMobileDataNetworkAllowed
     * @return true = allowed, otherwise false
     */
    /*package*/
    static boolean canUseNetwork(Context context, boolean isRoamingNetworkAllowed, boolean isMobileDataNetworkAllowed) {
        boolean canUseNetwork = false;

        if (!Utils.isNetworkConnected(context)) {
            EngageLog.debug("No connectivity");
        } else if (!isRoamingNetworkAllowed && Utils.isRoaming(context)) {
            EngageLog.debug("Roaming not allowed");
        } else if (!isMobileDataNetworkAllowed && Utils.isMobileData(context)) {
            EngageLog.debug("Not allowed over mobile data");
        } else {
            canUseNetwork = true;
        }

        return canUseNetwork;
    }

    /**
     * Submits a job to the job scheduler, the required network type is chosen according to
     * the roaming and mobile data settings.
     *
     * @param context context
     */
    /*package*/
    static void scheduleJob(Context context, int jobId, Class<? extends JobService> componentName) {
        boolean isMobileDataAllowed   = VolleyRequestManager.INSTANCE.isAllowedOverMobileData();
        boolean isRoamingAllowed = VolleyRequestManager.INSTANCE.isAllowedOverRoaming();

        // do not schedule job if background data is restricted
        if (Utils.isBackgroundDataRestricted(context)) {
            String message = "Can't reschedule \"" + componentName.getSimpleName()  + "\" since background data is restricted";
            EngageLog.warning(message);
            ExceptionReporter.reportException(new RuntimeException(message));
            return;
        }

        // the "not roaming" network type is only available from API level 24
        if (!isRoamingAllowed && isRoaming(context) && isMobileDataAllowed && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String message = "Can't reschedule \"" + componentName.getSimpleName() + "\" type 'not roaming' cannot be enforced on Android Marshmallow JobScheduler";
            EngageLog.warning(message);
            return;
        }

        JobInfo.Builder jobBuilder = new JobInfo.Builder(jobId, new ComponentName(context.getPackageName(), componentName.getName()));
        final int network;
        if (!isMobileDataAllowed) {
            network = JobInfo.NETWORK_TYPE_UNMETERED;
        } else if (!isRoamingAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            network = JobInfo.NETWORK_TYPE_NOT_ROAMING;
        } else {
            network = JobInfo.NETWORK_TYPE_ANY;
        }

        jobBuilder.setRequiredNetworkType(network);
        jobBuilder.setPersisted(true);
        jobBuilder.setOverrideDeadline(86400000L);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int result = jobScheduler.schedule(jobBuilder.build());

        if (result == JobScheduler.RESULT_SUCCESS) {
            EngageLog.debug("Successfully scheduled with JobScheduler (Required network = " + network + ")...");
        } else {
            EngageLog.error("Failed to scheduled with JobScheduler - bad parameters supplied to builder (Required network = " + network + ")...");
        }
    }

    /**
     * Return an array of all of the keys in a JSONObject, or empty array in case object is empty
     *
     * @param jsonObject
     * @return array of keys
     */
    static String[] getJsonKeys(JSONObject jsonObject) {
        JSONArray names = jsonObject.names();
        if (names == null) {
            return new String[0];
        }
        String[] keys = new String[names.length()];
        try {
            for (int i = 0; i < names.length(); i++) {
                keys[i] = names.getString(i);
            }
        } catch (JSONException e) {
            EngageLog.error(e.toString());
        }
        return keys;
    }

    /**
     * Recreate a resource image according to the selected scale
     *
     * @param context
     * @param drawableId ID of the resource
     * @param width      Result image width
     * @param height     Result image height
     * @return scaled drawable
     */
    /*package*/
    static Drawable scaleDrawable(Context context, int drawableId, int width, int height) {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawableId);
        int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();

        // constructor matrix actions
        Matrix matrix = new Matrix();
        // define scale ratio
        matrix.postScale((float) width / bmWidth, (float) height / bmHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bmWidth, bmHeight, matrix, true);

        // Insert the new scaled image into the drawable
        return new BitmapDrawable(context.getResources(), resizedBitmap);
    }


    /*package*/
    static String encodeToken(PushAction action) {
        String jsonString = getGson().toJson(action);
        byte[] jsonBytes = jsonString.getBytes();
        byte[] encodedBytes = Base64.encode(jsonBytes, Base64.DEFAULT);
        return new String(encodedBytes);
    }

    /*package*/
    static PushAction decodeToken(String token) throws InvalidActionToken {
        // Base 64 to string
        try {
            byte[] bytes = Base64.decode(token, Base64.DEFAULT);
            String parsed = new String(bytes, "UTF-8");
            JsonParser parser = new JsonParser();
            JsonElement parse = parser.parse(parsed);
            return getGson().fromJson(parse, PushAction.class);
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            throw new InvalidActionToken();
        }
    }

}
