/*
 * Formats left-axis values with the NumberFormat passed in.
 */
package com.melrinex.dolarcolombia;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.NumberFormat;

/**
 * Format Y values using a custom NumberFormat
 */
public class DolarChartYAxisFormatter implements YAxisValueFormatter {
    private NumberFormat mFormat;

    public DolarChartYAxisFormatter(NumberFormat format) {
        mFormat = format;
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        // The float is widened to double before formatting.
        return mFormat.format(value);
    }
}
