package net.syronix.finteza;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.syronix.common.tools.Cookies;
import net.syronix.common.tools.Referrer;

/**
 * Entry point of the SDK. initialize loads the install referrer and builds the cookies off the
 * main thread; event sends an event's name, with the app name and the cookie string, to the
 * Finteza server of the site given to initialize. Events made before the referrer is loaded are
 * kept and sent once it is.
 */
public final class Finteza {

    public enum Compat {
        NO_COMPAT,
        MT5_PORT
    }

    /**
     * The content of a banner, as Banner hands it on.
     */
    public interface BannerImpl {
        String toHtml();

        String toIFrame();

        String getBaseUrl();

        String getBannerId();

        String getGoLink();
    }

    /**
     * The system property that points the SDK at another server than the site's own, as
     * "http://host:port".
     */
    public static final String SERVER_PROPERTY = "finteza.server";

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final List<String> savedEvents = new ArrayList<>();
    private static final Map<String, String> custom = new HashMap<>();

    private static String site;
    private static String appName;
    private static Cookies cookies;

    private Finteza() {
    }

    public static void initialize(final Application app, final String website, final String name,
                                  final Compat compat) {
        synchronized (Finteza.class) {
            site = website;
            appName = name;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Referrer.load(app, new Referrer.OnUtmReady() {
                    @Override
                    public void onUtmDataReady() {
                        synchronized (Finteza.class) {
                            cookies = Cookies.update(cookies, app);
                        }
                        sendSavedEvents(null);
                    }
                }, compat);
            }
        });
    }

    public static void event(final String eventName) {
        synchronized (Finteza.class) {
            if (cookies == null) {
                savedEvents.add(eventName);
                return;
            }
        }
        post(eventName);
    }

    /**
     * Sends the events kept so far, once the cookies are built. A non-empty affiliate goes with
     * every event from then on.
     */
    public static void sendSavedEvents(final String affiliate) {
        final List<String> events;
        synchronized (Finteza.class) {
            if (!TextUtils.isEmpty(affiliate)) {
                custom.put("utm_affiliate_site", affiliate);
            }
            if (cookies == null) {
                return;
            }
            events = new ArrayList<>(savedEvents);
            savedEvents.clear();
        }
        for (String eventName : events) {
            post(eventName);
        }
    }

    private static void post(final String eventName) {
        final String server, app, cookieString;
        synchronized (Finteza.class) {
            server = System.getProperty(SERVER_PROPERTY, "https://" + site);
            app = appName;
            cookieString = cookies.get(custom);
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                send(server, eventName, app, cookieString);
            }
        });
    }

    private static void send(String server, String eventName, String app, String cookieString) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/fz/event").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Cookie", cookieString);
            String body = "event=" + URLEncoder.encode(eventName, "UTF-8")
                    + "&app=" + URLEncoder.encode(app, "UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w("Finteza", "event " + eventName + " refused: " + connection.getResponseCode());
            }
            connection.disconnect();
        } catch (IOException e) {
            Log.w("Finteza", "event " + eventName + " not sent: " + e.getMessage());
        }
    }
}
