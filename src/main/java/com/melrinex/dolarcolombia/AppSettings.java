package com.melrinex.dolarcolombia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.JsonConverter;
import unnamed.DollarSettings;

/**
 * Wraps one private SharedPreferences file. Every setter uses apply(), so a new value can be read
 * at once while the disk write finishes in the background.
 */
public final class AppSettings implements DollarSettings {

    public static final Companion Companion = new Companion();

    private final SharedPreferences preferences;

    public AppSettings(Activity activity) {
        super();
        // Mode 0 is MODE_PRIVATE. getPreferences keys the file by the activity's class, so
        // AppSettings objects built from different activities read different files.
        preferences = activity.getPreferences(0);
    }

    @Override
    public void saveDollars(List items) {
        String json = new JsonConverter().toJson(items);
        SharedPreferences sharedPreferences = preferences;
        Editor edito = sharedPreferences.edit();
        edito.putString("DOLARES", json);
        edito.apply();
    }

    @Override
    public List loadDollars() {
        // A missing key hands the converter the JSON literal "null" instead of a Java null string.
        String json = preferences.getString("DOLARES", "null");
        // The TypeToken subclass keeps the element type of the list through generic erasure.
        return (List) new JsonConverter().fromJson(json, new AppSettings$loadDollars$1().getType());
    }

    @Override
    public void saveChart(Grafica grafica) {
        String json = new JsonConverter().toJson(grafica);
        SharedPreferences sharedPreferences = preferences;
        Editor edito = sharedPreferences.edit();
        edito.putString("GRAFICA", json);
        edito.apply();
    }

    public Grafica loadChart() {
        String json = preferences.getString("GRAFICA", "null");
        return (Grafica) new JsonConverter().fromJson(json, new AppSettings$loadChart$1().getType());
    }

    public final SimpleDateFormat getDateFormat() {
        Locale defaultLocale = Locale.getDefault();
        String locale = defaultLocale.getISO3Language();
        // ISO3 "spa" matches every Spanish locale, and all of them are formatted as es-CO.
        if (locale.equals("spa")) {
            return new SimpleDateFormat("EEEE d 'de' MMMM 'del' yyyy", new Locale("es", "CO"));
        }
        return new SimpleDateFormat("EEEE, MMMM d yyyy", Locale.ENGLISH);
    }

    public final NumberFormat getCurrencyFormat() {
        // Always US currency style, e.g. 4000.5 becomes "$4,000.50", even for pesos.
        NumberFormat instance = NumberFormat.getCurrencyInstance(Locale.US);
        return instance;
    }

    public final int getLanguage() {
        // Returns 0 when the language has never been set.
        return preferences.getInt("IDIOMA", 0);
    }

    @Override
    public boolean getUsingData() {
        return preferences.getBoolean("USAR_DATOS", true);
    }

    public final boolean getAutoUpdate() {
        return preferences.getBoolean("ACTUALIZAR", true);
    }

    public final boolean getChartAnimated() {
        return preferences.getBoolean("ANIMATE_CHART", true);
    }

    public final long getLastUpdateTime() {
        // If no time was ever saved, this returns the current time, so a fresh install reads as
        // just updated.
        return preferences.getLong("persistencia_actualizacion", new Date().getTime());
    }

    public final void setLanguage(int i) {
        SharedPreferences sharedPreferences = preferences;
        Editor edito = sharedPreferences.edit();
        edito.putInt("IDIOMA", i);
        edito.apply();
    }

    public void setUsingData(boolean z) {
        SharedPreferences sharedPreferences = preferences;
        Editor edito = sharedPreferences.edit();
        edito.putBoolean("USAR_DATOS", z);
        edito.apply();
    }

    public final void setAutoUpdate(boolean z) {
        SharedPreferences sharedPreferences = preferences;
        Editor edito = sharedPreferences.edit();
        edito.putBoolean("ACTUALIZAR", z);
        edito.apply();
    }

    public final void setChartAnimated(boolean z) {
        SharedPreferences sharedPreferences = preferences;
        Editor edito = sharedPreferences.edit();
        edito.putBoolean("ANIMATE_CHART", z);
        edito.apply();
    }

    public final void setLastUpdateTime(long j) {
        SharedPreferences sharedPreferences = preferences;
        Editor edito = sharedPreferences.edit();
        edito.putLong("persistencia_actualizacion", j);
        edito.apply();
    }

    public static final class Companion {
        private Companion() {}
    }
}
