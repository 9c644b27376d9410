/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here), written from this app's
 * calls alone: only the members that GraficaFragment and the DolarChart classes use.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/** The x labels and the one data set drawn over them. */
public class LineData {
    private final List<String> xVals;
    private final LineDataSet dataSet;

    public LineData(List<String> xVals, LineDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public LineDataSet getDataSet() {
        return dataSet;
    }
}
