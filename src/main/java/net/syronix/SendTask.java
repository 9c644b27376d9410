/*
 * Runnable that drives event delivery for the service. run checks for a referrer and Play
 * services, either connecting a client or going directly to processSavedData. processSavedData
 * checks the stored identifiers, may re-save them through the cipher under a new storage key,
 * refreshes the network type at most once a minute, and then sends any queued events. sendEvents
 * moves PendingEvent entries off the queue and posts them either as one batch or one by one. If
 * the stored data is invalid, a connect task runs instead, with an error handler that holds an
 * EventTask.
 */
package net.syronix;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.security.KeyStore;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import unnamed.AppConfig;
import unnamed.BatchCallback;
import unnamed.ClientProvider;
import unnamed.ConnectCallback;
import unnamed.ConnectTask;
import unnamed.ErrorHandler;
import unnamed.Event;
import unnamed.EventBatch;
import unnamed.EventRequest;
import unnamed.HttpClient;
import unnamed.HttpRequest;
import unnamed.Log;
import unnamed.Logger;
import unnamed.NetworkInfoProvider;
import unnamed.PendingEvent;
import unnamed.PrefStore;
import unnamed.ResultHolder;

public final class SendTask implements Runnable {

    public final FintezaService context;
    /**
     * Both fields refer to the same service instance.
     */
    public final FintezaService service;

    public SendTask(FintezaService service) {
        context = service;
        this.service = service;
    }

    public final void processSavedData() {
        PrefStore storage = service.storage;

        boolean isValid = false;
        // The value is read raw from default preferences, and then it must decode to a non-empty
        // string to count as valid.
        final String jsn = PreferenceManager.getDefaultSharedPreferences(storage.context).getString("pijsn", null);

        if (jsn != null) {
            try {
                isValid = !TextUtils.isEmpty(storage.decode(jsn));
            } catch (Exception ex) {
                isValid = false;
                Log.error(ex.getMessage());
            }
        }

        if (isValid) {
            // The "uniq" value is checked only after the JSON has passed, and both must be
            // non-empty.
            isValid = !TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(storage.context).getString("uniq", null));
        }

        // Invalid or missing data takes the connect path, and the early return skips migration,
        // the network refresh and sending.
        if (!isValid) {
            HttpClient connector = service.connector;
            EventTask eventTask = new EventTask(this);
            ResultHolder result = new ResultHolder();
            connector.execute(new ConnectTask(connector, result), new ErrorHandler(connector, eventTask));
            return;
        }

