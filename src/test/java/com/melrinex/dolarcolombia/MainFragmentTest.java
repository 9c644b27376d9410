/*
 * Exercises the main screen through MainActivity. It covers a fetched date with its direction
 * icon, summary, exchange-house prices and conversion tables, and the toast and fallback for a
 * date with no record. It also covers the previous and next buttons, toolbar and hourly refresh,
 * sharing, merging new records and summary translation. Most tests start from showingToday, which
 * waits until the launch data are loaded and today is on screen. The helpers read what is drawn:
 * shows compares the visible long date, iconOf finds the resource behind the direction icon, and
 * cell reads a table cell by row and column.
 */
package com.melrinex.dolarcolombia;

import static com.melrinex.dolarcolombia.AppDriver.day;
import static com.melrinex.dolarcolombia.AppDriver.launch;
import static com.melrinex.dolarcolombia.AppDriver.text;
import static com.melrinex.dolarcolombia.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    /**
     * Waits for the 16 launch records (the seed plus 15 days) and for today on the visible
     * content, so each test starts from a loaded screen.
     */
    private static MainActivity showingToday() {
        MainActivity activity = launch().get();
        waitFor(() -> activity.dolares.size() >= 16 && shows(activity, day(0)));
        return activity;
    }

    /**
     * True only when the content is visible and the fecha text ends with the date in the
     * activity's own long format, so the check follows the app's language. A ParseException is
     * rethrown unchecked so that shows can be called from the lambdas passed to waitFor without a
     * throws clause.
     */
    private static boolean shows(MainActivity activity, String date) {
        try {
            return activity.findViewById(R.id.main_contenido).getVisibility() == View.VISIBLE
                    && text(activity, R.id.fecha).endsWith(activity.getFormatoFechaLargo()
                    .format(new SimpleDateFormat("yyyy-MM-dd").parse(date)));
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int iconOf(MainActivity activity) {
        // Index 0 of getCompoundDrawables is the left drawable; the shadow reports the resource id
        // it was created from.
        return shadowOf(((TextView) activity.findViewById(R.id.subiobajo)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private static String cell(MainActivity activity, int table, int row, int column) {
        // row and column are zero-based child indexes; a child that is not a TableRow or a
        // TextView makes the cast throw.
        TableRow r = (TableRow) ((TableLayout) activity.findViewById(table)).getChildAt(row);
        return ((TextView) r.getChildAt(column)).getText().toString();
    }

    @Test
    public void aDateNotStoredIsFetchedAndShownWithItsDirectionSummaryAndTables() {
        MainActivity activity = showingToday();
        // With today shown, the direction icon is the neutral one.
        assertEquals(R.drawable.ic_trending_neutral_24dp, iconOf(activity));

        activity.mostrarHistorico("2025-11-04");
        waitFor(() -> shows(activity, "2025-11-04"));
        // On a past date the Today label is hidden, and the long date follows the in-force heading
        // on a new line.
        assertEquals(View.GONE, activity.findViewById(R.id.dia).getVisibility());
        assertEquals("Official rate (TRM) in force on\nTuesday, November 4 2025", text(activity, R.id.fecha));
        assertEquals("$3,859.91", text(activity, R.id.precio));
        assertEquals(R.drawable.ic_keyboard_arrow_down_24dp, iconOf(activity));
        // The percent is the drop over the previous day's rate: 8.54 / (3,859.91 + 8.54) = 8.54 /
        // 3,868.45 ≈ 0.0022, shown as 0.22%.
        assertEquals("The official exchange rate for Tuesday 4 of November of 2025 decreased 8.54 pesos, "
                + "equivalent to a decrement of 0.22% in comparison with the previous day.", text(activity, R.id.resumen).trim());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.casadecambio).getVisibility());
        assertEquals("$3,770.00", text(activity, R.id.preciocompra));
        assertEquals("$3,900.00", text(activity, R.id.precioventa));
        assertEquals(15, ((TableLayout) activity.findViewById(R.id.tablaUSDCOP)).getChildCount());
        assertEquals("$5.00 USD", cell(activity, R.id.tablaUSDCOP, 1, 0));
        // Row 1 converts 5 USD at the day's rate: 5 × 3,859.91 = 19,299.55 COP.
        assertEquals("$19,299.55 COP", cell(activity, R.id.tablaUSDCOP, 1, 1));
        assertEquals("$10,000.00 COP", cell(activity, R.id.tablaCOPUSD, 5, 0));
        // Row 5 converts the other way: 10,000 / 3,859.91 ≈ 2.5907, rounded to 2.59 USD.
        assertEquals("$2.59 USD", cell(activity, R.id.tablaCOPUSD, 5, 1));

        // a rise, and a Saturday without exchange-house prices
        activity.mostrarHistorico("2025-11-06");
        waitFor(() -> shows(activity, "2025-11-06"));
        assertEquals(R.drawable.ic_keyboard_arrow_up_24dp, iconOf(activity));
        activity.mostrarHistorico("2025-11-08");
        waitFor(() -> shows(activity, "2025-11-08"));
        // Both the exchange-house block and its title are hidden for a day without such prices.
        assertEquals(View.GONE, activity.findViewById(R.id.casadecambio).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.titulo_casas_cambio).getVisibility());
    }

    @Test
    public void aDateWithoutRecordToastsAndThePreviousDateComesBack() {
        MainActivity activity = showingToday();
        // 2020-01-01 has no record, so a toast is shown and today comes back on screen instead of
        // an empty view; dolarExiste then confirms nothing was stored for it.
        activity.mostrarHistorico("2020-01-01");
        waitFor(() -> ShadowToast.showedToast("There is no rate for that date"));
        waitFor(() -> shows(activity, day(0)));
        assertFalse(activity.dolarExiste("2020-01-01"));
    }

    @Test
    public void previousAndNextDayButtons() {
        MainActivity activity = showingToday();
        View next = activity.findViewById(R.id.main_siguiente);
        // Next is disabled on the newest day, since no later date exists.
        assertFalse(next.isEnabled());

        activity.findViewById(R.id.main_anterior).performClick();
        waitFor(() -> shows(activity, day(-1)));
        assertTrue(next.isEnabled());
        // The enabled state also shows in the background: button_main when enabled,
        // button_main_disabled when not.
        assertEquals(R.drawable.button_main, shadowOf(next.getBackground()).getCreatedFromResId());

        next.performClick();
        waitFor(() -> shows(activity, day(0)));
        assertFalse(next.isEnabled());
        assertEquals(R.drawable.button_main_disabled, shadowOf(next.getBackground()).getCreatedFromResId());
    }

    @Test
    public void toolbarRefreshFetchesAndToastsOrToastsOffline() {
        MainActivity activity = showingToday();
        // Clears the launch toast so that only this refresh can satisfy the wait below.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.action_update);
        waitFor(() -> ShadowToast.showedToast("Dollar rate updated"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the offline toast is checked right after the click, with no wait.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.action_update);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Seeds an empty record list and a last-update time two auto-update intervals back, so the
     * interval has passed whatever the setting. It then checks that the stored time moving forward
     * goes together with the updated toast. With the setting off, the second wait passes at once,
     * and the test expects neither a newer time nor the toast.
     */
    private static boolean hourlyRefreshRuns(boolean settingOn) {
        long twoHoursAgo = System.currentTimeMillis() - 2 * MainActivity.MIN_TIEMPO_AUTO_ACTUALIZAR;
        AppDriver.preferences().edit().putString("DOLARES", "[]").putBoolean("ACTUALIZAR", settingOn)
                .putLong("persistencia_actualizacion", twoHoursAgo).commit();
        MainActivity activity = launch().get();
        waitFor(() -> shows(activity, day(0)));
        waitFor(() -> !settingOn || ShadowToast.showedToast("Dollar rate updated"));
        boolean stamped = AppDriver.preferences().getLong("persistencia_actualizacion", 0) > twoHoursAgo;
        assertEquals(stamped, ShadowToast.showedToast("Dollar rate updated"));
        return stamped;
    }

    @Test
    public void hourlyRefreshRunsWhenTheSettingIsOn() {
        assertTrue(hourlyRefreshRuns(true));
    }

    @Test
    public void hourlyRefreshDoesNotRunWhenTheSettingIsOff() {
        assertFalse(hourlyRefreshRuns(false));
    }

    @Test
    public void shareHandsTheChooserLabelLongDateAndPageLink() throws Exception {
        MainActivity activity = showingToday();
        activity.findViewById(R.id.main_compartir).performClick();
        // The share button starts a chooser whose EXTRA_INTENT holds the send intent; its text
        // joins the label, today's long date in the app's format and the page link ending in
        // today's date.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String longDate = activity.getFormatoFechaLargo().format(new SimpleDateFormat("yyyy-MM-dd").parse(day(0)));
        assertEquals("Official dollar rate in Colombia for " + longDate + ": https://www.dolar-colombia.example/" + day(0),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mergingKeepsStoredRecordsAndDateOrder() {
        MainActivity activity = showingToday();
        double stored = activity.buscarDolar(day(-1)).getPrecio();
        int size = activity.dolares.size();
        // The first new record repeats a stored date with price 1.0, and the second carries a date
        // older than any fetched day.
        activity.agregarDolares(new ArrayList<>(Arrays.asList(
                new Dolar(1, day(-1), 1.0, 0, 0, "", "", 1, "", ""),
                new Dolar(2, "2017-05-05", 2.0, 0, 0, "", "", 1, "", ""))));
        // Only the 2017 record is added; the existing record for yesterday keeps its stored price.
        assertEquals(size + 1, activity.dolares.size());
        assertEquals(stored, activity.buscarDolar(day(-1)).getPrecio(), 0);
        // The 2017 record lands at index 1, right after the 2016 seed, so the merged list stays
        // sorted by date.
        assertEquals("2017-05-05", activity.dolares.get(1).getFecha());
        // yyyy-MM-dd strings sort like dates, so a strictly increasing compareTo also shows that
        // no date appears twice.
        for (int i = 1; i < activity.dolares.size(); i++) {
            assertTrue(activity.dolares.get(i - 1).getFecha().compareTo(activity.dolares.get(i).getFecha()) < 0);
        }
    }

    @Test
    public void summaryIsTranslatedToEnglishUnlessSpanish() {
        // The fragment is created without being attached, so translateSummary is called as a plain
        // method.
        MainFragment fragment = new MainFragment();
        String up = "La cotización del dólar en Colombia para el día Lunes 3 de Agosto del 2026 subió 12.50 pesos, "
                + "correspondiente a un aumento del 0.31% con respecto al día anterior. Alcanzó el nivel más alto en más de un mes.";
        // Text is returned unchanged for "spa". For "eng" each phrase maps to English, including
        // the closing highest-level sentence, and the abbr-wrapped T.R.M. sentence becomes the
        // year-on-year English sentence.
        assertEquals(up, fragment.translateSummary(up, "spa"));
        assertEquals("The official exchange rate for Monday 3 of August of 2026 increased 12.50 pesos, equivalent to an "
                + "increment of 0.31% in comparison with the previous day. The dollar reached the highest level in more than a month.",
                fragment.translateSummary(up, "eng"));
        assertEquals("The Dollar-Pesos exchange rate increased a 31.64% (757.01 pesos) since the same day of the previous year",
                fragment.translateSummary("La <abbr title=\"Tasa Representativa del Mercado\">T.R.M.</abbr> aumentó un 31.64% "
                        + "(757.01 pesos) en referencia al mismo día del año anterior", "eng"));
    }
}
