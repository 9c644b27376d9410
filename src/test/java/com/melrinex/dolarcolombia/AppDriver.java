package com.melrinex.dolarcolombia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standins.StandInServer;

/** Runs the app against the stand-ins in stubs/ as a user would, with Robolectric as its host. */
final class AppDriver {

    private AppDriver() {
    }

    /** The stand-ins' address, once they run and the app is pointed at them. */
    static String server() {
        try {
            return StandInServer.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts MainActivity; its first answers arrive once it is on screen, as on a device. */
    static ActivityController<MainActivity> launch() {
        server();
        StandInServer.rates().hold();
        try {
            return Robolectric.buildActivity(MainActivity.class).setup();
        } finally {
            StandInServer.rates().release();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, for at most 20 seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    /**
     * Opens the date picker behind the button, checks its bounds (1991-11-27 to three days after
     * today) and picks 2025-11-04.
     */
    static void pickNovember4th2025(android.app.Activity activity, int button) {
        activity.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("1991-11-27", format.format(picker.getDatePicker().getMinDate()));
        assertEquals(day(3), format.format(picker.getDatePicker().getMaxDate()));
        picker.updateDate(2025, 10, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A day counted from today, as yyyy-MM-dd. */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The preferences MainActivity keeps with getPreferences. */
    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** What the Finteza stand-in has received so far. */
    static List<Map<String, String>> fintezaEvents() {
        try (InputStream in = new URL(server() + "/fz/events").openStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    new TypeToken<List<Map<String, String>>>() { }.getType());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
