package com.ironsource.aura.sdk.feature.cd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import com.ironsource.aura.sdk.log.ALog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Binds to the Play services advertising id service and reads the id and its limit-ad-tracking
 * flag over its binder. Blocking; not for the main thread.
 */
public class ServiceAdvertisingInfoProvider {

    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final Context context;

    public ServiceAdvertisingInfoProvider(Context context) {
        this.context = context;
    }

    /**
     * Null when the service is not installed, does not connect within 10 s, or the call fails.
     */
    public AdvertisingInfo getAdvertisingInfo() {
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            ALog.INSTANCE.d("Advertising id service not installed");
            return null;
        }
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) {
                    binders.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                return null;
            }
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                return null;
            }
            Parcel idReply = transact(binder, 1, false);
            String id = idReply.readString();
            idReply.recycle();
            Parcel limitReply = transact(binder, 2, true);
            boolean limited = limitReply.readInt() != 0;
            limitReply.recycle();
            return new AdvertisingInfo(id, limited);
        } catch (Exception e) {
            ALog.INSTANCE.d("Service advertising info provider failed: " + e);
            return null;
        } finally {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private static Parcel transact(IBinder binder, int code, boolean withFlag) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_INTERFACE);
            if (withFlag) {
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (Exception e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
