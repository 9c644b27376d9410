/*
 * Obtains install-attribution data and saves it in Preferences, doing the work only when the
 * stored version differs from VERSION. load connects an InstallReferrerClient and blocks the
 * calling thread on a ReferrerListener until its setup callback finishes or ten seconds pass. With
 * referrer details it parses and stores the utm parameters; otherwise it stores a synthetic
 * referrer naming the installer. OnUtmReady then runs on the calling thread on every path,
 * including when a SecurityException is swallowed.
 */
package net.syronix.common.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.UrlQuerySanitizer;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.syronix.finteza.Finteza;
import net.syronix.finteza.Preferences;

public class Referrer {

    private static final int VERSION = 1;

    public interface OnUtmReady {
        void onUtmDataReady();
    }

    public static void load(final Context context, final OnUtmReady onUtmReady, final Finteza.Compat compat) {
        final Preferences preferences = new Preferences(context, compat);
        // A stored value equal to VERSION means the work was done before, so the callback fires at
        // once.
        if (preferences.utmStored() == VERSION) {
            if (onUtmReady != null) {
                onUtmReady.onUtmDataReady();
            }
            return;
        }

        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        try {
            final ReferrerListener listener = new ReferrerListener(client, context);
            client.startConnection(listener);
            listener.waitForResult();
            // details stays null after a timeout, a non-OK response, a remote exception, or an
            // installer other than the Play Store, and each of these takes the fallback.
            if (listener.details != null) {
                storeUtmData(preferences, listener.details);
            } else {
                utmDataFallback(preferences, context);
            }
        } catch (SecurityException ignored) {
        }

        if (onUtmReady != null) {
            onUtmReady.onUtmDataReady();
        }
    }

    private static class ReferrerListener implements InstallReferrerStateListener {

        final InstallReferrerClient client;
        /**
         * Starts with no permits. The setup callback releases one, which wakes waitForResult.
         */
        final Semaphore sync = new Semaphore(0);
        ReferrerDetails details = null;
        private final Context context;

        ReferrerListener(final InstallReferrerClient client, final Context context) {
            this.client = client;
            this.context = context;
        }

        public void onInstallReferrerSetupFinished(int responseCode) {
            try {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK &&
                        !notGooglePlay(context)) {
                    details = client.getInstallReferrer();
                }
            } catch (RemoteException e) {
            }
            try {
                // The connection is ended on every outcome before the release, so the waiting
                // thread reads details only after the client is done.
                client.endConnection();
            } catch (IllegalArgumentException ignored) {
            }
            sync.release();
        }

        void waitForResult() {
            try {
                // The boolean result is ignored, so a timeout or interrupt simply leaves details
                // null.
                sync.tryAcquire(1, 10000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }

        public void onInstallReferrerServiceDisconnected() {}
    }

    private static boolean notGooglePlay(final Context context) {
        if (context == null) {
            // With no context the installer cannot be checked, so the install counts as coming
            // from the Play Store.
            return false;
        }
        try {
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return false;
            }
            final String installer = packageManager.getInstallerPackageName(context.getPackageName());
            return !"com.android.vending".equals(installer);
        } catch (IllegalArgumentException ignored) {
        }
        return false;
    }

    private static void storeUtmData(final Preferences preferences, final ReferrerDetails details) {
        final String referrerUrl = details.getInstallReferrer();
        final long clickTs = details.getReferrerClickTimestampSeconds();
        final long installTs = details.getInstallBeginTimestampSeconds();

        String campaignId = "";
        String source = "";
        String affiliate = "";
        final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        // Without this the sanitizer would drop parameters not registered with it, which includes
        // every utm key.
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseQuery(referrerUrl);
        final List<UrlQuerySanitizer.ParameterValuePair> parameters = sanitizer.getParameterList();
        for (int i = 0; i < parameters.size(); i++) {
            final UrlQuerySanitizer.ParameterValuePair p =  parameters.get(i);
            // If a key repeats, its last occurrence wins.
            if (TextUtils.equals("utm_campaign", p.mParameter)) {
                campaignId = p.mValue;
            }
            if (TextUtils.equals("utm_source", p.mParameter)) {
                source = p.mValue;
            }
            if (TextUtils.equals("utm_affiliate_site", p.mParameter)) {
                affiliate = p.mValue;
            }
        }

        // "(not set)" becomes null for source and campaign only. Affiliate keeps it. The sanitizer
        // has turned its space into "_" by now.
        if (TextUtils.equals(source, "(not_set)")) {
            source = null;
        }
        if (TextUtils.equals(campaignId, "(not_set)")) {
            campaignId = null;
        }
        preferences.storeRawUtm(referrerUrl);
        preferences.storeUtm(source, campaignId, affiliate, clickTs, installTs, Preferences.OK);
        // sendSavedEvents is called only on this path, with the affiliate value, which is "" when
        // the referrer has no utm_affiliate_site.
        Finteza.sendSavedEvents(affiliate);
    }

    /* used when no install referrer details could be obtained;
     * stores the installer package as the utm source
     */
    private static void utmDataFallback(final Preferences preferences, final Context context) {
        final String installer = getInstaller(context, "external-apk");
        // For a Play Store install without details this gives
        // "utm_source=google-play&utm_campaign=external&utm_medium=organic". With no installer
        // recorded, the source is "external-apk".
        final String utm = String.format("utm_source=%1$s&utm_campaign=external&utm_medium=organic", installer);
        preferences.storeRawUtm(utm);
        preferences.storeUtm(installer, "external", "", 0, 0, Preferences.OK_FALL_BACK);
    }


    /**
     * Returns null for a null context or an IllegalArgumentException, and defaultName when there
     * is no package manager or no installer. It returns "google-play" for the Play Store and the
     * raw installer package name otherwise.
     */
    private static String getInstaller(final Context context, final String defaultName) {
        if (context == null) {
            return null;
        }
        try {
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return defaultName;
            }
            final String installer = packageManager.getInstallerPackageName(context.getPackageName());
            if (installer == null) {
                return defaultName;
            }
            if ("com.android.vending".equals(installer)) {
                return "google-play";
            }
            return installer;
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }
}
