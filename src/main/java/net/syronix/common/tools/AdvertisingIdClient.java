/*
 * Fetches the advertising id and the limit-ad-tracking flag from Google Play services by binding
 * to its identifier service and making raw binder transactions. getAdvertisingIdInfo first checks
 * through connectToPlayService that the Play Store package exists, then binds. It blocks on
 * AdServiceConnection until the system delivers the binder, reads both values into an Info, and
 * unbinds whenever a bind succeeded. Callers must be off the main thread, because the binder wait
 * throws there.
 */
package net.syronix.common.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the advertising id by binding to the Google Play services identifier service directly.
 */

public class AdvertisingIdClient {

    /**
     * Returns null for a null context and after logging a remote, IO, interrupt or timeout
     * failure. A RuntimeException from the package check or from getBinder is not caught here and
     * reaches the caller, where getAdsID in Cookies handles it.
     */
    static Info getAdvertisingIdInfo(final Context context) {
        if (context == null) {
            return null;
        }
        AdServiceConnection connection = null;
        try {
            connection = connectToPlayService(context);
            final IBinder binder = connection.getBinder();
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();

            // Both transactions send this same token-only parcel. The first reply is read as the
            // string id, and the second as an int where only 1 means tracking is limited.
            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            try {
                binder.transact(1, data, reply, 0);
                // readException rethrows any exception the remote side wrote into the reply,
                // before its payload is read.
                reply.readException();
                final String id = reply.readString();
                binder.transact(2, data, reply, 0);
                reply.readException();
                final boolean limitTracking = reply.readInt() == 1;
                return new Info(id, limitTracking);
            } catch (final RemoteException e) {
                Log.d("Finteza", "AdvertisingIdClient: GMS remote exception " + e.getMessage());
            } finally {
                // Parcels come from a shared pool, so they are returned here whether the calls
                // succeed or fail.
                data.recycle();
                reply.recycle();
            }
        } catch (IOException | InterruptedException | TimeoutException exception) {
            Log.d("Finteza", "AdvertisingIdClient: GMS exception " + exception.getMessage());
        } finally {
            if (connection != null) {
                // connection is non-null only after bindService returned true, so this unbind
                // always pairs with a successful bind.
                context.unbindService(connection);
            }
        }
        return null;

    }

    private static AdServiceConnection connectToPlayService(final Context context) throws IOException{
        try {
            // Only the Play Store package's presence is checked. If it is absent, an unchecked
            // exception is thrown, unlike the IOException used when binding fails.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (final PackageManager.NameNotFoundException e) {
            throw new RuntimeException("play services not found on device");
        }

        final AdServiceConnection connection = new AdServiceConnection();
        final Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // bindService returns false when nothing in that package answers the action. On success
        // the binder arrives later through onServiceConnected.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services not available");
        }
        return connection;
    }

    public static final class Info {
        private final String _mId;
        private final boolean _mHasLimitTracking;

        public Info(final String id, final boolean hasLimitTracking) {
            _mId = id;
            _mHasLimitTracking = hasLimitTracking;
        }

        public final String getId() {
            return _mId;
        }

        public final boolean isLimitAdTrackingEnabled() {
            return _mHasLimitTracking;
        }

        @Override
        public final String toString() {
            return _mId;
        }
    }

    /**
     * Passes the binder from the callback thread to the waiting caller through a queue, so
     * getBinder can block with a timeout.
     */
    private static class AdServiceConnection implements ServiceConnection {
        private boolean _mRetrieved = false;
        private final BlockingQueue<IBinder> _mQueue = new LinkedBlockingQueue<>();

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            _mQueue.add(service);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
        }

        IBinder getBinder() throws InterruptedException, TimeoutException {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                throw new RuntimeException("Only non IU thread can call this method");
            }
            // The flag is set before polling, so even a timed-out call uses up the single allowed
            // get.
            if (_mRetrieved) {
                throw new IllegalStateException("Cannot call get on this connection more than once");
            }
            _mRetrieved = true;
            // Waits at most 10 seconds. poll returns null on timeout, which becomes a
            // TimeoutException.
            final IBinder binder = _mQueue.poll(10000, TimeUnit.MILLISECONDS);
            if (binder == null) {
                throw new TimeoutException("Timed out waiting for the service connection");
            }
            return binder;
        }
    }
}
