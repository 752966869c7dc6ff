/*
 * Checks an APK file's Ed25519 signature off the main thread and reports the outcome to a
 * listener. verifyApkSignatureAsync picks the key and signature, an AsyncTask runs verifySignature
 * in the background, and the result is delivered back on the main thread. The curve parameters are
 * created once and shared by all checks.
 */
package com.ironsource.aura.sdk.feature.delivery.apk.security;

import android.content.Context;
import android.os.AsyncTask;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.Utils;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAParameterSpec;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;
import com.ironsource.aura.sdk.feature.delivery.database.ApkDeliveryDBItem;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.utils.SharedPreferencesProxy;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.SignatureException;

public class SecurityHelper {

    /**
     * Lazily created by getParameterSpec and reused by every verification.
     */
    private static EdDSAParameterSpec parameterSpec;

    public static void verifyApkSignatureAsync(final Context context, final String path, final ApkDeliveryDBItem item, final OnVerifyApkSignatureListener listener) {

        ALog.INSTANCE.d("Using Primary Key? " + item.isUsePrimaryKey());

        SharedPreferencesProxy keys = new SharedPreferencesProxy(context, "Keys");

        // The item's primary-key flag selects both the stored public key and the matching
        // signature, so the two always come from the same pair.
        final String publicKey = keys.getString(item.isUsePrimaryKey() ? "PrimaryKey" : "BackupKey");
        final String signature = item.isUsePrimaryKey() ? item.getPrimarySignature() : item.getSecondarySignature();

        new AsyncTask<Void, Void, Boolean>() {
            // Carries an exception from the background step to onPostExecute; it stays null when
            // verification simply returns false, so the listener can receive null.
            Exception error;

            @Override
            protected Boolean doInBackground(final Void[] param) {
                long startTime = System.nanoTime();
                boolean valid;
                try {
                    valid = verifySignature(path, signature, publicKey);
                } catch (Exception e) {
                    e.printStackTrace();
                    error = e;
                    valid = false;
                }

                ALog.INSTANCE.logPerformance("APK verification process completed", startTime);
                if (valid) {
                    ALog.INSTANCE.d("Successfully verified the apk at: " + path);
                } else {
                    ALog.INSTANCE.e("Failed to verify APK at: " + path);
                }

                return valid;
            }


            @Override
            protected void onPostExecute(final Boolean valid) {
                // Runs on the main thread after doInBackground, so the listener is called there.
                if (valid) {
                    listener.onVerificationSuccessful();
                } else {
                    listener.onVerificationFailed(error);
                }
            }
        }.execute();
    }

    private static boolean verifySignature(String path, String signature, String publicKey) throws IOException,
                                                                                                   InvalidKeyException, SignatureException {
        // Both the key and the signature are stored as hex strings and decoded to bytes before
        // use.
        final byte[] publicKeyBytes = Utils.hexToBytes(publicKey);
        EdDSAPublicKeySpec pKey = new EdDSAPublicKeySpec(publicKeyBytes, getParameterSpec());
        EdDSAPublicKey ePublicKey = new EdDSAPublicKey(pKey);
        EdDSAEngine edDSAEngine = new EdDSAEngine();
        edDSAEngine.initVerify(ePublicKey);
        // The signature is checked against the file's SHA-512 digest, not the raw file bytes, so
        // the signer must sign that 64-byte digest.
        edDSAEngine.update(new SHA512(path).generateHash());
        byte[] signContainer = Utils.hexToBytes(signature);
        return edDSAEngine.verify(signContainer);
    }

    /**
     * Synchronized because background tasks may call it concurrently; the first caller builds the
     * spec and later callers reuse it.
     */
    private static synchronized EdDSAParameterSpec getParameterSpec() {
        if (parameterSpec == null) {
            long startTime = System.nanoTime();
            parameterSpec = EdDSANamedCurveTable.getByName("ed25519-sha-512");
            ALog.INSTANCE.logPerformance("Created EdDSAParameterSpec", startTime);
        }
        return parameterSpec;
    }
}
