/*
 * Exercises the chart screen. Opening it must fetch a chart when none is stored or the stored one
 * is out of date. The period dialog sets how many of the newest points are drawn and the title. A
 * tap shows a marker with the long date and the price. The update and reset buttons show toasts,
 * and animation follows the setting. The LineChart's x labels are the yyyy-MM-dd dates of the
 * points drawn, oldest first, which is how the tests check which points are drawn.
 */
package com.melrinex.dolarcolombia;

import static com.melrinex.dolarcolombia.AppDriver.day;
import static com.melrinex.dolarcolombia.AppDriver.launch;
import static com.melrinex.dolarcolombia.AppDriver.text;
import static com.melrinex.dolarcolombia.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GraficaFragmentTest {

    private static MainActivity openChart() {
        MainActivity activity = launch().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_grafica, 0);
        return activity;
    }

    private static LineChart chart(MainActivity activity) {
        return activity.findViewById(R.id.grafica);
    }

    private static List<String> labels(MainActivity activity) {
        return chart(activity).getLineData().getXVals();
    }

    /**
     * Clicks a period by its position in the dialog; positions 0 to 4 stand for 15, 30, 90, 180
     * and 360 points.
     */
    private static void choosePeriod(MainActivity activity, int item) {
        activity.findViewById(R.id.boton_tiempo).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        AppDriver.idle();
    }

    /**
     * A down and an up at the same spot, 50 ms apart, make a tap that the chart can read as a
     * selection.
     */
    private static void tap(LineChart chart, float x, float y) {
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void missingChartIsFetchedAndDrawsTheNewestPointsOfTheChosenPeriod() throws Exception {
        MainActivity activity = openChart();
        // By default 15 points are drawn, from day(-14) to today, and the chart's id is today's
        // date.
        waitFor(() -> activity.grafica != null && labels(activity).size() == 15);
        assertEquals(day(0), activity.grafica.getId());
        assertEquals(day(-14), labels(activity).get(0));
        assertEquals(day(0), labels(activity).get(14));
        assertEquals("Last 15 days", text(activity, R.id.titulo_grafica));

        int[] sizes = {15, 30, 90, 180, 360};
        String[] titles = {"Last 15 days", "Last month", "Last quarter", "Last semester", "Last year"};
        // Going from the longest period to the shortest changes the size on each choice, while the
        // last label must stay today.
        for (int item = 4; item >= 0; item--) {
            choosePeriod(activity, item);
            assertEquals(sizes[item], labels(activity).size());
            assertEquals(day(0), labels(activity).get(sizes[item] - 1));
            assertEquals(titles[item], text(activity, R.id.titulo_grafica));
        }

        LineChart chart = chart(activity);
        assertTrue(chart.getWidth() > 0);
        // A tap near the right edge selects the newest point. The price is read from the first
        // entry of getDolares, so that list is newest first while the labels are oldest first. The
        // marker shows the long date with a capital first letter, ": " and the price.
        tap(chart, chart.getWidth() - 1, chart.getHeight() / 2f);
        String longDate = activity.getFormatoFechaLargo().format(new SimpleDateFormat("yyyy-MM-dd").parse(day(0)));
        String price = activity.getFormatoNumero().format((float) activity.grafica.getDolares().get(0).getP());
        assertEquals(Character.toUpperCase(longDate.charAt(0)) + longDate.substring(1) + ": " + price,
                ((TextView) chart.getMarkerView().findViewById(R.id.tvContent)).getText().toString());
    }

    @Test
    public void staleChartIsFetchedAgainAndUpdateAndResetAct() {
        // A chart stored under GRAFICA with yesterday's id and a single point of 4000.0 must be
        // replaced by today's chart once the screen opens.
        String stale = "{\"id\":\"" + day(-1) + "\",\"dolares\":[{\"f\":\"" + day(-1) + "\",\"p\":4000.0}]}";
        AppDriver.preferences().edit().putString("GRAFICA", stale).commit();
        MainActivity activity = openChart();
        waitFor(() -> day(0).equals(activity.grafica.getId()) && labels(activity).size() == 15);

        // With the id set back a day, update is expected to show its toast and then bring the id
        // back to today with 15 labels.
        activity.grafica = new Grafica(day(-1), activity.grafica.getDolares(2));
        activity.findViewById(R.id.boton_actualizar).performClick();
        assertEquals("Updating the chart", ShadowToast.getTextOfLatestToast());
        waitFor(() -> day(0).equals(activity.grafica.getId()) && labels(activity).size() == 15);

        activity.findViewById(R.id.boton_reset).performClick();
        assertEquals("Zoom reset", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void animationRunsOnlyWhenTheSettingIsOn() {
        MainActivity activity = openChart();
        waitFor(() -> activity.grafica != null && labels(activity).size() == 15);
        // from here frames only run when the test moves the clock on
        ShadowChoreographer.setPaused(true);
        // With animation off, the X phase is already 1 right after a period is chosen.
        activity.setPreferencia_animar(false);
        choosePeriod(activity, 1);
        assertEquals(1f, chart(activity).getPhaseX(), 0f);

        activity.setPreferencia_animar(true);
        choosePeriod(activity, 0);
        // With animation on and frames paused, the X phase cannot reach 1, which shows that an
        // animation was started.
        assertTrue(chart(activity).getPhaseX() < 1f);
    }
}
