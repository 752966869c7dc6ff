package com.ironsource.aura.engage.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Utilities class to validate data.
 */
class ValidationUtils {

    /**
     * Check whether a list is empty.
     *
     * @param list Target list.
     * @return True if list is null or empty, False otherwise.
     */
    static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Check whether a map is empty.
     *
     * @param map Target map.
     * @return True if map is null or empty, False otherwise.
     */
    static boolean isEmptyMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Check whether an object is empty.
     *
     * @param obj Target object.
     * @return True if object is null or its text is blank, False otherwise.
     */
    static boolean isEmptyValue(Object obj) {
        // Emptiness is judged through toString(). A StringBuilder of spaces counts as empty, while
        // an empty list, printed as "[]", does not.
        return (obj == null) || (obj.toString().trim().isEmpty());
    }

    /**
     * Validate value from map by key.
     *
     * @param map Source map.
     * @param key The key to search by.
     * @return True if value valid, False otherwise.
     */
    static boolean hasValue(Map<String, Object> map, String key) {
        // A String that is empty or the literal text "null" counts as absent. Any other non-null
        // value, including an empty collection, counts as present.
        return !isEmptyMap(map) && map.containsKey(key) && map.get(key) != null
               && !((map.get(key) instanceof String)
                    && (TextUtils.isEmpty((String) map.get(
                                              key)) || ((String) map.get(
                                                            key)).compareTo("null") == 0));
    }

    /**
     * Collapse Status bar.
     *
     * @param context A context.
     */
    static void collapseStatusBar(Context context) {
        try {
            // The hidden StatusBarManager is reached by reflection. A missing class or method, or
            // a refused call, is logged and otherwise ignored.
            if ((context != null) && Class.forName("android.app.StatusBarManager") != null) {
                Object statusBarService = context.getSystemService("statusbar");

                if (statusBarService != null) {
                    Class<?> statusbarmanager = Class.forName("android.app.StatusBarManager");

                    Method collapse;

                    collapse = statusbarmanager.getMethod("collapsePanels");
                    collapse.invoke(statusBarService);
                }
            }
        } catch (Exception e) {
            EngageLog.error(e.toString());
        }
    }
}