        // The absence of a storage key string is what marks the data as old-format.
        boolean isOldVersion = TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(storage.context).getString("PrefCryptoStorageKey", null));

        final String keystoreProvider = "AndroidKeyStore";

        boolean isCryptoPresent = false;
        try {
            KeyStore keyStore = KeyStore.getInstance(keystoreProvider);
            keyStore.load(null);
            // The flag stays false both when the alias is missing and when the keystore cannot be
            // opened.
            isCryptoPresent = keyStore.containsAlias("fzKeyMaster");
        } catch (Exception ex) {
            Log.error(ex.getMessage());
        }

        // Without a storage key the values are re-saved through the cipher and the keystore entry is dropped
        if (isOldVersion) {
            // Old-format data without the keystore entry falls back to the same connect path as
            // invalid data.
            if (!isCryptoPresent) {
                HttpClient connector = service.connector;
                EventTask eventTask = new EventTask(this);
                ResultHolder result = new ResultHolder();
                connector.execute(new ConnectTask(connector, result), new ErrorHandler(connector, eventTask));
                return;
            }

            final String uniq = PreferenceManager.getDefaultSharedPreferences(storage.context).getString("uniq",null);
            // Steps run in order: uniq is re-saved, then pijsn, then the keystore entry is
            // deleted, and finally a storage key is created.
            final String encUniq = storage.cipher.convert(uniq);
            storage.saveString(storage.context, "uniq", encUniq);

            final String jsonUnencrypted = PreferenceManager.getDefaultSharedPreferences(storage.context).getString("pijsn", null);
            final String encJson = storage.cipher.convert(jsonUnencrypted);
            storage.saveString(storage.context, "pijsn", encJson);

            try {
                KeyStore keyStore = KeyStore.getInstance(keystoreProvider);
                keyStore.load(null);
                keyStore.deleteEntry("fzKeyMaster");
            } catch (Exception ex) {
                Log.error(ex.getMessage());
            }

            storage.createStorageKey();
        }

        long now = System.currentTimeMillis();
        // 60000 ms is one minute. If the last send or refresh was 30 seconds ago, this is skipped.
        // Otherwise the timestamp moves to now, and the next refresh waits another full minute.
        if ((now - this.service.lastSendTime) > 60000) {
            this.service.lastSendTime = now;
            AppConfig config = service.config;
            final String value = NetworkInfoProvider.getNetworkType(config.context);
            config.properties.put("network", value);
        }

        if (!service.pendingQueue.isEmpty()) {
            sendEvents(service.pendingQueue);
        }
    }

    public final void sendEvents(LinkedBlockingQueue queue) {
        AppConfig config = service.config;
        if (!config.enabled) {
            return;
        }
        // The size is taken before any filtering. A single queued event is sent alone even when a
        // batch interval is set.
        final boolean isBatching = (config.batchInterval > 0)
                && (queue.size() > 1);

        LinkedList<Event> toSend = new LinkedList<Event>();
        LinkedList<Event> toStore = new LinkedList<Event>();

        for (Iterator<Event> iterator = queue.iterator(); iterator.hasNext();) {
            if (toSend.size() == Integer.MAX_VALUE) {
                break;
            }
            Event event = iterator.next();
            // Entries that are not PendingEvent stay in the queue untouched.
            if (!(event instanceof PendingEvent)) {
                continue;
            }
            PendingEvent pendingEvent = (PendingEvent) event;
            // Removing through the iterator is supported by LinkedBlockingQueue, whose iterators
            // are weakly consistent.
            iterator.remove();
            pendingEvent.session = service.config.session;
            toSend.add(pendingEvent);
        }

        if (toStore.size() > 0) for (Iterator<Event> iterator = toStore.iterator(); iterator.hasNext();) {
            Event event = iterator.next();
            {
                Logger.log(event);
                HttpClient connector = service.connector;

                EventRequest schedule = new EventRequest(connector, null);

            }
            throw null;
        }

        // In batch mode all collected events go in one request, and the callback is tied to the
        // batch rather than to each event.
        if (isBatching) {
            EventBatch batch = new EventBatch(toSend);
            HttpClient connector = service.connector;
            connector.execute(new HttpRequest(connector, batch, "https://content.mql5.com/trs"), new BatchCallback(batch));
        } else {
            // Without batching, each event goes out alone with its own callback.
            Event event;
            while ((event = toSend.poll()) != null) {
                // The current session is applied again just before each request is built.
                event.session = service.config.session;
                HttpClient connector = service.connector;

                EventRequest schedule = new EventRequest(connector, event);
                connector.execute(schedule, event.callback);
            }
        }
        // The timestamp is taken once requests are handed to the client, not when responses
        // arrive.
        service.lastSendTime = System.currentTimeMillis();
    }

    @Override
    public final void run() {
        // A non-empty referrer skips the Play services check and the client connect path.
        if (!TextUtils.isEmpty(service.config.referrer)) {
            processSavedData();
            return;
        }

        // The callback is handed to the connect callback, so the client connect path can get back
        // to this task.
        SetupCallback callback = new SetupCallback(this);

        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Only with Google Play services available does the client connect path run. Any other
        // code goes straight to processSavedData.
        if (code == ConnectionResult.SUCCESS) {
            ClientProvider client = ClientProvider.newBuilder(context.getApplicationContext()).build();

            client.connect(new ConnectCallback(context, client, callback));
        } else {
            processSavedData();
        }

    }
}
