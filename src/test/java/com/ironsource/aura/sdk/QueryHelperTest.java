package com.ironsource.aura.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.Base64;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.ironsource.appmanager.app.StubServerTest;
import com.ironsource.aura.sdk.feature.delivery.ApkDeliveryMethod;
import com.ironsource.aura.sdk.feature.delivery.ApkDeliveryStatus;
import com.ironsource.aura.sdk.feature.delivery.database.ApkDeliveryDBItem;
import com.ironsource.aura.sdk.feature.delivery.database.PlayDownloadDBItem;
import com.ironsource.aura.sdk.feature.delivery.database.QueryHelper;
import com.ironsource.aura.sdk.feature.delivery.model.Token;
import com.ironsource.aura.sdk.feature.offers.model.AppData;
import com.ironsource.aura.sdk.feature.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An SDK table row saves, is found by QueryHelper's queries and is deleted (ActiveAndroid stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QueryHelperTest extends StubServerTest {

    @Test
    public void apkDeliveryRowIsSavedFoundAndDeleted() {
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDatabaseName("aura_sdk.db").setDatabaseVersion(4)
                .addModelClass(ApkDeliveryDBItem.class).addModelClass(PlayDownloadDBItem.class).create(), false);
        String json = "{\"catalog_id\":5,\"catalog_app_id\":\"com.stubgames.puzzle\",\"delivery_methods\":[{\"type\":\"apk\","
                + "\"properties\":{\"delivery_url\":\"" + server.baseUrl() + "/aura/apk/puzzle.apk\",\"version_code\":3}}]}";
        Token token = AppData.decodeToken(Base64.encodeToString(json.getBytes(), Base64.DEFAULT));
        ApkDeliveryMethod method = new ApkDeliveryMethod.Builder(new Settings(RuntimeEnvironment.getApplication(), null, null, null, 0, 0)).build();
        ApkDeliveryDBItem item = new ApkDeliveryDBItem(token,
                token.getDeliveryMethodByType(com.ironsource.aura.sdk.feature.delivery.model.DeliveryMethodData.Type.DOWNLOAD_AND_INSTALL_APK).getProperties(),
                method);

        long id = item.save();

        ApkDeliveryDBItem queued = QueryHelper.dequeueApkDeliveryItem();
        assertEquals(id, (long) queued.getId());
        assertEquals("mc", queued.getCatalog());
        assertEquals(3, queued.getVersionCode());
        queued.setStatus(ApkDeliveryStatus.IN_DOWNLOAD_MANAGER);
        queued.setDownloadManagerRequestId(42);
        queued.save();
        assertNull(QueryHelper.dequeueApkDeliveryItem());
        assertEquals(id, (long) QueryHelper.getApkDeliveryInProgress().getId());
        assertEquals(id, (long) QueryHelper.getApkDeliveryItemByDownloadManagerRequestId(42).getId());

        QueryHelper.getItemByPackageName(ApkDeliveryDBItem.class, "com.stubgames.puzzle").delete();
        assertNull(QueryHelper.getItemByPackageName(ApkDeliveryDBItem.class, "com.stubgames.puzzle"));
    }
}
