/*
 * Reporting operations implemented by AnalyticsReportManager: user-level properties and details
 * that are sent only when they change, plus conversion, error and user events sent as analytics
 * hits.
 */
package com.ironsource.aura.sdk.analytics;

import android.util.SparseArray;

public interface IReporter {

    void reportUserCustomDimension(int customDimensionIndex, String value);

    void reportEventError(AnalyticsReportManager.EventError errorInfo);

    void reportEventConversion(String conversionType, String offerId, String mainEntry, String catalog, boolean mainItem, SparseArray<String> customDimensions);

    void reportCustomerData(String customerBrand, String customerName, String customerEnvironment);

    void reportProductDetails(String productName, String productVersionName, int productVersionCode);

    void reportEventUser(String actionKey, String value);

}
