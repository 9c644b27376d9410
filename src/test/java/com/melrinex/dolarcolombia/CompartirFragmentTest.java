/*
 * Checks the about and share screen, the community link, the URL language macros and the
 * notification. Each check goes through MainActivity's views and through the analytics tracker,
 * which records every hit as a map of fields. Action events are read back in the order they were
 * logged. That lets each click be matched with the newest action it adds. Started activities are
 * taken from Robolectric's queue one at a time, so each click is paired with the intent it
 * started.
 */
package com.melrinex.dolarcolombia;

import static com.melrinex.dolarcolombia.AppDriver.launch;
import static com.melrinex.dolarcolombia.AppDriver.preferences;
import static com.melrinex.dolarcolombia.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CompartirFragmentTest {

    /**
     * %s is the language code: "en" by default and "es" once IDIOMA is 1.
     */
    private static final String COMMUNITY = "https://www.mql5.com/%s/auth_register?utm_source=dolar.colombia.android"
            + "&utm_medium=traders.community&utm_term=traders.community&utm_content=register&utm_campaign=install.dolar.colombia";

    private static void select(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        AppDriver.idle();
    }

    /**
     * Keeps only hits whose type is "event", asserts that each has category "Action" and returns
     * their action names, oldest first.
     */
    private static List<String> actions(MainActivity activity) {
        return activity.getDefaultTracker().getHits().stream().filter(hit -> "event".equals(hit.get("t")))
                .peek(hit -> assertEquals("Action", hit.get("ec"))).map(hit -> hit.get("ea")).collect(Collectors.toList());
    }

    @Test
    public void aboutSharesTheAppAndOpensEachLinkLoggingItsAction() {
        MainActivity activity = launch().get();
        // The first hit is expected to be the screen view named DOLAR-COLOMBIA, before the
        // ACCION_DOLAR action that the main screen logs.
        waitFor(() -> actions(activity).contains("ACCION_DOLAR"));
        Map<String, String> screen = activity.getDefaultTracker().getHits().get(0);
        assertEquals("screenview", screen.get("t"));
        assertEquals("DOLAR-COLOMBIA", screen.get("cd"));

        select(activity, R.id.nav_share);
        assertTrue(actions(activity).contains("ACCION_COMPARTIR"));
        activity.findViewById(R.id.boton_compartir).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.share_string),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(actions(activity).contains("ACCION_COMPARTIR_COMPARTIR"));

        // The three arrays run in parallel: button i must open links[i] with ACTION_VIEW and log
        // logged[i] as its newest action.
        int[] buttons = {R.id.boton_facebook, R.id.boton_twitter, R.id.boton_web, R.id.boton_feedback, R.id.boton_calificar};
        String[] links = {"https://www.facebook.example/dolarcolombia", "https://www.twitter.example/dolarcolombia",
                "https://www.dolar-colombia.example/", "https://feedback.dolar-colombia.example/form",
                "https://play.google.com/store/apps/details?id=com.melrinex.dolarcolombia"};
        String[] logged = {"ACCION_COMPARTIR_FACEBOOK", "ACCION_COMPARTIR_TWITTER", "ACCION_COMPARTIR_WEB",
                "ANALYTICS_ACCION_COMPARTIR_FEEDBACK", "ANALYTICS_ACCION_CALIFICAR"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
            assertEquals(logged[i], actions(activity).get(actions(activity).size() - 1));
        }
    }

    @Test
    public void tradersCommunityOpensTheBrowserInTheChosenLanguage() {
        MainActivity activity = launch().get();
        select(activity, R.id.nav_traders_community);
        assertEquals(String.format(COMMUNITY, "en"), shadowOf(activity).getNextStartedActivity().getDataString());

        // The setting is written before the second launch, and only that activity is expected to
        // open the Spanish link.
        preferences().edit().putInt("IDIOMA", 1).commit();
        MainActivity spanish = launch().get();
        select(spanish, R.id.nav_traders_community);
        Intent browser = shadowOf(spanish).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(String.format(COMMUNITY, "es"), browser.getDataString());
    }

    @Test
    public void languageMacrosResolveFromTheSetting() {
        // With setting 0 the default locale decides: es-CO gives "es", and GERMANY, whose language
        // is not listed, gives "en".
        Locale.setDefault(new Locale("es", "CO"));
        assertEquals("/es/x", UrlUtil.replaceLangMacros("/[lang:en|es]/x", 0));
        Locale.setDefault(Locale.GERMANY);
        assertEquals("/en/x", UrlUtil.replaceLangMacros("/[lang:en|es]/x", 0));
        // Setting 1 gives "es" in every macro, whatever the order of its options.
        assertEquals("/es/x/es", UrlUtil.replaceLangMacros("/[lang:en|es]/x/[lang:es|en]", 1));
        // Setting 2 with only "es" listed, a bare [lang] under setting 1, and a URL with no macro
        // are expected to give "en", "en" and the URL unchanged.
        assertEquals("/en/x", UrlUtil.replaceLangMacros("/[lang:es]/x", 2));
        assertEquals("/en/x", UrlUtil.replaceLangMacros("/[lang]/x", 1));
        assertEquals("/x", UrlUtil.replaceLangMacros("/x", 1));
    }

    @Test
    public void notificationOpensTheApp() {
        MainActivity activity = launch().get();
        // Exactly one notification must be posted with the given title and text, the app's small
        // icon, and a content intent whose last saved intent opens MainActivity.
        activity.enviarNotificacion("Dólar", "Nueva tasa");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Dólar", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nueva tasa", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification_logo, notification.getSmallIcon().getResId());
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opened[opened.length - 1].getComponent().getClassName());
    }
}
