package com.ironsource.aura.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import com.ironsource.appmanager.app.StartHost;
import com.ironsource.appmanager.app.StubServerTest;
import com.ironsource.aura.sdk.feature.delivery.apk.security.OnVerifyApkSignatureListener;
import com.ironsource.aura.sdk.feature.delivery.apk.security.SecurityHelper;
import com.ironsource.aura.sdk.feature.delivery.ApkDeliveryMethod;
import com.ironsource.aura.sdk.feature.delivery.database.ApkDeliveryDBItem;
import com.ironsource.aura.sdk.feature.delivery.model.Token;
import com.ironsource.aura.sdk.feature.offers.model.AppData;
import com.ironsource.aura.sdk.feature.settings.Settings;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.KeyPairGenerator;
import net.i2p.crypto.eddsa.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The APK check: an Ed25519 signature over the APK's SHA-512, with the key from prefs "Keys", on a
 * key pair this test makes. An APK changed after signing fails (the signed one passes in DeliveryTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignatureCheckTest extends StubServerTest {

    @Test
    public void tamperedApkFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KeyPair keys = new KeyPairGenerator().generateKeyPair();
        File apk = new File(context.getCacheDir(), "app.apk");
        Files.write(apk.toPath(), "signed APK bytes".getBytes());
        EdDSAEngine signer = new EdDSAEngine();
        signer.initSign(keys.getPrivate());
        signer.update(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(apk.toPath())));
        String signature = Utils.bytesToHex(signer.sign());
        // What Aura stores from its token after the gate.
        context.getSharedPreferences("Keys", Context.MODE_PRIVATE).edit()
                .putString("PrimaryKey", Utils.bytesToHex(((EdDSAPublicKey) keys.getPublic()).getAbyte())).commit();
        String json = "{\"catalog_id\":4,\"catalog_app_id\":\"com.stubgames.puzzle\",\"delivery_methods\":[{\"type\":\"apk\","
                + "\"properties\":{\"delivery_url\":\"" + server.baseUrl() + "/aura/apk/puzzle.apk\",\"primary_signature\":\"" + signature + "\"}}]}";
        Token token = AppData.decodeToken(Base64.encodeToString(json.getBytes(), Base64.DEFAULT));
        ApkDeliveryDBItem item = new ApkDeliveryDBItem(token, token.getDeliveryMethodDatas().get(0).getProperties(),
                new ApkDeliveryMethod.Builder(new Settings(context, null, null, null, 0, 0)).build());

        Files.write(apk.toPath(), "tampered APK bytes".getBytes());
        assertEquals("failed", verify(context, apk, item));
    }

    private static String verify(Context context, File apk, ApkDeliveryDBItem item) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        SecurityHelper.verifyApkSignatureAsync(context, apk.getPath(), item, new OnVerifyApkSignatureListener() {
            @Override
            public void onVerificationSuccessful() {
                result.set("ok");
            }

            @Override
            public void onVerificationFailed(Exception e) {
                result.set("failed");
            }
        });
        StartHost.await(() -> result.get() != null);
        return result.get();
    }
}
