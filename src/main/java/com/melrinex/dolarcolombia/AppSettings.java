/*
 * Persists the app's settings and cached data in the activity's private SharedPreferences: a
 * dollar list and a chart stored as JSON strings, plus language, data use, auto update, chart
 * animation and last update time. Each setter opens its own editor and calls apply, so the write
 * reaches disk asynchronously while a read right after already sees the new value in memory. The
 * date and currency formats are not stored; they are built fresh on each call from the device
 * locale.
 */
package com.melrinex.dolarcolombia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.gson.reflect.TypeToken;

import unnamed.JsonConverter;
import unnamed.DollarSettings;

public final class AppSettings implements DollarSettings {

    private final SharedPreferences preferences;

    public AppSettings(Activity activity) {
        // getPreferences keys the file by the activity's class, so AppSettings objects built from
        // different activities read different files.
        preferences = activity.getPreferences(Activity.MODE_PRIVATE);
    }

    @Override
    public void saveDollars(List items) {
        String json = new JsonConverter().toJson(items);
        Editor editor = preferences.edit();
        editor.putString("DOLARES", json);
        editor.apply();
    }

    @Override
    public List loadDollars() {
        // With no saved entry the fallback text is the JSON literal null, which goes to the
        // converter in place of a stored list.
        String json = preferences.getString("DOLARES", "null");
        return (List) new JsonConverter().fromJson(json, new DollarListType().getType());
    }

    @Override
    public void saveChart(Grafica grafica) {
        String json = new JsonConverter().toJson(grafica);
        Editor editor = preferences.edit();
        editor.putString("GRAFICA", json);
        editor.apply();
    }

    public Grafica loadChart() {
        String json = preferences.getString("GRAFICA", "null");
        return (Grafica) new JsonConverter().fromJson(json, new ChartType().getType());
    }

    public final SimpleDateFormat getDateFormat() {
        // Only a device language whose three-letter code is spa gets the Spanish pattern with the
        // Colombian locale; every other language gets the English pattern.
        String locale = Locale.getDefault().getISO3Language();
        if (locale.equals("spa")) {
            return new SimpleDateFormat("EEEE d 'de' MMMM 'del' yyyy", new Locale("es", "CO"));
        }
        return new SimpleDateFormat("EEEE, MMMM d yyyy", Locale.ENGLISH);
    }

    public final NumberFormat getCurrencyFormat() {
        // The US locale puts a dollar sign and comma grouping on any amount, pesos included:
        // 1234.5 formats as $1,234.50.
        return NumberFormat.getCurrencyInstance(Locale.US);
    }

    public final int getLanguage() {
        return preferences.getInt("IDIOMA", 0);
    }

    @Override
    public boolean isUsingData() {
        return preferences.getBoolean("USAR_DATOS", true);
    }

    public final boolean isAutoUpdate() {
        return preferences.getBoolean("ACTUALIZAR", true);
    }

    public final boolean isChartAnimated() {
        return preferences.getBoolean("ANIMATE_CHART", true);
    }

    public final long getLastUpdateTime() {
        // When no time was ever saved the current time is returned, so a first read reports an
        // update that just happened.
        return preferences.getLong("persistencia_actualizacion", new Date().getTime());
    }

    public final void setLanguage(int language) {
        Editor editor = preferences.edit();
        editor.putInt("IDIOMA", language);
        editor.apply();
    }

    public void setUsingData(boolean usingData) {
        Editor editor = preferences.edit();
        editor.putBoolean("USAR_DATOS", usingData);
        editor.apply();
    }

    public final void setAutoUpdate(boolean autoUpdate) {
        Editor editor = preferences.edit();
        editor.putBoolean("ACTUALIZAR", autoUpdate);
        editor.apply();
    }

    public final void setChartAnimated(boolean chartAnimated) {
        Editor editor = preferences.edit();
        editor.putBoolean("ANIMATE_CHART", chartAnimated);
        editor.apply();
    }

    public final void setLastUpdateTime(long time) {
        Editor editor = preferences.edit();
        editor.putLong("persistencia_actualizacion", time);
        editor.apply();
    }

    /**
     * Subclassing TypeToken keeps the full generic type at run time, which Gson needs because the
     * List type argument is erased.
     */
    private static final class DollarListType extends TypeToken<List<? extends Dolar>> {
    }

    private static final class ChartType extends TypeToken<Grafica> {
    }
}
