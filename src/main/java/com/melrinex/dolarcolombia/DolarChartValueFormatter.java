package com.melrinex.dolarcolombia;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.NumberFormat;

/**
 * Oculta el texto de los valores sobre los puntos de la gráfica
 */
public  class DolarChartValueFormatter implements ValueFormatter {
    private NumberFormat mFormat;

    public DolarChartValueFormatter(NumberFormat format) {
        mFormat = format;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // Always returns an empty string, so no value text is drawn over the points whatever
        // format was given.
        return "";
    }
}
