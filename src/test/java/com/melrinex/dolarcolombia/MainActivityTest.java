/*
 * Covers a first start under Robolectric: the activity builds its drawer, navigation view and main
 * fragment, fetches the rates, shows a toast and shows today. A second launch then reads the kept
 * records back. Records are held oldest first, with a seed record at index 0, and the index checks
 * here rely on that order.
 */
package com.melrinex.dolarcolombia;

import static com.melrinex.dolarcolombia.AppDriver.day;
import static com.melrinex.dolarcolombia.AppDriver.launch;
import static com.melrinex.dolarcolombia.AppDriver.text;
import static com.melrinex.dolarcolombia.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartFetchesFifteenDaysShowsTodayAndKeepsThemForTheNextStart() {
        MainActivity activity = launch().get();
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.nav_view) instanceof NavigationView);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contenido_principal) instanceof MainFragment);

        // 16 is the seed record plus the 15 fetched days; the content must also be visible before
        // the toast and labels are read.
        waitFor(() -> activity.dolares.size() >= 16
                && activity.findViewById(R.id.main_contenido).getVisibility() == View.VISIBLE);
        assertEquals("Dollar rate updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Today", text(activity, R.id.dia));
        assertTrue(text(activity, R.id.precio).startsWith("$"));
        // the seed record and the 15 newest days, oldest first
        assertEquals("2016-01-01", activity.dolares.get(0).getFecha());
        for (int i = 0; i < 15; i++) {
            assertNotNull(activity.buscarDolar(day(-i)));
        }
        assertEquals(day(0), activity.darUltimoDolar().getFecha());

        // Lets pending work finish before the second launch, which must find the same records the
        // first one kept.
        AppDriver.idle();
        MainActivity next = launch().get();
        assertEquals(activity.dolares.size(), next.dolares.size());
        // Index 1 is the oldest fetched day, fourteen days back, right after the seed record.
        assertEquals(day(-14), next.dolares.get(1).getFecha());
        assertEquals("Today", text(next, R.id.dia));
    }
}
