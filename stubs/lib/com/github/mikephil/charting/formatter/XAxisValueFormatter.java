/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here), written from this app's
 * calls alone: only the members that GraficaFragment and the DolarChart classes use.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.utils.ViewPortHandler;

/** Writes an x label from the label the data holds at that index. */
public interface XAxisValueFormatter {
    String getXValue(String original, int index, ViewPortHandler viewPortHandler);
}
