/*
 * Drives the app under Robolectric through the drawer's history and settings screens. The tests
 * pick a past date and view it, toggle the three stored switches, clear saved data through a
 * confirm dialog, and change the language spinner. Each test launches MainActivity through
 * AppDriver, waits until the launch data have loaded, then triggers a drawer item by its menu id
 * with open or navigate. Preferences are written directly through AppDriver.preferences to seed
 * state before launch, and read back to check what the screens stored. The network helper swaps
 * the active connection on the shadow ConnectivityManager so that isInternetAvailable can be
 * checked against mobile and wifi.
 */
package com.melrinex.dolarcolombia;

import static com.melrinex.dolarcolombia.AppDriver.day;
import static com.melrinex.dolarcolombia.AppDriver.launch;
import static com.melrinex.dolarcolombia.AppDriver.preferences;
import static com.melrinex.dolarcolombia.AppDriver.text;
import static com.melrinex.dolarcolombia.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;


@RunWith(RobolectricTestRunner.class)
public class HistoricoConfiguracionTest {

    /**
     * Waits until the launch data are in (at least 16 records, which is the seed record plus 15
     * days) and the price text starts with "$", then chooses the drawer item, so the target screen
     * opens over a loaded main screen; navigate alone skips this wait.
     */
    private static MainActivity open(MainActivity activity, int item) {
        waitFor(() -> activity.dolares.size() >= 16 && text(activity, R.id.precio).startsWith("$"));
        return navigate(activity, item);
    }

    /**
     * Fires the menu item by id without opening the drawer, then lets AppDriver.idle run pending
     * work so the fragment swap is done before the caller reads views.
     */
    private static MainActivity navigate(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        AppDriver.idle();
        return activity;
    }

    /**
     * Replaces the shadow ConnectivityManager's active network with a connected, available one of
     * the given type, such as TYPE_MOBILE or TYPE_WIFI.
     */
    private static void network(MainActivity activity, int type) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void historyPicksADateAndSeeOpensTheMainScreenOnIt() {
        MainActivity activity = open(launch().get(), R.id.nav_historico);
        // The date field starts on today in the same yyyy-MM-dd form it shows after a pick, as the
        // next assertion shows.
        assertEquals(day(0), text(activity, R.id.historico_fecha_valor));
        AppDriver.pickNovember4th2025(activity, R.id.historico_set_fecha);
        assertEquals("2025-11-04", text(activity, R.id.historico_fecha_valor));

        activity.findViewById(R.id.historico_ver).performClick();
        // Pressing the see button returns to the main screen on that date, while the history item
        // stays checked in the drawer.
        waitFor(() -> text(activity, R.id.fecha).endsWith("Tuesday, November 4 2025"));
        assertEquals("$3,859.91", text(activity, R.id.precio));
        assertEquals(R.id.nav_historico,
                ((NavigationView) activity.findViewById(R.id.nav_view)).getCheckedItem().getItemId());
    }

    @Test
    public void settingsSwitchesAreStoredAndTakeEffect() {
        // Seeds all three switch values before launch so that the settings screen must show stored
        // values; commit writes synchronously, so the launch sees them.
        preferences().edit().putBoolean("USAR_DATOS", true).putBoolean("ACTUALIZAR", false)
                .putBoolean("ANIMATE_CHART", false).commit();
        MainActivity activity = open(launch().get(), R.id.nav_configuracion);
        Switch data = activity.findViewById(R.id.configuracion_internet);
        Switch update = activity.findViewById(R.id.configuracion_actualizar);
        Switch animate = activity.findViewById(R.id.configuracion_animacion_grafica);
        assertTrue(data.isChecked());
        assertFalse(update.isChecked());
        assertFalse(animate.isChecked());
        assertEquals("2.11", text(activity, R.id.configuracion_version_valor));

        // With mobile data active, the internet check follows the data switch: turning it off
        // makes mobile count as offline, while wifi still counts as online.
        network(activity, ConnectivityManager.TYPE_MOBILE);
        assertTrue(activity.isInternetAvailable());
        data.setChecked(false);
        // The read defaults to true, so this passes only if false was actually written.
        assertFalse(preferences().getBoolean("USAR_DATOS", true));
        assertFalse(activity.isInternetAvailable());
        network(activity, ConnectivityManager.TYPE_WIFI);
        assertTrue(activity.isInternetAvailable());

        update.setChecked(true);
        animate.setChecked(true);
        // Each switch is checked both in preferences and through the activity's getter, so the
        // change must reach the stored value and the running activity.
        assertTrue(preferences().getBoolean("ACTUALIZAR", false) && activity.getPreferencia_actualizar());
        assertTrue(preferences().getBoolean("ANIMATE_CHART", false) && activity.getPreferencia_animar());
    }

    @Test
    public void clearingSavedDataAsksAndEmptiesOnYesOnly() {
        MainActivity activity = launch().get();
        // The chart screen is opened first so that activity.grafica is set, which lets the yes
        // branch be seen to clear it.
        open(activity, R.id.nav_grafica);
        waitFor(() -> activity.grafica != null);
        // navigate rather than open, because the launch data are already loaded.
        navigate(activity, R.id.nav_configuracion);
        int stored = activity.dolares.size();

        activity.findViewById(R.id.boton_limpiar_guardado).performClick();
        // getLatestDialog returns the most recently shown dialog, so each press of the clear
        // button is followed by a fresh lookup.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        // Answering no keeps every record.
        assertEquals(stored, activity.dolares.size());

        activity.findViewById(R.id.boton_limpiar_guardado).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(activity.dolares.isEmpty());
        assertNull(activity.grafica);
        // Answering yes stores an empty JSON array for the records and the string "null" for the
        // chart, instead of removing the keys.
        assertEquals("[]", preferences().getString("DOLARES", null));
        assertEquals("null", preferences().getString("GRAFICA", null));
    }

    /**
     * Selecting a spinner position stores it under IDIOMA and finishes the activity. The restart
     * intent it started is then used to build a fresh MainActivity, which the caller checks in the
     * new language.
     */
    private static MainActivity chooseLanguage(MainActivity activity, int position) {
        open(activity, R.id.nav_configuracion);
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(position);
        AppDriver.idle();
        assertEquals(position, preferences().getInt("IDIOMA", 0));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // setup runs the new activity through create, start and resume, so its views are ready for
        // text checks.
        return Robolectric.buildActivity(MainActivity.class, restart).setup().get();
    }

    @Test
    public void languageSpinnerStoresTheChoiceAndRestartsInThatLanguage() {
        // Position 1 gives Spanish and position 2 gives English, as the texts asserted after each
        // restart show; the second switch starts from the restarted Spanish activity.
        MainActivity spanish = chooseLanguage(launch().get(), 1);
        waitFor(() -> text(spanish, R.id.fecha).startsWith("TRM vigente el"));
        assertEquals("Hoy", text(spanish, R.id.dia));
        assertEquals("Calculadora",
                ((NavigationView) spanish.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_calculadora).getTitle());
        assertTrue(text(spanish, R.id.resumen).startsWith("La cotización del dólar en Colombia"));

        MainActivity english = chooseLanguage(spanish, 2);
        waitFor(() -> text(english, R.id.fecha).startsWith("Official rate (TRM) in force on"));
        assertTrue(text(english, R.id.resumen).startsWith("The official exchange rate"));
    }
}
