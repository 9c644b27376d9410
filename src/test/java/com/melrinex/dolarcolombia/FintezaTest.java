/*
 * Checks what the app sends to the local Finteza endpoint and what the SDK keeps in its "finteza"
 * preferences. The first test covers the uniq id, the fallback referrer used when no store
 * referrer is found, and the events sent for screens. The second test binds a store referrer
 * service and checks that the referrer is stored and that its affiliate reaches the events. The
 * third test imports legacy values from the "mt5" preferences through Preferences directly. The
 * server keeps one growing log for all tests, so each test notes its size first and reads only
 * what comes after.
 */
package com.melrinex.dolarcolombia;

import static com.melrinex.dolarcolombia.AppDriver.fintezaEvents;
import static com.melrinex.dolarcolombia.AppDriver.launch;
import static com.melrinex.dolarcolombia.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.util.Base64;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import net.syronix.finteza.Finteza;
import net.syronix.finteza.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FintezaTest {

    /**
     * The percent-encoded form of the UTM.raw value asserted in the first test, as every event is
     * expected to carry it in utm_android_referrer.
     */
    private static final String FALLBACK_UTM = "utm_source%3Dexternal-apk%26utm_campaign%3Dexternal%26utm_medium%3Dorganic";

    private static SharedPreferences finteza() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("finteza", Context.MODE_PRIVATE);
    }

    /** The events received since the given count, with this run's uniq id. */
    private static List<String> eventsSince(int from, String uniq) {
        // Math.min keeps subList from throwing when the log holds fewer entries than the start
        // index. Every event kept must carry the app name and the fallback referrer, and only
        // event names are returned.
        List<Map<String, String>> all = fintezaEvents();
        return all.subList(Math.min(from, all.size()), all.size()).stream()
                .filter(e -> uniq.equals(e.get("uniq")))
                .peek(e -> assertEquals("DolarColombia Android", e.get("app")))
                .peek(e -> assertEquals(FALLBACK_UTM, e.get("utm_android_referrer")))
                .map(e -> e.get("event")).collect(Collectors.toList());
    }

    @Test
    public void screensAndCommunityDeliverTheirEventsWithUniqIdAndFallbackReferrer() {
        int from = fintezaEvents().size();
        MainActivity activity = launch().get();
        // The uniq id is awaited rather than read at once, because the SDK writes it on its own
        // thread after launch.
        waitFor(() -> finteza().getString("fz_uniq", null) != null);
        String uniq = finteza().getString("fz_uniq", null);
        assertEquals("utm_source=external-apk&utm_campaign=external&utm_medium=organic", finteza().getString("UTM.raw", null));
        assertEquals("external-apk", finteza().getString("UTM.source", null));

        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Four menu items plus the Run Start event of the launch make the five events awaited
        // below.
        for (int item : new int[]{R.id.nav_calculadora, R.id.nav_grafica, R.id.nav_historico, R.id.nav_traders_community}) {
            nav.getMenu().performIdentifierAction(item, 0);
            AppDriver.idle();
        }
        waitFor(() -> eventsSince(from, uniq).size() >= 5);
        assertTrue(eventsSince(from, uniq).containsAll(List.of(
                "Run Start", "View Calculator", "View Chart", "View Historical", "Open Community")));

        // the uniq id stays across starts
        launch();
        // A second launch must send a second Run Start under the same uniq id; the uniq filter
        // keeps events of other ids out of the count.
        waitFor(() -> eventsSince(from, uniq).stream().filter("Run Start"::equals).count() == 2);
        assertEquals(uniq, finteza().getString("fz_uniq", null));
    }

    @Test
    public void playReferrerIsStoredWithoutItsNotSetPlaceholdersAndItsAffiliateGoesWithEachEvent() {
        Application app = RuntimeEnvironment.getApplication();
        // Installs the store package, registers its referrer service and makes that package the
        // app's installer, so a bind for the referrer reaches the Stub below.
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        play.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(play);
        ComponentName service = new ComponentName(play.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), play.packageName);
        // The "(not set)" values are expected to stay in UTM.raw but leave UTM.source and
        // UTM.campaign unset, while the affiliate site is kept.
        String referrer = "utm_source=(not%20set)&utm_campaign=(not%20set)&utm_affiliate_site=aff.example";
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle a(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                // Only install_begin_timestamp_seconds is looked for later, as the
                // referrer_install field of an event.
                details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                details.putLong("install_begin_timestamp_seconds", 1700000100L);
                return details;
            }
        });

        int from = fintezaEvents().size();
        NavigationView nav = launch().get().findViewById(R.id.nav_view);
        // events sent before the referrer is read go out without it, so the calculator is opened
        // until one carries the affiliate and the install time
        waitFor(() -> nav.getMenu().performIdentifierAction(R.id.nav_calculadora, 0)
                && fintezaEvents().stream().skip(from).anyMatch(e -> "aff.example".equals(e.get("utm_affiliate_site"))
                        && "1700000100".equals(e.get("referrer_install"))));
        // The raw referrer is kept exactly as the service returned it.
        assertEquals(referrer, finteza().getString("UTM.raw", null));
        assertNull(finteza().getString("UTM.source", null));
        assertNull(finteza().getString("UTM.campaign", null));
    }

    /** The legacy record that the mt5 preferences keep, read back by its public fields. */
    public static class Referral implements Serializable {
        /**
         * Expected back after import: install as getUtmInstall, utm as getRawUtm and campaignId as
         * UTM.campaignId; click is not, because UTM.click is already stored.
         */
        public long install = 100;
        public long click = 50;
        public long campaignId = 7;
        public String utm = "utm_source=legacy&utm_campaign=camp&utm_affiliate_site=site.example";
    }

    @Test
    public void mt5PortFillsTheGapsFromTheLegacyPreferencesAndKeepsStoredValues() throws Exception {
        // Java serialization, then Base64 with DEFAULT flags, gives the string that the legacy
        // Referral key holds.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Referral());
        }
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("mt5", Context.MODE_PRIVATE).edit()
                .putBoolean("MQAPI.First.Shipped", true)
                .putString("Referral", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
        // Values already stored must win over the legacy ones: source stays "kept" and click stays
        // 9, not 50.
        finteza().edit().putString("UTM.source", "kept").putLong("UTM.click", 9).commit();

        Preferences preferences = new Preferences(context, Finteza.Compat.MT5_PORT);
        assertTrue(preferences.isFirstShipped());
        assertEquals("kept", preferences.getUtmSource());
        assertEquals(9, preferences.getUtmClick());
        // Campaign and affiliate site are expected to be parsed out of the legacy utm string.
        assertEquals("camp", preferences.getUtmCampaign());
        assertEquals("site.example", preferences.getUtmAffiliateSite());
        assertEquals(100, preferences.getUtmInstall());
        assertEquals(new Referral().utm, preferences.getRawUtm());
        assertEquals(7, finteza().getLong("UTM.campaignId", 0));

        // NO_COMPAT reads the file as it is and imports nothing
        context.getSharedPreferences("mt5", Context.MODE_PRIVATE).edit().putBoolean("MQAPI.First.Shipped", false).commit();
        finteza().edit().clear().commit();
        assertNotNull(new Preferences(context, Finteza.Compat.NO_COMPAT));
        // With NO_COMPAT nothing is copied, so the cleared "finteza" file stays empty.
        assertTrue(finteza().getAll().isEmpty());
    }
}
