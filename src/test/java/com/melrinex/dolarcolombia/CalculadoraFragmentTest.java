/*
 * Drives MainActivity's converter through its real views against the local rate server that
 * AppDriver starts. Each check compares the shown result with a text built from the activity's own
 * formatters and its buscarDolar lookup. The first test enters amounts in both directions and
 * picks a date whose rate is not stored yet, so that result only appears after a fetch. It then
 * shares the result and recreates the activity to check that the form comes back. The second test
 * opens the converter from the main screen after it has stepped back one day.
 */
package com.melrinex.dolarcolombia;

import static com.melrinex.dolarcolombia.AppDriver.day;
import static com.melrinex.dolarcolombia.AppDriver.launch;
import static com.melrinex.dolarcolombia.AppDriver.text;
import static com.melrinex.dolarcolombia.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class CalculadoraFragmentTest {

    /**
     * Blocks until the activity holds 16 or more rates and the price label starts with "$", so
     * today's rate can be looked up before any conversion is checked.
     */
    private static MainActivity showingToday(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        waitFor(() -> activity.dolares.size() >= 16 && text(activity, R.id.precio).startsWith("$"));
        return activity;
    }

    /**
     * Fills the form and taps calculate; callers read the result right after, except where the
     * rate for the chosen date still has to arrive.
     */
    private static void convert(MainActivity activity, String amount, int direction) {
        ((EditText) activity.findViewById(R.id.calculadora_monto_valor)).setText(amount);
        ((RadioGroup) activity.findViewById(R.id.seleccionar_moneda)).check(direction);
        activity.findViewById(R.id.calculadora_calcular).performClick();
    }

    /**
     * Builds the full expected text from the activity's number and long-date formatters and from
     * the stored price for that date, so the assertion follows the app's formatting rather than a
     * fixed pattern; the date must already be stored or buscarDolar has nothing to give.
     */
    private static String expected(MainActivity activity, String date, String amount, String result) throws Exception {
        String rate = activity.getFormatoNumero().format(activity.buscarDolar(date).getPrecio());
        return "On\n" + activity.getFormatoFechaLargo().format(new SimpleDateFormat("yyyy-MM-dd").parse(date))
                + "\nan amount of\n" + amount + "\nis equivalent to\n" + result
                + "\nat the exchange rate\n$1 USD = " + rate + " COP";
    }

    private static String result(MainActivity activity) {
        return text(activity, R.id.calculadora_resultado);
    }

    @Test
    public void convertsOnTheChosenDateFetchingItWhenNotStored() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = showingToday(controller);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_calculadora, 0);
        AppDriver.idle();
        assertEquals(day(0), text(activity, R.id.calculadora_fecha_valor));
        assertEquals(View.GONE, activity.findViewById(R.id.card_respuesta).getVisibility());

        // The rate is read from what is stored, so the expected quotient and product follow
        // whatever the server sent for today.
        double rate = activity.buscarDolar(day(0)).getPrecio();
        convert(activity, "1000000", R.id.pesos_dolares);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_respuesta).getVisibility());
        // Pesos to dollars divides by the rate; the amount is echoed as "$1,000,000.00 pesos
        // (COP)".
        assertEquals(expected(activity, day(0), "$1,000,000.00 pesos (COP)",
                activity.getFormatoNumero().format(1000000 / rate) + " dollars (USD)"), result(activity));
        convert(activity, "250", R.id.dolares_pesos);
        assertEquals(expected(activity, day(0), "$250.00 dollars (USD)",
                activity.getFormatoNumero().format(250 * rate) + " pesos (COP)"), result(activity));
        // Text that is not a number is expected to count as zero in both the amount and the
        // result.
        convert(activity, "abc", R.id.dolares_pesos);
        assertEquals(expected(activity, day(0), "$0.00 dollars (USD)", "$0.00 pesos (COP)"), result(activity));

        // the picker, between 1991-11-27 and three days after today, sets a date not stored
        AppDriver.pickNovember4th2025(activity, R.id.calculadora_set_fecha);
        assertEquals("2025-11-04", text(activity, R.id.calculadora_fecha_valor));
        convert(activity, "1000000", R.id.pesos_dolares);
        // The picked date is not stored, so the result is awaited until the fetched rate 3,859.91
        // shows; 1,000,000 / 3,859.91 ≈ 259.07 dollars, as the next line asserts.
        waitFor(() -> result(activity).contains("3,859.91"));
        assertEquals(expected(activity, "2025-11-04", "$1,000,000.00 pesos (COP)", "$259.07 dollars (USD)"), result(activity));

        activity.findViewById(R.id.calculadora_compartir).performClick();
        // The share goes through a chooser, so the text is on the wrapped intent: the result with
        // line breaks turned into spaces, then " - " and share_string.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(result(activity).replace("\n", " ") + " - " + activity.getString(R.string.share_string),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // the form and the result come back after the activity is recreated
        String shown = result(activity);
        // Recreation is expected to restore the date, the amount, the direction and the shown
        // result without another click on calculate; the amount is parsed so that only its value
        // is compared, not its text form.
        MainActivity recreated = controller.recreate().get();
        AppDriver.idle();
        assertEquals("2025-11-04", text(recreated, R.id.calculadora_fecha_valor));
        assertEquals(1000000, Double.parseDouble(text(recreated, R.id.calculadora_monto_valor)), 0);
        assertEquals(R.id.pesos_dolares, ((RadioGroup) recreated.findViewById(R.id.seleccionar_moneda)).getCheckedRadioButtonId());
        assertEquals(shown, result(recreated));
    }

    @Test
    public void theMainScreenOpensTheConverterOnItsDate() {
        MainActivity activity = showingToday(launch());
        // main_anterior moves the main screen back one day, and the converter opened from
        // main_claculadora is expected to start on that day, day(-1).
        activity.findViewById(R.id.main_anterior).performClick();
        AppDriver.idle();
        activity.findViewById(R.id.main_claculadora).performClick();
        AppDriver.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contenido_principal) instanceof CalculadoraFragment);
        assertEquals(day(-1), text(activity, R.id.calculadora_fecha_valor));
    }
}
