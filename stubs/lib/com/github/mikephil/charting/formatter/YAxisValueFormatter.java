/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here), written from this app's
 * calls alone: only the members that GraficaFragment and the DolarChart classes use.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

/** Writes a y axis label. */
public interface YAxisValueFormatter {
    String getFormattedValue(float value, YAxis yAxis);
}
