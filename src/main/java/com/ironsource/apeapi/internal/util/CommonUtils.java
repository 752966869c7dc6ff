/*
 * Device and app helpers: a cached check of whether the app is signed with the Android debug
 * certificate, an SDK level test, AsyncTask launching that picks the executor by platform level,
 * and a locale string whose format depends on the config's debug mode.
 */
package com.ironsource.apeapi.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Build;

import com.ironsource.apeapi.api.APEAPIManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

public class CommonUtils {

    private static final X500Principal DEBUG_CERT_PRINCIPAL = new X500Principal("CN=Android Debug,O=Android,C=US");
    /**
     * Null until the first isSignedWithDebugCertificate call; after that it holds the result for
     * the rest of the process, including a false recorded after a lookup or parsing failure.
     */
    private static Boolean isDebugSigned;


    public static boolean isSignedWithDebugCertificate(Context context) {

        if (isDebugSigned == null) {
            boolean isDebuggable = false;
            try {
                PackageInfo packageInfo =
                        context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

                Signature signatures[] = packageInfo.signatures;

                // Each signing certificate is parsed as X.509 and its subject is compared with the
                // debug principal; the loop stops at the first match, so one debug certificate
                // among several is enough.
                for (int i = 0; i < signatures.length; i++) {
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                    X509Certificate cert = (X509Certificate) certFactory.generateCertificate(stream);
                    isDebuggable = cert.getSubjectX500Principal().equals(DEBUG_CERT_PRINCIPAL);
                    if (isDebuggable) {
                        break;
                    }
                }

            } catch (PackageManager.NameNotFoundException | CertificateException e) {
                // treated as not debug-signed
            }
            isDebugSigned = isDebuggable;
        }
        return isDebugSigned;
    }

    public static boolean isSdkAtLeast(int sdk) {
        return android.os.Build.VERSION.SDK_INT >= sdk;
    }


    public static <G, R> void executeTask(AsyncTask<Void, G, R> task) {
        executeTaskWithParams(task, (Void[]) null);
    }


    @SuppressLint("NewApi")
    public static <P, G, R> void executeTaskWithParams(AsyncTask<P, G, R> task, P... params) {
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
        // is used to let tasks run in parallel; older platforms fall back to execute.
        if (isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }


    public static String getLocaleString() {
        // Debug mode on Lollipop or later yields a tag such as "en-US", while Locale.toString
        // gives "en_US".
        if (APEAPIManager.INSTANCE.getConfig().getDebugMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Locale.getDefault().toLanguageTag();
        } else {
            return Locale.getDefault().toString();
        }
    }

}
