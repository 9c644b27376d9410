/*
 * Bound service that only holds shared state for SendTask, namely storage, the pending event
 * queue, executor, configuration, HTTP client and the last send time. Within this class, only
 * worker and binder are assigned. Binding returns a plain local binder.
 */
package net.syronix;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import unnamed.AppConfig;
import unnamed.HttpClient;
import unnamed.PrefStore;

public class FintezaService extends Service {

    public PrefStore storage;
    public LinkedBlockingQueue pendingQueue;
    public ScheduledExecutorService executor;
    public AppConfig config;
    public HttpClient connector;
    public long lastSendTime;
    public final SendTask worker = new SendTask(this);
    public final LocalBinder binder = new LocalBinder();

    public final class LocalBinder extends Binder {}

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }
}
